/*
 * Holds a drying entry tied to an insemination (date, insemination text and id, remarks) and
 * converts it between server JSON, a cursor row and upload fields. Unlike the other records in
 * this package shown here, fromJson maps JSON with Gson by field name, so JSON keys must match the
 * field names; status is then forced to "sent". updateStatus stamps the server row id into row_id
 * and saves through DbHandler.addDrying. toPair leaves row_id out while it equals "none".
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Interfaces.GenericPojo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class Drying implements GenericPojo {
    /**
     * row_id holds the server row id or "none"; status "sent" marks the entry as uploaded.
     */
    private String date,insemination,insemination_id,remarks,row_id,status;

    public Drying() {
    }

    /**
     * Parameters follow the field order (date, insemination, insemination_id, remarks, row_id,
     * status), which is also the column order fromCursor reads.
     */
    public Drying(String date, String insemination, String insemination_id, String remarks,String row_id,String status) {
        this.date = date;
        this.insemination = insemination;
        this.insemination_id = insemination_id;
        this.remarks = remarks;
        this.row_id = row_id;
        this.status = status;
    }

    public String getRow_id() {
        return row_id;
    }

    public void setRow_id(String row_id) {
        this.row_id = row_id;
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

    public String getInsemination() {
        return insemination;
    }

    public void setInsemination(String insemination) {
        this.insemination = insemination;
    }

    public String getInsemination_id() {
        return insemination_id;
    }

    public void setInsemination_id(String insemination_id) {
        this.insemination_id = insemination_id;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String rowId) {
        // Uses setRow_id rather than setId because this record keeps its server id in row_id;
        // addDrying then saves the updated values.
        this.setStatus("sent");
        this.setRow_id(rowId);
        dbHandler.addDrying(this);
    }
    @NotNull
    @Override
    public List<NameValuePair>toPair(Activity activity){
        List<NameValuePair> details = new ArrayList<>(2);

        details.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        // Only insemination_id, remarks and the reformatted date are sent; the insemination text
        // stays local.
        details.add(new BasicNameValuePair("insemination_id", this.getInsemination_id()));
        details.add(new BasicNameValuePair("remarks", this.getRemarks()));
        details.add(new BasicNameValuePair("date", new MDate(this.getDate()).getMisc()));

        if(!"none".equals(this.getRow_id())) {
            details.add(new BasicNameValuePair("row_id", this.getRow_id()));
        }
        return details;

    }
    // Tag of the table that is downloaded from the server
    public static String downloadTag = "drying_data";

    @Override
    public boolean isUploaded() {
        // Only the exact status "sent" counts as uploaded.
        return "sent".equals(this.status);
    }

    public static Drying fromJson(JSONObject jsonObjects, Gson gson) {
        // Gson fills the fields whose names match JSON keys, so a JSON "row_id" lands in row_id
        // directly. Missing keys leave fields null, so row_id can be null here rather than "none".
        Drying drying = gson.fromJson(jsonObjects.toString(), Drying.class);
        // Status is overwritten after parsing, so any status in the JSON is ignored and the record
        // counts as uploaded.
        drying.setStatus("sent");
        return drying;
    }

    // Represent the object from a cursor
    public static Drying fromCursor(Cursor cursor) {
        // Columns 0 to 5 map to date, insemination, insemination_id, remarks, row_id and status in
        // that order.
        return new Drying(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5));
    }
}
