/*
 * Holds one weight and height measurement for a cow and converts it between server JSON, a local
 * database row and upload pairs. Two status fields are kept apart: status carries the server's
 * value, while upload_status tracks syncing and is the only one that updateStatus and isUploaded
 * touch. toPair looks the cow up by code, falls back to looking it up by id, and sends nothing
 * when neither lookup finds a cow. After an upload, updateStatus stores the server id in idd,
 * marks the record "sent" and saves it through DbHandler.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;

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

public class WRecording implements GenericPojo {
    /**
     * Public and non-final, so any code can read or reassign it.
     */
    public static String downloadTag = "weights_data";

    /**
     * The fields are public as well as having getters, so they can be changed without going
     * through the setters.
     */
    public String farmerId;
    /**
     * Holds either a cow code or a cow id, since toPair tries it both ways.
     */
    public String cow_id;
    public String name;
    /**
     * Sync state, "sent" once uploaded; kept separate from status.
     */
    public String upload_status;
    public String weight;
    public String height;
    public String age;
    public String date;
    /**
     * Kept as the string the server sent; nothing here computes it.
     */
    public String variance;
    public String status;
    /**
     * Server row id, or "none" when unknown.
     */
    public String idd;

    public WRecording() {
    }

    /**
     * The parameter order is farmerId, name, cow_id, weight, date, age, variance, status,
     * upload_status, idd, height. Here name comes before cow_id, unlike the field order.
     */
    public WRecording(String farmerId, String name, String cow_id, String weight, String date,
                      String age, String variance, String status,
                      String upload_status, String idd, String height) {
        this.farmerId = farmerId;
        this.name = name;
        this.cow_id = cow_id;
        this.weight = weight;
        this.age = age;
        this.date = date;
        this.variance = variance;
        this.status = status;
        this.upload_status = upload_status;
        this.idd = idd;
        this.height = height;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdd() {
        return idd;
    }

    public void setIdd(String idd) {
        this.idd = idd;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUpload_status() {
        return upload_status;
    }

    public void setUpload_status(String upload_status) {
        this.upload_status = upload_status;
    }

    public String getFarmerId() {
        return farmerId;
    }

    public void setFarmerId(String farmerId) {
        this.farmerId = farmerId;
    }

    public String getCow_id() {
        return cow_id;
    }

    public void setCow_id(String cow_id) {
        this.cow_id = cow_id;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getVariance() {
        return variance;
    }

    public void setVariance(String variance) {
        this.variance = variance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    @NotNull
    public List<NameValuePair> toPair(@NonNull Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        // cow_id is first treated as a code, and only if that finds no cow is it tried as an id.
        Cow c = C.getDb(activity).getCowByCode(getCow_id());
        if (c == null)
            c = C.getDb(activity).getCowById(getCow_id());
        // If no cow is found, the list stays empty and is returned as it is.
        if (c != null) {
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // The cow_id sent is the found cow's id, not the stored cow_id string, which may be a
            // code.
            params.add(new BasicNameValuePair("cow_id", c.getId()));
            params.add(new BasicNameValuePair("weight", getWeight()));
            params.add(new BasicNameValuePair("height", getHeight()));
            // The date goes through MDate and is sent in its getMisc form. age, variance and
            // status are not sent.
            params.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
            if (!"none".equals(getIdd()))
                params.add(new BasicNameValuePair("row_id", getIdd()));
        }

        return params;
    }

    @Override
    public void updateStatus(@NotNull DbHandler handler, @NotNull String newID) {
        // Only upload_status changes; the server's status value is left alone.
        setUpload_status("sent");
        setIdd(newID);
        handler.addWRecording(this);
    }

    @Override
    public boolean isUploaded() {
        // Reads upload_status, not status.
        return "sent".equals(upload_status);
    }

    /**
     * cowcode is stored in cow_id and cowname in name; farmerId stays null. upload_status is set
     * to "sent"; status keeps the server's value (the weight against its target).
     */
    public static WRecording fromJson(JSONObject jObject){
        try {
            // If cowcode, cowname, weight, age_in_months, variance, status, date or height is
            // missing, the method returns null.
            String cowCode = jObject
                    .getString("cowcode");
            String cowName = jObject
                    .getString("cowname");
            String weight = jObject
                    .getString("weight");
            String age = jObject
                    .getString("age_in_months");
            String variance = jObject
                    .getString("variance");
            String status = jObject
                    .getString("status");
            String date = jObject
                    .getString("date");
            String height = jObject
                    .getString("height");
            // A missing row_id leaves idd as "none", so toPair omits the row_id pair.
            String rowId = "none";
            try {
                rowId = jObject.getString("row_id");
            } catch (Exception e) {
                // The failure is logged under the tag "WEIGHTS" and parsing carries on.
                Log.e("WEIGHTS", e.getMessage(), e);
            }

            return new WRecording(null, cowName, cowCode, weight, date, age,
                    variance, status, "sent", rowId, height);
        } catch (JSONException e) {
            return null;
        }
    }

    public static WRecording fromCursor(Cursor cursor){
        // Columns 0 to 10 must follow the constructor's parameter order.
        return new WRecording(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10)
        );
    }
}
