/*
 * Carries one insemination record, with its follow-up dates and counters, between a local database
 * row, downloaded JSON and the upload form. fromJson and fromCursor fill all 23 fields, but toPair
 * sends only the service details and leaves the follow-up fields out. updateStatus marks an
 * uploaded record "sent", stores its server id and passes it to DbHandler.addBreeding. toString
 * gives a short label made of the cow name and the service date.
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
 * An insemination (AI service) of a cow. name is the cow's name, code its cow code and cow_id its
 * server id; id is the record's server id, "none" until uploaded.
 */
public class Breeding implements GenericPojo {
    /**
     * date is the service date, and hc1 and hc2 hold the two heat checks. Counts such as
     * open_days, times_served and level are kept as text, so arithmetic on them needs parsing
     * first.
     */
    private String name, code, cow_id, date, cost, bull_name, bull_code, semen_id, vet, hc1, hc2, pd_date,
            date_due, steaming_date, drying_date, status, level, open_days, times_served, inbred_status,
            pd_result, calving_status, id;

    public static String downloadTag = "breedingdata";

    public Breeding() {
    }

    public Breeding(String name, String code, String cow_id, String date, String cost, String bull_name,
                    String bull_code, String semen_id, String vet, String hc1, String hc2, String pd_date,
                    String date_due, String steaming_date, String drying_date, String status, String level,
                    String open_days, String times_served, String inbred_status, String pd_result,
                    String calving_status, String id) {
        this.name = name;
        this.code = code;
        this.cow_id = cow_id;
        this.date = date;
        this.cost = cost;
        this.bull_name = bull_name;
        this.bull_code = bull_code;
        this.semen_id = semen_id;
        this.vet = vet;
        this.hc1 = hc1;
        this.hc2 = hc2;
        this.pd_date = pd_date;
        this.date_due = date_due;
        this.steaming_date = steaming_date;
        this.drying_date = drying_date;
        this.status = status;
        this.level = level;
        this.open_days = open_days;
        this.times_served = times_served;
        this.inbred_status = inbred_status;
        this.pd_result = pd_result;
        this.calving_status = calving_status;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCow_id() {
        return cow_id;
    }

    public void setCow_id(String cow_id) {
        this.cow_id = cow_id;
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

    public String getSemen_id() {
        return semen_id;
    }

    public void setSemen_id(String semen_id) {
        this.semen_id = semen_id;
    }

    public String getVet() {
        return vet;
    }

    public void setVet(String vet) {
        this.vet = vet;
    }

    public String getHc1() {
        return hc1;
    }

    public void setHc1(String hc1) {
        this.hc1 = hc1;
    }

    public String getHc2() {
        return hc2;
    }

    public void setHc2(String hc2) {
        this.hc2 = hc2;
    }

    public String getPd_date() {
        return pd_date;
    }

    public void setPd_date(String pd_date) {
        this.pd_date = pd_date;
    }

    public String getDate_due() {
        return date_due;
    }

    public void setDate_due(String date_due) {
        this.date_due = date_due;
    }

    public String getSteaming_date() {
        return steaming_date;
    }

    public void setSteaming_date(String steaming_date) {
        this.steaming_date = steaming_date;
    }

    public String getDrying_date() {
        return drying_date;
    }

    public void setDrying_date(String drying_date) {
        this.drying_date = drying_date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getOpen_days() {
        return open_days;
    }

    public void setOpen_days(String open_days) {
        this.open_days = open_days;
    }

    public String getTimes_served() {
        return times_served;
    }

    public void setTimes_served(String times_served) {
        this.times_served = times_served;
    }

    public String getInbred_status() {
        return inbred_status;
    }

    public void setInbred_status(String inbred_status) {
        this.inbred_status = inbred_status;
    }

    public String getPd_result() {
        return pd_result;
    }

    public void setPd_result(String pd_result) {
        this.pd_result = pd_result;
    }

    public String getCalving_status() {
        return calving_status;
    }

    public void setCalving_status(String calving_status) {
        this.calving_status = calving_status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gives the cow name followed by the service date in display form, e.g. for any view that
     * renders the object through toString.
     */
    @Override
    public String toString() {
        return name + " (" + DbHandler.displayDate(date) + ")";
    }

    /**
     * Fields are set before addBreeding, so the stored copy already carries "sent" and the server
     * id.
     */
    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        setStatus("sent");
        setId(rowId);
        db.addBreeding(this);
    }

    /**
     * Null-safe: a null status counts as not uploaded.
     */
    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * Sends a new-service request. option is fixed to "newAI" whatever the record holds, and the
     * cow goes by its server cow_id, not its name or code. date goes up under the key heat_date,
     * converted by onlineDate. row_id is added only when id holds a server id, so an already
     * uploaded record is sent with it.
     */
    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("cow_id", cow_id));
        params.add(new BasicNameValuePair("option", "newAI"));
        params.add(new BasicNameValuePair("semen_id", semen_id));
        params.add(new BasicNameValuePair("bullcode", bull_code));
        params.add(new BasicNameValuePair("bullname", bull_name));
        params.add(new BasicNameValuePair("vet", vet));
        params.add(new BasicNameValuePair("cost", cost));
        params.add(new BasicNameValuePair("heat_date", DbHandler.onlineDate(date)));
        if (!"none".equals(id))
            params.add(new BasicNameValuePair("row_id", id));
        return params;
    }

    public static Breeding fromJson(JSONObject c) {
        try {
            // row_id may be absent and then becomes "none". Every getString key below is required,
            // and one missing key makes the method return null.
            String rowId = c.optString("row_id", "none");
            // level is read as a number and stored as text. An absent key gives "", 3 or the
            // string "3" gives "3", 2.7 gives "2", and a value optInt cannot convert gives "0".
            String level = c.has("level") ? String.valueOf(c.optInt("level")) : "";
            // Server keys differ from field names: cowname, cowcode, service_date, bullname,
            // bullcode and heat_check1/2 fill name, code, date, bull_name, bull_code and hc1/hc2.
            // status is set to "sent" because the record came from the server.
            return new Breeding(c.getString("cowname"), c.getString("cowcode"), c.getString("cow_id"),
                    c.getString("service_date"), c.getString("cost"), c.getString("bullname"),
                    c.getString("bullcode"), c.getString("semen_id"), c.getString("vet"),
                    c.getString("heat_check1"), c.getString("heat_check2"), c.getString("pd_date"),
                    c.getString("date_due"), c.getString("steaming_date"), c.getString("drying_date"),
                    "sent", level, c.getString("open_days"), c.getString("times_served"),
                    c.getString("inbred_status"), c.getString("pd_result"), c.getString("calving_status"),
                    rowId);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Copies columns 0 to 22 into v in order and then passes them by position. The query must
     * therefore list the 23 columns in constructor order, name first and id last.
     */
    public static Breeding fromCursor(Cursor c) {
        String[] v = new String[23];
        for (int i = 0; i < v.length; i++) {
            v[i] = c.getString(i);
        }
        return new Breeding(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
                v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22]);
    }
}
