/*
 * Holds a postmortem record for a cow: results, date, cost and vet. It converts the record to a
 * server upload list, builds it from downloaded JSON under downloadTag, and builds it from a local
 * database row. fromJson links the record to a death by looking up the cow by its code and then
 * that cow's death in the local database. When that lookup fails it falls back to the death_id in
 * the JSON. As with the other records, status "sent" marks uploaded data and idd holds the server
 * row id. updateStatus sets both and saves through DbHandler.addPMRecord.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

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

public class PMRecords implements GenericPojo{

    public static String downloadTag = "postmortem_data";
    /**
     * idd is the server row id and status is "sent" once uploaded; the constructor takes these
     * fields in a different order from this declaration.
     */
    private String farmerId, death_id, date, name, cow_id,cost, vet, results, status, idd;

    public PMRecords(){

    }

    /**
     * Parameter order, with name and cow_id before date, is the column order fromCursor reads;
     * fromJson passes null for farmerId.
     */
    public PMRecords(String farmerId, String death_id,String name, String cow_id, String date, String cost, String vet,
                     String results, String status, String idd) {
        this.farmerId = farmerId;
        this.death_id = death_id;
        this.date = date;
        this.name = name;
        this.cow_id = cow_id;
        this.cost = cost;
        this.vet = vet;
        this.results = results;
        this.status = status;
        this.idd = idd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCow_id() {
        return cow_id;
    }

    public void setCow_id(String cow_id) {
        this.cow_id = cow_id;
    }

    public String getIdd() {
        return idd;
    }

    public void setIdd(String idd) {
        this.idd = idd;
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

    public String getDeath_id() {
        return death_id;
    }

    public void setDeath_id(String death_id) {
        this.death_id = death_id;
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

    public String getVet() {
        return vet;
    }

    public void setVet(String vet) {
        this.vet = vet;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    /**
     * Return name value pair to send to server
     *
     * @param act activity that called the method
     * @return Name value pair
     */
    @Override
    public @NotNull List<NameValuePair> toPair(@NonNull Activity act) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        // The farmer id sent comes from MainActivity.USER_ID, not from the farmerId field; name
        // and cow_id are not sent, and death_id links the record to its death.
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("death_id", getDeath_id()));
        params.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
        params.add(new BasicNameValuePair("results", getResults()));
        params.add(new BasicNameValuePair("cost", getCost()));
        params.add(new BasicNameValuePair("vet", getVet()));
        // row_id is sent only when idd is not "none"; fromJson here fails without row_id, so
        // downloaded records carry the downloaded value.
        if (!"none".equals(getIdd())) params.add(new BasicNameValuePair("row_id", getIdd()));
        return params;
    }

    @Override
    public void updateStatus(@NotNull DbHandler data, @NotNull String id) {
        // Status and id are set before the save so the row written by addPMRecord already carries
        // "sent" and the server id.
        this.setStatus("sent");
        this.setIdd(id);
        data.addPMRecord(this);
    }

    @Override
    public boolean isUploaded() {
        // A null status reads as not uploaded instead of throwing.
        return "sent".equals(status);
    }

    /**
     * Unlike the other records here, row_id is required: JSON without it, or without results,
     * date, cost, vet, code or name, returns null. Only death_id is optional.
     */
    public static PMRecords fromJson(JSONObject value, Context con) {
        try {
            String results = value.getString("results"),
                    date = value.getString("date"), cost = value.getString("cost"), vet = value.getString("vet");
            String cod = value.getString("code");
            String name = value.getString("name");
            String rId = value.getString("row_id");
            String death_id = null;
            try {
                death_id = value.getString("death_id");
            } catch (Exception ignore) {
            }
            // Local lookup: find the cow by its code, then that cow's death; if either step
            // throws, dd stays null and the JSON death_id is used instead.
            DbHandler db = C.getDb(con);
            Death dd = null;
            try {
                String id = db.getCowByCode(cod).getId();
                dd = db.getDeathByCowId(id);
            } catch (Exception ignore) {
            }
            // Example: JSON death_id "12" with a local death whose id is "7" gives "7"; with no
            // local match it gives "12", or null if the JSON had none. The code itself is stored
            // as cow_id.
            return new PMRecords(null, dd != null ? dd.getId() : death_id, name, cod, date, cost, vet, results ,"sent", rId);
        } catch (JSONException e) {
            return null;
        }
    }

    public static PMRecords fromCursor (Cursor cursor){
        // Columns map by position: 0 farmerId, 1 death_id, 2 name, 3 cow_id, 4 date, 5 cost, 6
        // vet, 7 results, 8 status, 9 idd.
        return new PMRecords(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8) ,
                cursor.getString(9));
    }
}
