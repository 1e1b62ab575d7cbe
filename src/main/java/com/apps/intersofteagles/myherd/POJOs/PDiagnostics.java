/*
 * Holds a diagnosis result tied to an insemination, with its date, cost and vet. It converts the
 * record to a server upload list, builds it from downloaded JSON under downloadTag, and builds it
 * from a local database row. A downloaded record arrives with status "sent". updateStatus marks a
 * record "sent", takes the given id as idd and saves it through DbHandler.addPDiagnostics. An idd
 * of "none" means the record has no server row id, and toPair then leaves row_id out. All values
 * are kept as strings and passed on unparsed.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.content.Context;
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

public class PDiagnostics implements GenericPojo{

    /**
     * Tag that names this record type's downloaded data.
     */
    public static String downloadTag = "pd_data";

    /**
     * idd holds the server row id, or "none" when there is none; status is "sent" once uploaded,
     * and any other value, null included, reads as not uploaded.
     */
    private String cowname, insemination_id, date, result, idd, status, cost, vet;

    public PDiagnostics(){

    }

    /**
     * Argument order differs from field order: status (st) comes before idd, and fromCursor relies
     * on this order to map columns 4 and 5.
     */
    public PDiagnostics(String cowname, String insemination_id, String date, String result, String st, String idd, String cost, String vet){
        this.cowname = cowname;
        this.insemination_id = insemination_id;
        this.date = date;
        this.result = result;
        this.idd = idd;
        this.status = st;
        this.cost = cost;
        this.vet = vet;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Return name value pair to send to server
     *
     * @param act activity that called the method
     * @return Name value pair
     */
    @Override
    public @NotNull List<NameValuePair> toPair(Activity act) {
        // The upload form carries the farmer id from MainActivity.USER_ID plus the record fields;
        // cowname and status are not sent, and the date is sent in MDate's getMisc form.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("insemination_id", getInsemination_id()));
        params.add(new BasicNameValuePair("result", getResult()));
        params.add(new BasicNameValuePair("cost", getCost()));
        params.add(new BasicNameValuePair("vet", getVet()));
        params.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
        // row_id is added only when idd is not "none", so a record without a server id is sent
        // without one.
        if (!"none".equals(getIdd())) params.add(new BasicNameValuePair("row_id", getIdd()));
        return params;
    }

    @Override
    public void updateStatus(@NotNull DbHandler data, @NotNull String id) {
        // Status and id are set before the save so the row written by addPDiagnostics already
        // carries "sent" and the server id.
        this.setStatus("sent");
        this.setIdd(id);
        data.addPDiagnostics(this);
    }

    @Override
    public boolean isUploaded() {
        // Putting the constant first keeps a null status from throwing; it simply reads as not
        // uploaded.
        return "sent".equals(this.status);
    }

    /**
     * Download keys differ from upload keys: the date arrives as pd_date and the result as
     * results, while toPair sends date and result. A missing required key makes the method return
     * null instead of a record.
     */
    public static PDiagnostics fromJson(JSONObject data, Context con) {
        try {
            String date = data.getString("pd_date");
            // required field, value itself is not used
            data.getString("code");
            String cname = data.getString("name");
            String result = data.getString("results");
            String cost = data.getString("cost");
            String vet = data.getString("vet");
            // Stays "none" when row_id is absent, which is the value toPair checks before sending
            // row_id.
            String id = "none";
            String inseminationId = null;
            // Both share one try, so a missing row_id also skips insemination_id, leaving it null.
            // Saving the record (DbHandler.addPDiagnostics) updates the local insemination's result.
            try {
                id = data.getString("row_id");
                inseminationId = data.getString("insemination_id");
            } catch (Exception ignore) {
                /* row id or insemination id missing */
                ignore.printStackTrace();
            }
            // Downloaded records are created already "sent", so isUploaded returns true for them.
            return new PDiagnostics(cname, inseminationId, date, result, "sent", id, cost, vet);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Columns map by position: 0 cowname, 1 insemination_id, 2 date, 3 result, 4 status, 5 idd, 6
     * cost, 7 vet, so the query must select them in this order.
     */
    public static PDiagnostics fromCursor (Cursor cursor){
        return new PDiagnostics(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7));
    }
}
