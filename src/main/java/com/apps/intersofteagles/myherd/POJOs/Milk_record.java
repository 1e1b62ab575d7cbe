/*
 * Holds one cow's milk yield for a date, split into AM, noon and PM amounts with their total, plus
 * the cow code, cow name, upload status and server row id. fromJson parses server data and
 * computes the total; fromCursor rebuilds a record from a local row. toPair needs the local
 * database: it resolves the code to a cow and sends that cow's id with the three amounts.
 * updateStatus then marks the record "sent" and stores it through DbHandler.addMilk_record.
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

public class Milk_record implements GenericPojo {
    private String date, code, status;
    /**
     * Total is only as right as its source: fromJson computes it with total, but the setters never
     * recompute it when one amount changes.
     */
    private double AM, Noon, PM, Total;
private boolean dateView=false;
    private String id;
private String name;

    public Milk_record() {
    }

    /**
     * Argument order (code, name, AM, noon, PM, total, date, status, id) matches the columns read
     * by fromCursor.
     */
    public Milk_record(String code,String name, double AM, double noon, double PM, double total, String date, String status, String id) {
        this.code = code;
        this.AM = AM;
        this.date = date;
        this.name=name;
        Noon = noon;
        this.PM = PM;
        Total = total;
        this.status = status;
        this.id = id;
    }
/**
 * Builds an object holding only a date and the dateView flag; amounts stay 0 and the strings stay
 * null.
 */
public Milk_record(String date, boolean dateView){
        this.date=date;
        this.dateView=dateView;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAM(double AM) {
        this.AM = AM;
    }

    public void setNoon(double noon) {
        Noon = noon;
    }

    public void setPM(double PM) {
        this.PM = PM;
    }

    public void setTotal(double total) {
        Total = total;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getTotal() {
        return Total;
    }

    public double getPM() {
        return PM;
    }

    public double getNoon() {
        return Noon;
    }

    public double getAM() {
        return AM;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity context) {
        // The code field may hold either a cow code or a cow id: the lookup tries by code first,
        // then uses the same value as an id.
        Cow cow=C.getDb(context).getCowByCode(getCode());

if (cow==null)
    cow=C.getDb(context).getCowById(getCode());

        List<NameValuePair> pairs=new ArrayList<NameValuePair>(2);
        pairs.add(new BasicNameValuePair(C.farmerID,MainActivity.USER_ID));
        pairs.add(new BasicNameValuePair("cow_id",cow.getId()));
        // The amounts are turned into text by string concatenation, so 2.5 becomes "2.5" and 3
        // becomes "3.0"; Total is not sent.
        pairs.add(new BasicNameValuePair("m1",getAM()+""));
        pairs.add(new BasicNameValuePair("m2",getNoon()+""));
        pairs.add(new BasicNameValuePair("m3",getPM()+""));
        pairs.add(new BasicNameValuePair("date",new MDate(getDate()).getMisc()));
       // Unlike the other records, this one also checks for a null id, so only a real server id is
       // sent as row_id.
       if (!"none".equals(getId()) && getId()!=null)
            pairs.add(new BasicNameValuePair("row_id",getId()));
        return pairs;
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String id) {
        // Status and id are set before addMilk_record so the stored row counts as uploaded.
        setStatus("sent");
        setId(id);
        dbHandler.addMilk_record(this);

    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    public static Milk_record fromJson(JSONObject object){
try{
    // date, m1, m2 and m3 are required; a missing one throws JSONException and the method returns
    // null.
    String code="",date=object.getString("date"),name=null,am=object.getString("m1"),noon=object.getString("m2"),pm=object.getString("m3"),id="none";
    try{
        // The cow code is read from "code", then from "cowcode"; if both are missing it stays an
        // empty string.
        code=object.getString("code");
    }catch (Exception e){
        try{
            code=object.getString("cowcode");
        }catch (Exception ee){

        }
    }
    try{
        // The cow name comes from "cow" or "cowname" and is upper-cased; if neither key exists,
        // name stays null.
        name=object.getString("cow").toUpperCase();
    }catch (Exception e){
        try{
            name=object.getString("cowname").toUpperCase();
        }catch (Exception ee){

        }
    }
    try{
        id=object.getString("row_id");
    }catch (Exception ignored){

    }

        // The amounts are parsed twice, once per field and once inside total: m1 "1.5", m2 "2", m3
        // "0.5" give AM 1.5, Noon 2.0, PM 0.5 and Total 4.0.
        return new Milk_record(code,name,Double.parseDouble(am),Double.parseDouble(noon),Double.parseDouble(pm),total(am,noon,pm),date,"sent",id);
}catch (JSONException jsonException){
    return null;
}catch (NumberFormatException numberFormatException){
    return null;
}
    }

    /**
     * Sums the three text amounts; any value that is not numeric throws NumberFormatException to
     * the caller.
     */
    public static double total(String am,String noon,String pm){
        return Double.parseDouble(am)+Double.parseDouble(noon)+Double.parseDouble(pm);
    }

    /**
     * Columns: 0 code, 1 name, 2 AM, 3 noon, 4 PM, 5 total, 6 date, 7 status, 8 id.
     */
    public static Milk_record fromCursor(Cursor cursor){
        return new Milk_record(cursor.getString(0), cursor.getString(1),
                cursor.getDouble(2), cursor.getDouble(3),
                cursor.getDouble(4), cursor.getDouble(5),
                cursor.getString(6), cursor.getString(7),
                cursor.getString(8));
    }
}
