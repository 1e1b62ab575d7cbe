/*
 * Carries one cow death between a local database row, downloaded JSON and the upload form. toPair
 * sends the cow code as the cow id, and toString shows only the cow name. updateStatus marks the
 * record "sent", stores the server id and passes it to DbHandler.addDeath.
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
 * The death of the cow called name (code is its cow code). id is the server row id, "none" until
 * uploaded.
 */
public class Death implements GenericPojo {
    /**
     * code is what identifies the cow to the server; name is what toString shows.
     */
    private String date, name, cause, code, status, id;

    public static String downloadTag = "deaths";

    public Death() {
    }

    public Death(String date, String name, String cause, String code, String status, String id) {
        this.date = date;
        this.name = name;
        this.cause = cause;
        this.code = code;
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

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * status and id are set before addDeath, so the stored record carries them.
     */
    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        setStatus("sent");
        setId(rowId);
        db.addDeath(this);
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * Sends the farmer id, code under the key cow_id, cause, and the date converted by onlineDate.
     * row_id is added only when id is not "none".
     */
    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("cow_id", code));
        params.add(new BasicNameValuePair("cause", cause));
        params.add(new BasicNameValuePair("date", DbHandler.onlineDate(date)));
        if (!"none".equals(id))
            params.add(new BasicNameValuePair("row_id", id));
        return params;
    }

    /**
     * The cow name comes from the key cow, and code is optional, becoming null when absent. Unlike
     * the other downloaded records here, row_id is required: a death without it makes the whole
     * parse return null.
     */
    public static Death fromJson(JSONObject c) {
        try {
            return new Death(c.getString("date"), c.getString("cow"), c.getString("cause"),
                    c.optString("code", null), "sent", c.getString("row_id"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Column order must be date, name, cause, code, status, id to match the constructor.
     */
    public static Death fromCursor(Cursor c) {
        return new Death(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5));
    }
}
