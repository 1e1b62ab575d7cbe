/*
 * Holds an expense (date, item, cost, category) and converts it between server JSON, a cursor row
 * and upload fields. A second constructor builds an item holding only a date and a dateView flag.
 * JSON records arrive marked "sent", with the category set to "Other Expenses" when that key is
 * missing or null, and with row_id set to "none" when it is absent. updateStatus marks a record
 * sent with its server row id and saves it through DbHandler.addExpense, after which toPair
 * includes row_id.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Interfaces.GenericPojo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class Expense implements GenericPojo {
    private String date, item, cost,category;
    private String id, status;

    /**
     * dateView starts false and changes only through the two-argument constructor or setDateView;
     * it is not part of the JSON, cursor or upload forms.
     */
    private boolean  dateView = false;

    /**
     * Builds an entry that holds just a date and the flag; item, cost, category, id and status
     * stay null.
     */
    public Expense(String date, boolean  dateView){
        this.date = date;
        this.dateView  = dateView;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    /**
     * The parameter order (date, item, cost, status, id, category) is the column order fromCursor
     * passes, and it differs from the field order.
     */
    public Expense(String date, String item, String cost, String status, String id, String category) {
        this.date = date;
        this.item = item;
        this.cost = cost;
        this.status = status;
        this.id = id;
        this.category = category;
    }

    public Expense() {
    }

    @NotNull
    @Override
    public List<NameValuePair>toPair(Activity activity){
        List<NameValuePair> details = new ArrayList<>(2);

        details.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        details.add(new BasicNameValuePair("item", this.getItem()));
        // The date is sent in MDate.getMisc form, not as the stored text.
        details.add(new BasicNameValuePair("date", new MDate(this.getDate()).getMisc()));
        details.add(new BasicNameValuePair("cost", this.getCost()));
        details.add(new BasicNameValuePair("category", this.getCategory()));

        // row_id is added for any id other than "none", so an expense with a known server row is
        // sent with its id.
        if(!"none".equals(this.getId())) {
            details.add(new BasicNameValuePair("row_id", this.getId()));
        }

        return details;
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String rowId) {
        // Status and id change before addExpense, so the stored row records the upload and the
        // server's rowId.
        this.setStatus("sent");
        this.setId(rowId);
        dbHandler.addExpense(this);
    }

    @Override
    public boolean isUploaded() {
        // Only the exact status "sent" counts as uploaded.
        return "sent".equals(this.status);
    }

    public static Expense fromJson(JSONObject jsonObjects) {
        try {
            // Default category, kept when the JSON has no "category" key or holds null there.
            String category = "Other Expenses";
            String cost = jsonObjects.getString("cost");
            String item = jsonObjects.getString("item");
            String date = jsonObjects.getString("date");
            String row_id = "none";
            // row_id is optional; a missing key leaves "none" and the error is swallowed.
            try {
                row_id = jsonObjects.getString("row_id");
            }catch (Exception e){

            }

            try {
                // isNull is true for both a missing key and a JSON null, so either case keeps the
                // default category.
                if(!jsonObjects.isNull("category"))
                category = jsonObjects.getString("category");
            }catch (Exception e){

            }

            // The arguments follow the constructor order, which puts status before id and category
            // last.
            return new Expense(date, item, cost, "sent", row_id, category);

        } catch (JSONException e) {
            return null;
        }
    }


    public static Expense fromCursor(Cursor cursor) {
        // Columns 0 to 5 map to date, item, cost, status, id and category, so the query must
        // select them in that order.
        return new Expense(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5));
    }
}
