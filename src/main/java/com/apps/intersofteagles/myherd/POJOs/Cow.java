/*
 * Holds one cow record as strings and converts it between three forms: a server JSON object
 * (fromJson), a local database row read by column position (fromCursor), and the form fields
 * posted back to the server (toPair). Records built from JSON are marked "sent" and "Active".
 * After an upload, updateStatus stamps "sent" and the server row id, then writes the record back
 * through DbHandler.addCow. isUploaded reads that same status. An id of "none" means no server row
 * id is known, so toPair leaves "row_id" out.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;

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

// Entity for cows
public class Cow implements GenericPojo {
    /**
     * Every field is a String, including birth weight, lactations and milk target, so values pass
     * through as received with no numeric check here.
     */
    private String id, category,cowcode,sire,dam,name,group,dob,bw,color,lactations,ksb,source,grand_sire;
    private String grand_dam,active_status,breed,target,grade;

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getGrand_dam() {
        return grand_dam;
    }

    public void setGrand_dam(String grand_dam) {
        this.grand_dam = grand_dam;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGrand_sire() {
        return grand_sire;
    }

    public void setGrand_sire(String grand_sire) {
        this.grand_sire = grand_sire;
    }

    public String getKsb() {
        return ksb;
    }

    public void setKsb(String ksb) {
        this.ksb = ksb;
    }

    public String getActive_status() {
        return active_status;
    }

    public void setActive_status(String active_status) {
        this.active_status = active_status;
    }

    public String getId() {
        return id;
    }

    public Cow() {
    }

    // Constructor with args
    public Cow(String name, String dob, String bw, String breed, String lactations,
               String color, String group, String category, String sire, String dam,
               String cowcode, String status, String id, String source, String grand_sire,
               String grand_dam, String ksb, String active_status,String target,String grade) {
        // The parameter order differs from the field order and is the order fromCursor passes
        // columns 0 to 19: name, dob, bw, breed, lactations, color, group, category, sire, dam,
        // cowcode, status, id, source, grand_sire, grand_dam, ksb, active_status, target, grade.
        this.breed = breed;
        this.target = target;
        this.bw = bw;
        this.dob = dob;
        this.name = name;
        this.color = color;
        this.group = group;
        this.category = category;
        this.sire = sire;
        this.id = id;
        this.status = status;
        this.dam = dam;
        this.lactations = lactations;
        this.cowcode = cowcode;
        this.source = source;
        this.grand_sire = grand_sire;
        this.ksb = ksb;
        this.active_status =active_status;
        this.grand_dam = grand_dam;
        this.grade = grade;
    }

    public void setId(String id) {
        this.id = id;
    }

    // status field is transient
    private transient String status;

    /**
     * Because status is transient, Java serialization and Gson's default settings skip it; it is
     * filled only through the constructor, fromCursor column 11 or setStatus.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCowcode() {
        return cowcode;
    }

    public void setCowcode(String cowcode) {
        this.cowcode = cowcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getBw() {
        return bw;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public String getLactations() {
        return lactations;
    }

    public void setLactations(String lactations) {
        this.lactations = lactations;
    }

    public String getDam() {
        return dam;
    }

    public void setDam(String dam) {
        this.dam = dam;
    }

    public String getSire() {
        return sire;
    }

    public void setSire(String sire) {
        this.sire = sire;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setBw(String bw) {
        this.bw = bw;
    }

    @Override
    public String toString() {
        // Shows the name, then the category in brackets: a cow named Daisy in category Heifer
        // reads "Daisy [Heifer]", and a null field prints as "null".
        return this.name + " [" + this.category + "]";
    }

    // Tag of the table that is downloaded from the server
    public static String downloadTag = "cows";

    // Build the object from json
    public static Cow fromJson(JSONObject jsonObjects) {
        // Every key except row_id is required. A missing key throws JSONException and the whole
        // cow comes back as null, so callers must handle a null result.
        try {

            String dob = jsonObjects.getString("dob");
            String cowname = jsonObjects.getString("cowname");
            String breed = jsonObjects.getString("breed");
            String group = jsonObjects.getString("group");
            String dam = jsonObjects.getString("dam");
            // Birth weight is read as a number and turned back into text, so 350 in the JSON
            // becomes "350.0". A value that is not numeric throws, and the cow becomes null.
            String bweight = String.valueOf(jsonObjects.getDouble("bweight"));
            String sire = jsonObjects.getString("sire");
            String lactations = jsonObjects.getString("lactations");
            String color = jsonObjects.getString("color");
            String category = jsonObjects.getString("category");
            String cowcode = jsonObjects.getString("cowcode");
            String source = jsonObjects.getString("source");
            String grand_sire = jsonObjects.getString("grand_sire");
            String grand_dam = jsonObjects.getString("grand_dam");
            String ksb = jsonObjects.getString("ksb_no");
            String target = jsonObjects.getString("milk_target");
            String grade = jsonObjects.getString("grade");
            // row_id is optional: when it is absent or unreadable it stays "none", which toPair
            // treats as having no server row.
            String row_id = "none";
            try{
                row_id =jsonObjects.getString("row_id");
            }catch (Exception e){}
            // Server records are stored as already uploaded ("sent") and "Active". The arguments
            // must follow the constructor order, where status comes just before id.
            return new Cow(cowname, dob, bweight, breed, lactations, color, group, category, sire, dam, cowcode,
                    "sent",row_id,source,grand_sire,grand_dam,ksb,"Active",target,grade);
        } catch (JSONException e) {

            return null;
        }
    }

    // Represent the object from a cursor
    public static Cow fromCursor(Cursor cursor) {
        // Columns are read by index 0 to 19 in constructor parameter order, so the query behind
        // this cursor must select its columns in exactly that order, and the cursor must already
        // sit on a row.
        return new Cow(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getString(15),
                cursor.getString(16),
                cursor.getString(17),
                cursor.getString(18),
                cursor.getString(19));
    }

    @NonNull
    @Override
    public List<NameValuePair>toPair(Activity activity){
        // The capacity of 2 is only a sizing hint; the list grows to 17 pairs, or 18 when row_id
        // is added.
        List<NameValuePair> details = new ArrayList<>(2);

        // The farmer id is read from the static MainActivity.USER_ID at call time, under the key
        // named by C.farmerID.
        details.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        details.add(new BasicNameValuePair("code", this.getCowcode()));
        details.add(new BasicNameValuePair("name", this.getName()));
        details.add(new BasicNameValuePair("breed", this.getBreed()));
        details.add(new BasicNameValuePair("sire", this.getSire()));
        details.add(new BasicNameValuePair("dam", this.getDam()));
        details.add(new BasicNameValuePair("lactations", this.getLactations()));
        details.add(new BasicNameValuePair("birth_weight", this.getBw()));
        details.add(new BasicNameValuePair("color", this.getColor()));
        details.add(new BasicNameValuePair("category", this.getCategory()));
        details.add(new BasicNameValuePair("group", this.getGroup()));
        details.add(new BasicNameValuePair("ksb_no", this.getKsb()));
        details.add(new BasicNameValuePair("source", this.getSource()));
        details.add(new BasicNameValuePair("grand_sire", this.getGrand_sire()));
        details.add(new BasicNameValuePair("grand_dam", this.getGrand_dam()));
        // dob goes out as stored text, not through MDate as in the other records. grade,
        // active_status and status are never sent.
        details.add(new BasicNameValuePair("dob", this.getDob()));
        details.add(new BasicNameValuePair("milk_target", this.getTarget()));

        // An id of "none" means no server row is known, so row_id is left out. Any other value is
        // sent, including null.
        if(!"none".equals(this.getId())) {
            details.add(new BasicNameValuePair("row_id", this.getId()));
        }
        return details;
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String rowId) {
        // Sets status to "sent" so isUploaded turns true, and stores rowId as id so later toPair
        // calls send it. It then saves through DbHandler.addCow, which receives the already
        // updated object.
        this.setStatus("sent");
        this.setId(rowId);
        dbHandler.addCow(this);
    }

    @Override
    public boolean isUploaded() {
        // Only the exact string "sent" counts; null or any other status reads as not uploaded.
        return "sent".equals(this.status);
    }
}
