/*
 * Carries an employee record between local storage, server JSON and upload form fields. fromJson
 * builds an already-sent record from downloaded JSON, and fromCursor builds one from a database
 * row. toPair lists the fields to upload. Once the server replies, updateStatus stores its row id
 * in idd, sets the status to "sent" and passes the record to db.addStaff. The two ids travel
 * separately: id goes under "id" and idd under "row_id".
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
 * An employee. id is the national id number; idd is the server row id, "none" until uploaded.
 */
public class Staff implements GenericPojo {
    private String name, contact, id, dept, date, salary, status, idd;

    public static String downloadTag = "staff_data";

    public Staff() {
    }

    public Staff(String name, String contact, String id, String dept, String date, String salary,
                 String status, String idd) {
        this.name = name;
        this.contact = contact;
        this.id = id;
        this.dept = dept;
        this.date = date;
        this.salary = salary;
        this.status = status;
        this.idd = idd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSalary() {
        return salary;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIdd() {
        return idd;
    }

    public void setIdd(String idd) {
        this.idd = idd;
    }

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        setStatus("sent");
        // The server id goes into idd, not id, which keeps the national id number. Both fields are
        // set before db.addStaff reads the object.
        setIdd(rowId);
        db.addStaff(this);
    }

    @Override
    public boolean isUploaded() {
        // Any status other than exactly "sent", null included, means not uploaded.
        return "sent".equals(status);
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("name", name));
        // Only the date is converted, through DbHandler.onlineDate; salary and contact are sent as
        // text exactly as stored.
        params.add(new BasicNameValuePair("date", DbHandler.onlineDate(date)));
        params.add(new BasicNameValuePair("contact", contact));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("dept", dept));
        params.add(new BasicNameValuePair("salary", salary));
        // With idd "none" the list has seven pairs; an uploaded record adds row_id as the eighth.
        if (!"none".equals(idd))
            params.add(new BasicNameValuePair("row_id", idd));
        return params;
    }

    public static Staff fromJson(JSONObject c) {
        try {
            // All seven keys read here are required, and any missing one throws JSONException, so
            // the method returns null. The JSON's id becomes the national id and its row_id
            // becomes idd, with status fixed at "sent".
            return new Staff(c.getString("name"), c.getString("contact"), c.getString("id"), c.getString("dept"),
                    c.getString("date"), c.getString("salary"), "sent", c.getString("row_id"));
        } catch (JSONException e) {
            return null;
        }
    }

    public static Staff fromCursor(Cursor c) {
        // Columns 0 to 7 must follow constructor order: name, contact, id, dept, date, salary,
        // status, idd.
        return new Staff(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7));
    }
}
