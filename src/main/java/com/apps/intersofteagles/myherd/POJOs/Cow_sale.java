/*
 * Holds a cow sale (cow name and code, date, client, cost) and converts it between server JSON, a
 * local database row read by position, and upload form fields. JSON records arrive marked "sent"
 * with their server row id. updateStatus marks a local record the same way and saves it through
 * DbHandler.addCow_sale. An id of "none" keeps row_id out of the upload.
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

public class Cow_sale implements GenericPojo {
    /**
     * status "sent" drives isUploaded; id holds the server row id or "none".
     */
    private String id,name,date,client,cost,status,code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    // Constructor params
    public Cow_sale(String name, String date, String client, String cost,String code,String status,String id) {
        // The parameter order (name, date, client, cost, code, status, id) is the column order
        // fromCursor relies on, and it differs from the field order.
        this.name = name;
        this.date = date;
        this.client = client;
        this.cost = cost;
        this.status = status;
        this.code = code;
        this.id = id;
    }

    public Cow_sale() {
    }

    // Build the object from json
    public static Cow_sale fromJson(JSONObject jsonObjects) {
        // Unlike Cow and Deworm, this method requires row_id. A missing row_id, like any other
        // missing key, throws JSONException and yields null.
        try {

            String date = jsonObjects.getString("date");
            String name =jsonObjects.getString("cowname");
            String cost =jsonObjects.getString("cost");
            String client = jsonObjects.getString("client");
            String code = jsonObjects.getString("cowcode");
            String row_id = jsonObjects.getString("row_id");

            return new Cow_sale(name, date, client, cost, code, "sent",row_id);
        } catch (JSONException e) {

            return null;
        }
    }

    // Represent the object from a cursor
    public static Cow_sale fromCursor(Cursor cursor) {
        // Columns 0 to 6 map to name, date, client, cost, code, status and id, so the query must
        // select them in that order.
        return new Cow_sale(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6)
        );
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String rowId) {
        // Marks the sale as uploaded and adopts the server's rowId before saving, so addCow_sale
        // stores the updated status and id.
        this.setStatus("sent");
        this.setId(rowId);
        dbHandler.addCow_sale(this);
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity){
        List<NameValuePair> details = new ArrayList<>(2);

        details.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        // The server's cow_id field is filled with the cow code, not a database id, and the cow
        // name is not sent.
        details.add(new BasicNameValuePair("cow_id", this.getCode()));
        // The server receives the stored date after MDate.getMisc converts it, not the stored
        // text.
        details.add(new BasicNameValuePair("date", new MDate(this.getDate()).getMisc()));
        details.add(new BasicNameValuePair("client", this.getClient()));
        details.add(new BasicNameValuePair("cost", this.getCost()));

        // row_id is sent for any id other than "none", so a record first uploaded without one can
        // later be sent again as an existing row.
        if(!"none".equals(this.getId())) {
            details.add(new BasicNameValuePair("row_id",this.getId()));
        }

        return details;

    }

    @Override
    public boolean isUploaded() {
        // Only the exact status "sent" counts as uploaded; null reads as not uploaded.
        return "sent".equals(this.status);
    }
}
