package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;

import androidx.annotation.NonNull;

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

/**
 * This Pojo will be used for other income within the farm
 */

public class OtherIncome implements GenericPojo{

    // download tag
    public static String downloadTag = "income_data";

    //date
    private String date;

    //sent or unsent on cloud status
    private String status;

    //item
    private String item;

    //cost
    private String cost;

    //id
    private String id;

    //default constructor
    public OtherIncome(){

    }

    // payload constructor
    public OtherIncome(String date, String item, String cost, String status, String id) {
        this.date = date;
        this.status = status;
        this.item = item;
        this.cost = cost;
        this.id = id;
    }

    /* getters and setters */
    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Return name value pair to send to server
     *
     * @param act activity that called the method
     * @return Name value pair
     */
    @Override
    public @NotNull List<NameValuePair> toPair(@NonNull Activity act) {
        // Only the farmer id, item, cost and date are sent; status stays local. The 2 is just the
        // list's starting capacity, and it grows as pairs are added.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("item", getItem()));
        params.add(new BasicNameValuePair("cost", getCost()));
        // The stored date is rewritten through MDate before sending, so the local form and the
        // sent form can differ.
        params.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
        // The literal "none" marks a record with no server row yet, and then row_id is left out.
        if (!"none".equals(getId())) params.add(new BasicNameValuePair("row_id", getId()));
        return params;
    }

    /**
     *
     * @param data Database operator
     * @param id ID to update local database
     */
    @Override
    public void updateStatus(@NotNull DbHandler data, @NotNull String id) {
        // Called after a successful upload: marks the record sent, keeps the id the server
        // returned and hands the record to addIncome.
        this.setStatus("sent");
        this.setId(id);
        data.addIncome(this);
    }

    @Override
    public boolean isUploaded() {
        // Only the exact string "sent" counts; null or any other status means the record is still
        // pending.
        return "sent".equals(this.status);
    }

    /**
     * Downloaded records are created as "sent". date, item and cost are required, and a missing
     * one returns null. row_id is optional and stays "none" when absent.
     */
    public static OtherIncome fromJson(JSONObject data) {
        try {
            String date = data.getString("date");
            String item = data.getString("item");
            String cost = data.getString("cost");
            String id = "none";
            try {
                id = data.getString("row_id");
            } catch (Exception ignore) {/* ====> cloud object id captured or not captured*/}
            return new OtherIncome(date, item, cost ,"sent", id);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Columns must come as date, item, cost, status, id to match the constructor. Another query
     * order would silently swap fields.
     */
    public static OtherIncome fromCursor (Cursor cursor){
        return new OtherIncome(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4)
                );
    }
}
