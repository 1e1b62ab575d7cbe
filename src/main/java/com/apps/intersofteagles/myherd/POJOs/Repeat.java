/*
 * Tracks one repeat service of a cow through local storage and upload. fromCursor reads it from a
 * database row and toPair builds the upload fields. updateStatus records the server's row id,
 * marks the record "sent" and passes it to db.addRepeats, after which isUploaded is true.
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

/**
 * A repeat service of the cow called name. id is the server row id, "none" until uploaded.
 */
public class Repeat implements GenericPojo {
    private String name, date, cost, bull, status, id;

    public Repeat() {
    }

    public Repeat(String name, String date, String cost, String bull, String status, String id) {
        this.name = name;
        this.date = date;
        this.cost = cost;
        this.bull = bull;
        this.status = status;
        this.id = id;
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

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getBull() {
        return bull;
    }

    public void setBull(String bull) {
        this.bull = bull;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        // Both fields change before db.addRepeats is called, so what it receives carries the new
        // id and status.
        setStatus("sent");
        setId(rowId);
        db.addRepeats(this);
    }

    @Override
    public boolean isUploaded() {
        // A null status, or any status other than "sent", counts as not uploaded, with no
        // exception thrown.
        return "sent".equals(status);
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        // The cow's name field is sent under the key cow, and the date is converted with
        // DbHandler.onlineDate.
        params.add(new BasicNameValuePair("cow", name));
        params.add(new BasicNameValuePair("bull", bull));
        params.add(new BasicNameValuePair("cost", cost));
        params.add(new BasicNameValuePair("date", DbHandler.onlineDate(date)));
        // id "none" means there is no server row yet, so row_id is left out. After updateStatus
        // sets, say, "31", later uploads send row_id=31.
        if (!"none".equals(id))
            params.add(new BasicNameValuePair("row_id", id));
        return params;
    }

    public static Repeat fromCursor(Cursor c) {
        // Columns 0 to 5 must be name, date, cost, bull, status and id, in that order.
        return new Repeat(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
    }
}
