/*
 * Holds one vaccination record for a cow, with a first and a second date, and converts it between
 * server JSON (fromJson), a local database row (fromCursor) and upload pairs (toPair). Records
 * from the server arrive already marked "sent". After an upload, updateStatus sets "sent", takes
 * the server's id and saves the record through DbHandler. An id of "none" means no server row is
 * known and keeps row_id out of the upload.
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

public class Vaccination implements GenericPojo {
    private String name;
    private String date;
    private String vaccine;
    /**
     * fromJson fills this from "next_vaccine", and toPair sends it as "date2".
     */
    private String date2;
    /**
     * Kept as text and sent unchanged, unlike the numeric costs in Treatment.
     */
    private String cost;
    /**
     * No constructor or parser sets this field. It stays null unless setNo_of_cows is called, and
     * toPair does not send it.
     */
    private String no_of_cows;
    private String status;
    private String id;
    private boolean dateView = false;

    public Vaccination() {
    }

    /**
     * The parameters come in the order name, cost, vaccine, date, date2, status, id, and both
     * fromJson and fromCursor rely on that order.
     */
    public Vaccination(String name, String cost, String vaccine, String date, String date2, String status, String id) {
        this.cost = cost;
        this.name = name;
        this.date2 = date2;
        this.vaccine = vaccine;
        this.date = date;
        this.status = status;
        this.id = id;
    }

    /**
     * Builds a date-only entry with the dateView flag; all other fields stay null.
     */
    public Vaccination(String dateStr, boolean dateView){
        this.date = dateStr;
        this.dateView = dateView;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public String getDate2() {
        return date2;
    }

    public void setDate2(String date2) {
        this.date2 = date2;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNo_of_cows() {
        return no_of_cows;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo_of_cows(String no_of_cows) {
        this.no_of_cows = no_of_cows;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVaccine() {
        return vaccine;
    }

    public void setVaccine(String vaccine) {
        this.vaccine = vaccine;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    @Override
    @NotNull
    public List<NameValuePair> toPair(Activity activity) {
        // Looks the cow up by name at call time, so the name must match a cow in the local
        // database.
        final String cowID = C.getDb(activity).getCowByName(getName()).getId();
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair(C.farmerID,
                MainActivity.USER_ID));
        params.add(new BasicNameValuePair("cow_id", cowID));
        params.add(new BasicNameValuePair("vaccine", getVaccine()));
        params.add(new BasicNameValuePair("cost", getCost()));
        // Both dates go through MDate and are sent in their getMisc form, as date1 and date2.
        params.add(new BasicNameValuePair("date1", new MDate(getDate()).getMisc()));
        params.add(new BasicNameValuePair("date2", new MDate(getDate2()).getMisc()));
        // Follows the same "none" rule as the other records: row_id is left out while the server
        // row is unknown.
        if (!"none".equals(getId()))
            params.add(new BasicNameValuePair("row_id", getId()));
        return params;
    }

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String newID) {
        // Status and id are set first so that the saved row reflects the upload.
        setStatus("sent");
        setId(newID);
        db.addVaccination(this);
    }

    @Override
    public boolean isUploaded() {
        // Only the exact string "sent" counts; null or any other status means not uploaded.
        return "sent".equals(status);
    }

    public static Vaccination fromJson(JSONObject object) {
        // If name, next_vaccine, code, cost, vaccine or date is missing, the method returns null.
        try {
            String name = object
                    .getString("name");
            String next = object
                    .getString("next_vaccine");
            // Read only to require the field; its value is not kept
            object.getString("code");
            String cost = object
                    .getString("cost");
            String vaccine = object
                    .getString("vaccine");
            String date = object
                    .getString("date");
            // row_id is optional, and a missing value leaves "none".
            String rowId = "none";
            try {
                rowId = object.getString("row_id");
            } catch (Exception ignored) {
            }
            return new Vaccination(name, cost, vaccine, date, next, "sent", rowId);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Vaccination fromCursor(Cursor cursor){
        // Columns 0 to 6 must hold name, cost, vaccine, date, date2, status and id, in that order.
        return  new Vaccination(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6)
        );
    }
}
