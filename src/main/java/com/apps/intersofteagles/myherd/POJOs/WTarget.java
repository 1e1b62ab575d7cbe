/*
 * Holds one weight target, which pairs a months value with a weight, and converts it between
 * server JSON, a local database row and upload pairs. Unlike the other records, toPair needs no
 * cow lookup and sends only the farmer id, months, weight and, when known, row_id. After an
 * upload, updateStatus marks the target "sent", takes the server's id as row_id and saves it
 * through DbHandler.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;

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

public class WTarget implements GenericPojo {
    /**
     * Public and non-final, so any code can read or reassign it.
     */
    public static String downloadTag = "targets_data";

    private String farmerId;
    private String months;
    private String weight;
    private String status;
    /**
     * Server row id, or "none" when unknown.
     */
    private String row_id;

    /**
     * The parameter order is farmerId, months, weight, status, row_id, and the column order in
     * fromCursor must match it.
     */
    public WTarget(String farmerId, String months, String weight, String status, String row_id) {
        this.farmerId = farmerId;
        this.status = status;
        this.months = months;
        this.weight = weight;
        this.row_id = row_id;
    }

    public String getRow_id() {
        return row_id;
    }

    public void setRow_id(String row_id) {
        this.row_id = row_id;
    }

    public WTarget() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFarmerId() {
        return farmerId;
    }

    public void setFarmerId(String farmerId) {
        this.farmerId = farmerId;
    }

    public String getMonths() {
        return months;
    }

    public void setMonths(String months) {
        this.months = months;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    @Override
    @NotNull
    public List<NameValuePair> toPair(@NonNull Activity activity) {
        // The activity is not used, since no database lookup is needed here.
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair(C.farmerID,
                MainActivity.USER_ID));
        params.add(new BasicNameValuePair("months", getMonths()));
        params.add(new BasicNameValuePair("weight", getWeight()));
        // row_id is left out while it is "none".
        if (!"none".equals(getRow_id()))
            params.add(new BasicNameValuePair("row_id", getRow_id()));
        return params;
    }

    @Override
    public void updateStatus(@NotNull DbHandler handler, @NotNull String newID) {
        // Status and row_id are set before saving so that the stored row carries the server id.
        setStatus("sent");
        setRow_id(newID);
        handler.addWTarget(this);
    }

    @Override
    public boolean isUploaded() {
        // Only the exact string "sent" counts as uploaded.
        return "sent".equals(status);
    }

    public static WTarget fromJson(JSONObject jObject){
        try {
            // If months or target is missing, the method throws internally and returns null.
            // target is stored as weight.
            String months = jObject
                    .getString("months");
            String target = jObject
                    .getString("target");
            // A missing row_id is logged and left "none", so toPair omits the row_id pair.
            String rowId = "none";
            try {
                rowId = jObject.getString("row_id");
            } catch (Exception e) {
                Log.e("TARGETS", e.getMessage(), e);
            }
            // For server records, farmerId is left null and status is fixed to "sent".
            return new WTarget(null, months, target, "sent", rowId);
        } catch (JSONException e) {
            return null;
        }
    }

    public static WTarget fromCursor(Cursor cursor){
        // Columns 0 to 4 hold farmerId, months, weight, status and row_id, in that order.
        return new WTarget(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4)
        );
    }
}
