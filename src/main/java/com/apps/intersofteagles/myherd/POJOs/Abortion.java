/*
 * Carries one abortion record between a local database row, downloaded JSON and the upload form.
 * fromCursor and fromJson build it, and toPair turns it into form fields. updateStatus takes the
 * server row id, marks the record "sent" and passes it to DbHandler.addAbortion. Upload state
 * lives only in status and idd, which isUploaded and toPair read.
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
 * An abortion ending the insemination insemination_id of the cow cowname. idd is the server row
 * id, "none" until uploaded.
 */
public class Abortion implements GenericPojo {
    /**
     * All values are text. date is kept in local form and converted only when it is uploaded.
     */
    private String cowname, insemination_id, option, date, cause, cost, vet, status, idd;

    /**
     * Tag that marks abortion records in downloaded data; fromJson itself does not read it.
     */
    public static String downloadTag = "abortions_data";

    public Abortion() {
    }

    public Abortion(String cowname, String insemination_id, String option, String date, String cause,
                    String cost, String vet, String status, String idd) {
        this.cowname = cowname;
        this.insemination_id = insemination_id;
        this.option = option;
        this.date = date;
        this.cause = cause;
        this.cost = cost;
        this.vet = vet;
        this.status = status;
        this.idd = idd;
    }

    public String getCowname() {
        return cowname;
    }

    public void setCowname(String cowname) {
        this.cowname = cowname;
    }

    public String getInsemination_id() {
        return insemination_id;
    }

    public void setInsemination_id(String insemination_id) {
        this.insemination_id = insemination_id;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getVet() {
        return vet;
    }

    public void setVet(String vet) {
        this.vet = vet;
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

    /**
     * status and idd are set before addAbortion, so the record handed to the database already
     * carries "sent" and the server id.
     */
    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        setStatus("sent");
        setIdd(rowId);
        db.addAbortion(this);
    }

    /**
     * The literal comes first, so a null status counts as not uploaded instead of throwing.
     */
    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * Sends the farmer id, the insemination the abortion ends and its details, with date converted
     * by onlineDate; cowname is not sent. row_id is added only once idd holds a server id, e.g.
     * idd "57" adds row_id=57, while "none" leaves it out.
     */
    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("insemination_id", insemination_id));
        params.add(new BasicNameValuePair("option", option));
        params.add(new BasicNameValuePair("cause", cause));
        params.add(new BasicNameValuePair("cost", cost));
        params.add(new BasicNameValuePair("vet", vet));
        params.add(new BasicNameValuePair("date", DbHandler.onlineDate(date)));
        if (!"none".equals(idd))
            params.add(new BasicNameValuePair("row_id", idd));
        return params;
    }

    /**
     * The server key name fills cowname, and status is set to "sent". A missing insemination_id
     * gives null and a missing row_id gives "none". Any other missing key makes this return null,
     * so callers must skip null results.
     */
    public static Abortion fromJson(JSONObject c) {
        try {
            return new Abortion(c.getString("name"), c.optString("insemination_id", null), c.getString("option"),
                    c.getString("date"), c.getString("cause"), c.getString("cost"), c.getString("vet"), "sent",
                    c.optString("row_id", "none"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Columns must come in constructor order, cowname first and idd last, or the fields shift
     * silently.
     */
    public static Abortion fromCursor(Cursor c) {
        return new Abortion(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7), c.getString(8));
    }
}
