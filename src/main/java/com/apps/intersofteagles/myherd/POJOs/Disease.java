/*
 * Holds one disease record and moves it between three forms: a local database row (fromCursor),
 * downloaded JSON (fromJson) and the form fields for an upload (toPair). After an upload succeeds,
 * updateStatus sets the status to "sent", records the server id and hands the record to the
 * DbHandler. From then on isUploaded reports true and toPair includes that id. A record read from
 * JSON counts as already uploaded.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Interfaces.GenericPojo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * A disease of the farm's list. row_id is the server id ("none" until uploaded); cause, symptoms,
 * treatment and prevention come with downloaded diseases.
 */
public class Disease implements GenericPojo {
    private String row_id, name, remarks, status, cause, symptoms, treatment, prevention;

    public Disease() {
    }

    public Disease(String row_id, String name, String remarks, String status) {
        this.row_id = row_id;
        this.name = name;
        this.remarks = remarks;
        this.status = status;
    }

    public String getRow_id() {
        return row_id;
    }

    public void setRow_id(String row_id) {
        this.row_id = row_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public void setSymptoms(String symptoms) {
        this.symptoms = symptoms;
    }

    public String getTreatment() {
        return treatment;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    public String getPrevention() {
        return prevention;
    }

    public void setPrevention(String prevention) {
        this.prevention = prevention;
    }

    /**
     * Gives just the name, so text built from this object shows only the disease name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        // Both fields are set before db.addDisease reads this object, so it receives the new
        // status and server id rather than the old ones.
        setStatus("sent");
        setRow_id(rowId);
        db.addDisease(this);
    }

    @Override
    public boolean isUploaded() {
        // The constant comes first, so a null status gives false instead of throwing.
        return "sent".equals(status);
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("remarks", remarks));
        // A record that was never uploaded (row_id "none") sends no id. Once updateStatus has set
        // a server id such as "42", that id is sent twice, as disease_id=42 and row_id=42.
        if (!"none".equals(row_id)) {
            params.add(new BasicNameValuePair("disease_id", row_id));
            params.add(new BasicNameValuePair("row_id", row_id));
        }
        return params;
    }

    public static Disease fromJson(JSONObject json) {
        try {
            // Gson fills the fields whose names match JSON keys, and keys absent from the JSON
            // leave their fields null. Status is then forced to "sent" whatever the JSON held.
            Disease disease = new Gson().fromJson(json.toString(), Disease.class);
            disease.setStatus("sent");
            return disease;
        } catch (Exception e) {
            return null;
        }
    }

    public static Disease fromCursor(Cursor c) {
        // Columns are read by position: 0 to 3 go to the constructor as row_id, name, remarks and
        // status, and 4 to 7 hold the details, so the query must select them in exactly this
        // order.
        Disease disease = new Disease(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
        disease.cause = c.getString(4);
        disease.symptoms = c.getString(5);
        disease.treatment = c.getString(6);
        disease.prevention = c.getString(7);
        return disease;
    }
}
