/*
 * Holds one calving record, or a date-only marker entry, and converts it between server JSON, a
 * local database cursor, upload form pairs and a new Cow for the calf. fromJson reads the server
 * record and replaces the cow id with the local cow's id when a cow with the given code exists.
 * toPair sends the fields with the farmer id and an MDate-formatted date. updateStatus stores the
 * server id and a "sent" status, then passes the object to DbHandler.addCalved, and isUploaded is
 * true only for that status.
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

public class Calved implements GenericPojo {
    private String calf_name;
    private String cow;
    private String weight;
    private String insemination_id;
    private String calf_code;
    private String color;
    private String sex;
    private String date;
    private String status,id,breed;

    /**
     * True only for entries made with the date-only constructor, whose other fields stay null.
     */
    private boolean dateView=false;

    public static String downloadTag="calved_data";
    public Calved(){}

    /**
     * The parameters put insemination_id before weight, the reverse of the field order, and
     * fromCursor relies on this parameter order.
     */
    public Calved(String calf_name, String cow, String insemination_id, String weight, String calf_code, String color, String sex, String date, String status, String id, String breed) {
        this.calf_name = calf_name;
        this.cow = cow;
        this.weight = weight;
        this.insemination_id = insemination_id;
        this.calf_code = calf_code;
        this.color = color;
        this.sex = sex;
        this.date = date;
        this.status = status;
        this.id = id;
        this.breed = breed;
    }

    /**
     * Builds an entry that carries just a date and the dateView flag.
     */
    public Calved(String date, boolean dateView) {
        this.date = date;
        this.dateView = dateView;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public String getInsemination_id() {
        return insemination_id;
    }

    public void setInsemination_id(String insemination_id) {
        this.insemination_id = insemination_id;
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

    public String getCalf_name() {
        return calf_name;
    }

    public void setCalf_name(String calf_name) {
        this.calf_name = calf_name;
    }

    public String getCow() {
        return cow;
    }

    public void setCow(String cow) {
        this.cow = cow;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getCalf_code() {
        return calf_code;
    }

    public void setCalf_code(String calf_code) {
        this.calf_code = calf_code;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Cow toCow(){
        // The Cow receives the calf's name, date, weight, breed, color, getCow value and calf
        // code, with the other slots filled by fixed literals such as "0", "CALF", "unsent" and
        // "Active", plus empty strings and one null.
        return new Cow(getCalf_name(),getDate(),getWeight(),getBreed(),"0",getColor(),"","CALF","",getCow(),getCalf_code(),"unsent",null,"","","","","Active","","");
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> pairs = new ArrayList<>(2);
        pairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        pairs.add(new BasicNameValuePair("calf_name", getCalf_name()));
        pairs.add(new BasicNameValuePair("cow_id", getCow()));
        pairs.add(new BasicNameValuePair("insemination_id", getInsemination_id()));
        pairs.add(new BasicNameValuePair("weight", getWeight()));
        pairs.add(new BasicNameValuePair("calf_code", getCalf_code()));
        pairs.add(new BasicNameValuePair("color", getColor()));
        pairs.add(new BasicNameValuePair("sex", getSex()));
        pairs.add(new BasicNameValuePair("breed", getBreed()));
        // Only the "none" marker suppresses row_id; a null id still adds the pair with a null
        // value.
        if(!"none".equals(getId()))
            pairs.add(new BasicNameValuePair("row_id", getId()));
        // The date is appended last, after passing through MDate's getMisc form.
        pairs.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
        return pairs;
    }

    @Override
    public void updateStatus(@NotNull DbHandler handler, @NotNull String fromServer) {
        // Id and status are set before addCalved so that the stored copy reflects the upload.
        this.setId(fromServer);
        this.setStatus("sent");
        handler.addCalved(this);
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    public static Calved fromJson(JSONObject object, Context context) {
        try {
            String date = object.getString("date");
            // Reads whose results are dropped (cowname, bullname, bullcode) still require those
            // keys. A missing one throws JSONException and the method returns null, as it does for
            // a missing row_id or insemination_id.
            object.getString("cowname");
            String code = object.getString("cowcode");
            String calf_name = object.getString("calf_name");
            object.getString("bullname");
            String sex=object.getString("sex");
            object.getString("bullcode");
            String weight=object.getString("weight");
            String breed=object.getString("breed");
            String calf_code=object.getString("calf_code");
            String color=object.getString("color");
            String row_id = object.getString("row_id");
            String insemination_id = object.getString("insemination_id");
            String cow_id = null;
            // cow_id is optional; if it is absent, the method only prints a stack trace and leaves
            // the value null.
            try {
                cow_id = object.getString("cow_id");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Prefer the local cow's id when the cow code is known
            Cow cow = C.getDb(context).getCowByCode(code);
            // Example: the JSON has cow_id "12", but a local cow with the same cowcode has id "7",
            // so the record stores "7". With no local match, the JSON value, or null, is kept.
            if(cow != null)
                cow_id = cow.getId();

            return new Calved(calf_name,cow_id,insemination_id,weight,calf_code,color,sex,date,"sent",row_id,breed);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Calved fromCursor(Cursor cursor) {
        // Columns 0 to 10 follow constructor order: calf_name, cow, insemination_id, weight,
        // calf_code, color, sex, date, status, id, breed.
        return new Calved(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),
                cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9),cursor.getString(10));
    }
}
