/*
 * Tracks a skipped insemination through local storage and upload. fromCursor reads a database row
 * and toPair builds the upload fields. updateStatus stores the server's row id with status "sent"
 * and passes the record to db.addSkipped, after which isUploaded is true.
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
 * A skipped insemination of the cow cow (cow_id is its server id). row_id is the server id of the
 * record, "none" until uploaded.
 */
public class Skipped implements GenericPojo {
    /**
     * cow is never uploaded; toPair identifies the cow by cow_id alone.
     */
    private String cow, cow_id, date, remarks, row_id, status;

    public Skipped() {
    }

    public Skipped(String cow, String cow_id, String date, String remarks, String row_id, String status) {
        this.cow = cow;
        this.cow_id = cow_id;
        this.date = date;
        this.remarks = remarks;
        this.row_id = row_id;
        this.status = status;
    }

    public String getCow() {
        return cow;
    }

    public void setCow(String cow) {
        this.cow = cow;
    }

    public String getCow_id() {
        return cow_id;
    }

    public void setCow_id(String cow_id) {
        this.cow_id = cow_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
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

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        // These are set before db.addSkipped, so it receives the new status and server id.
        setStatus("sent");
        setRow_id(rowId);
        db.addSkipped(this);
    }

    @Override
    public boolean isUploaded() {
        // A null status gives false rather than an exception.
        return "sent".equals(status);
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("cow_id", cow_id));
        params.add(new BasicNameValuePair("remarks", remarks));
        // The date goes through DbHandler.onlineDate, while remarks are sent as stored.
        params.add(new BasicNameValuePair("date", DbHandler.onlineDate(date)));
        // Only a record that already holds a server id sends row_id. With row_id "none" the list
        // has four pairs; an uploaded record has five.
        if (!"none".equals(row_id))
            params.add(new BasicNameValuePair("row_id", row_id));
        return params;
    }

    public static Skipped fromCursor(Cursor c) {
        // Column order must be cow, cow_id, date, remarks, row_id, status, which matches the
        // constructor.
        return new Skipped(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
    }
}
