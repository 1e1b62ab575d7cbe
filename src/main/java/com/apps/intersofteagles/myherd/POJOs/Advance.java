/*
 * Carries one salary advance between a local database row, downloaded JSON and the upload form. It
 * is the only record here that needs a second lookup to upload: toPair finds the employee by name
 * through C.getDb and sends that staff record's server id. So an advance can only go up after its
 * employee has. updateStatus then marks it "sent", stores the server id and passes it to
 * DbHandler.addAdvance.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A salary advance paid to the employee called name. id is the server row id, "none" until
 * uploaded.
 */
public class Advance implements GenericPojo {
    /**
     * All values are text. amount is sent as stored, and date stays in local form until onlineDate
     * converts it.
     */
    private String date, name, amount, status, id;

    public static String downloadTag = "advances_data";

    public Advance() {
    }

    public Advance(String date, String name, String amount, String status, String id) {
        this.date = date;
        this.name = name;
        this.amount = amount;
        this.status = status;
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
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

    /**
     * status and id are set before addAdvance, so the stored record carries both.
     */
    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        setStatus("sent");
        setId(rowId);
        db.addAdvance(this);
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * The employee goes up as the server id of the local staff record of that name; an empty
     * list (the row is skipped) while that employee is missing or not uploaded.
     */
    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        Staff staff = C.getDb(activity).getStaffByName(name);
        // The check runs before anything is added, so a missing or unsent employee yields a fully
        // empty list rather than a partial one.
        if (staff == null || "none".equals(staff.getIdd()))
            return params;
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        // The server gets the employee's server id here, never the stored name.
        params.add(new BasicNameValuePair("employee_id", staff.getIdd()));
        params.add(new BasicNameValuePair("date", DbHandler.onlineDate(date)));
        params.add(new BasicNameValuePair("amount", amount));
        if (!"none".equals(id))
            params.add(new BasicNameValuePair("row_id", id));
        return params;
    }

    /**
     * The name key holds the employee's name, which toPair later matches with getStaffByName. A
     * missing date, name or amount makes this return null, while a missing row_id becomes "none".
     */
    public static Advance fromJson(JSONObject c) {
        try {
            return new Advance(c.getString("date"), c.getString("name"), c.getString("amount"), "sent",
                    c.optString("row_id", "none"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Column order must be date, name, amount, status, id to match the constructor.
     */
    public static Advance fromCursor(Cursor c) {
        return new Advance(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
    }
}
