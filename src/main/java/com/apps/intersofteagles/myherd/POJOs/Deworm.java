/*
 * Holds a deworming entry (cow name, dewormer, cost, a date and a second date read from
 * "next_date") and converts it between server JSON, a cursor row and upload fields. A second
 * constructor builds an item holding only a date and a dateView flag. toPair looks the cow up by
 * name through C.getDb(activity).getCowByName and sends the id from that lookup rather than the
 * name. updateStatus marks the entry sent with the server row id and saves it with
 * DbHandler.addDeworm.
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

public class Deworm implements GenericPojo {
    private String date,name,dewormer,cost,date2,status,id;

    /**
     * dateView starts false and changes only through the two-argument constructor or setDateView;
     * it is not part of the JSON, cursor or upload forms.
     */
    private boolean  dateView = false;

    /**
     * Builds an entry that holds just a date and the dateView flag; every other field stays null.
     */
    public Deworm(String date, boolean  dateView){
        this.date = date;
        this.dateView  = dateView;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public String getDate2() {
        return date2;
    }

    public void setDate2(String date2) {
        this.date2 = date2;
    }

    public Deworm() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDewormer() {
        return dewormer;
    }

    public void setDewormer(String dewormer) {
        this.dewormer = dewormer;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    /**
     * The parameter order (name, date, dewormer, cost, date2, status, id) is what fromCursor
     * passes by column index, and it differs from the field order.
     */
    public Deworm(String name, String date, String dewormer, String cost,String date2,String status,String id) {
        this.date = date;
        this.name = name;
        this.date2 = date2;
        this.dewormer = dewormer;
        this.cost = cost;
        this.status = status;
        this.id = id;
    }


    @NotNull
    @Override
    public List<NameValuePair>toPair(Activity activity){
        // Resolves the cow's id from its name on every call, before the list is built, so the
        // server receives an id rather than the name.
        String cow_id = C.getDb(activity).getCowByName(this.getName()).getId();
        List<NameValuePair> details = new ArrayList<>(2);

        details.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        details.add(new BasicNameValuePair("cow_id", cow_id));
        details.add(new BasicNameValuePair("dewormer", this.getDewormer()));
        details.add(new BasicNameValuePair("cost", this.getCost()));
        // Both dates go through MDate.getMisc: date is sent as date1, and date2 keeps its own key.
        details.add(new BasicNameValuePair("date1", new MDate(this.getDate()).getMisc()));
        details.add(new BasicNameValuePair("date2", new MDate(this.getDate2()).getMisc()));


        // row_id is included for any id other than "none", letting the server match an existing
        // row.
        if(!"none".equals(this.getId())) {
            details.add(new BasicNameValuePair("row_id", this.getId()));
        }

        return details;

    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String rowId) {
        // Status and id are updated before addDeworm, so the saved row carries "sent" and the
        // server's rowId.
        this.setStatus("sent");
        this.setId(rowId);
        dbHandler.addDeworm(this);
    }

    @Override
    public boolean isUploaded() {
        // Only the exact status "sent" counts as uploaded.
        return "sent".equals(this.status);
    }

    /**
     * Here the cow name key is "name" and the second date comes from "next_date". Any missing
     * required key throws JSONException and the method returns null.
     */
    public static Deworm fromJson(JSONObject jsonObjects) {
        try {

            String cowname = jsonObjects.getString("name");
            // Required field; its value is not used
            jsonObjects.getString("code");
            String date2 = jsonObjects.getString("next_date");
            String cost = jsonObjects.getString("cost");
            String dewormer = jsonObjects.getString("dewormer");
            String date = jsonObjects.getString("date");

            // row_id is optional and stays "none" when it is absent or unreadable.
            String row_id = "none";
            try {
                row_id = jsonObjects.getString("row_id");
            }catch (Exception e){}
            return new Deworm(cowname, date, dewormer, cost, date2, "sent", row_id);
        } catch (JSONException e) {

            return null;
        }
    }

    // Represent the object from a cursor
    public static Deworm fromCursor(Cursor cursor) {
        // Columns 0 to 6 are passed as name, date, dewormer, cost, date2, status and id, so the
        // query must select them in that order.
        return new Deworm(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
        cursor.getString(5),
        cursor.getString(6));
    }

}
