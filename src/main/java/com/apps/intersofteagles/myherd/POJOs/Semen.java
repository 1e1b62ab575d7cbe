/*
 * Holds a stock of bull semen: bull name and code, breed, number of straws and cost. It converts
 * the stock to a server upload list, builds it from downloaded JSON under downloadTag, and builds
 * it from a local database row. fromJson reads the same JSON keys that toPair sends: bullname,
 * bullcode, breed, straws, cost and row_id. Status "sent" marks uploaded records, and id holds the
 * server row id, with "none" meaning there is none. updateStatus sets both and saves through
 * DbHandler.addSemen. Straws and cost stay strings and are not parsed here.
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

public class Semen implements GenericPojo {

    public static String downloadTag = "semen_data";

    private String bull_name; // name of the bull
    private String bull_code;
    private String breed;
    private String straws; // quantity
    private String cost; //price thereof
    private String status;// sent or unsent on cloud
    /**
     * Server row id, or "none" when fromJson found no row_id.
     */
    private String id;

    public Semen(){

    }

    /**
     * Argument order is the column order fromCursor reads.
     */
    public Semen(String bname, String bcode, String breed, String straws, String cost, String status, String id) {
        this.bull_name = bname;
        this.bull_code = bcode;
        this.breed = breed;
        this.straws = straws;
        this.cost = cost;
        this.status = status;
        this.id = id;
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

    public String getBull_name() {
        return bull_name;
    }

    public void setBull_name(String bull_name) {
        this.bull_name = bull_name;
    }

    public String getBull_code() {
        return bull_code;
    }

    public void setBull_code(String bull_code) {
        this.bull_code = bull_code;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public String getStraws() {
        return straws;
    }

    public void setStraws(String straws) {
        this.straws = straws;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    /**
     * Return string representation of object
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // For example, bull_name "Max" and bull_code "B7" give "Max [B7]"; a null part is printed
        // as "null".
        return this.bull_name + " [" + this.bull_code + "]";
    }

    /**
     * Return name value pair to send to server
     *
     * @param act activity that called the method
     * @return Name value pair
     */
    @Override
    public @NotNull List<NameValuePair> toPair(Activity act) {
        // Every field is read through its getter first, then added after the user id from
        // MainActivity.USER_ID; status is not sent.
        String bname = getBull_name(), bcode = getBull_code(), breed = getBreed(), straws = getStraws(),
                cost = getCost();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("bullcode", bcode));
        params.add(new BasicNameValuePair("bullname", bname));
        params.add(new BasicNameValuePair("breed", breed));
        params.add(new BasicNameValuePair("cost", cost));
        params.add(new BasicNameValuePair("straws", straws));

        // row_id is sent only when id is not "none", so a stock without a server id is sent
        // without one.
        if (!"none".equals(getId())) params.add(new BasicNameValuePair("row_id", getId()));
        return params;
    }

    @Override
    public void updateStatus(@NotNull DbHandler data, @NotNull String id) {
        // Status and id are set before the save so the row written by addSemen already carries
        // "sent" and the server id.
        this.setStatus("sent");
        this.setId(id);
        data.addSemen(this);
    }

    @Override
    public boolean isUploaded() {
        // A null status reads as not uploaded instead of throwing.
        return "sent".equals(this.status);
    }

    /**
     * All five fields are required, and a missing one makes the method return null; only row_id is
     * optional.
     */
    public static Semen fromJson(JSONObject data) {
        try {
            String bname = data.getString("bullname");
            String bcode = data.getString("bullcode");
            String straws = data.getString("straws");
            String cost = data.getString("cost");
            String breed = data.getString("breed");
            String id = "none";
            try {
                id = data.getString("row_id");
            } catch (Exception ignore) {/* ====> cloud object id captured or not captured*/}
            // Downloaded stock is created already "sent", so isUploaded returns true for it.
            return new Semen(bname, bcode, breed, straws, cost, "sent", id);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Semen fromCursor (Cursor cursor){
        // Columns map by position: 0 bull_name, 1 bull_code, 2 breed, 3 straws, 4 cost, 5 status,
        // 6 id.
        return new Semen(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6)
                );
    }


}
