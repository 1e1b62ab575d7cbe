/*
 * Holds one cow treatment record and converts it between three forms: a server JSON object read by
 * fromJson, a local database row read by fromCursor, and the name/value pairs that toPair builds
 * for upload. Records parsed from the server are marked "sent" at once, while records read from
 * the database keep whatever status the row holds. After an upload, updateStatus marks the record
 * "sent", stores the id the server gave it and writes it back through DbHandler. An id of "none"
 * means no server row is known, and toPair then leaves out the row_id pair.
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

/**
 * Implements GenericPojo through toPair, updateStatus and isUploaded, the same three overrides as
 * the other record classes here.
 */
public class Treatment implements GenericPojo {
    /**
     * Cow name: fromJson fills it from the "cow" key, and toPair looks it up to get a cow id.
     */
    private String name;
    private String vet;
    /**
     * The three costs are kept and sent separately, and nothing here derives cost from the other
     * two. fromJson defaults only vet_cost and drug_cost to 0.
     */
    private double cost, vet_cost, drug_cost;
    private String treatment;
    private String diagnosis;
    private String date;
    /**
     * isUploaded checks for the exact string "sent", so null or any other value counts as not
     * uploaded.
     */
    private String status;
    /**
     * Server row id, or "none" when none is known; fromJson defaults it to "none" when row_id is
     * missing.
     */
    private String id;
    private String disease_id;
    /**
     * fromCursor always leaves this null because the row carries only disease_id.
     */
    private String disease;
    /**
     * True only when set through the two-argument constructor or setDateView.
     */
    private boolean dateView = false;

    public Treatment() {
    }

    public Treatment(String name, String vet, double cost, String treatment, String diagnosis, String date, String status, String id, String disease, String disease_id, double drug_cost, double vet_cost) {
        this.name = name;
        this.vet = vet;
        this.cost = cost;
        this.treatment = treatment;
        this.diagnosis = diagnosis;
        this.date = date;
        this.status = status;
        this.id = id;
        this.disease_id = disease_id;
        this.disease = disease;
        this.drug_cost = drug_cost;
        this.vet_cost = vet_cost;
    }

    /**
     * Builds an entry carrying only a date string and the dateView flag; every other field stays
     * null or 0.
     */
    public Treatment(String dateStr, boolean dateView){
       this.date = dateStr;
       this.dateView = dateView;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public double getDrug_cost() {
        return drug_cost;
    }

    public void setDrug_cost(double drug_cost) {
        this.drug_cost = drug_cost;
    }

    public double getVet_cost() {
        return vet_cost;
    }

    public void setVet_cost(double vet_cost) {
        this.vet_cost = vet_cost;
    }

    public String getDisease() {
        return disease;
    }

    public void setDisease(String disease) {
        this.disease = disease;
    }

    public String getDisease_id() {
        return disease_id;
    }

    public void setDisease_id(String disease_id) {
        this.disease_id = disease_id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVet() {
        return vet;
    }

    public void setVet(String vet) {
        this.vet = vet;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getTreatment() {
        return treatment;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // For example, diagnosis "fever" and treatment "X" give "<date>: DIAGNOSIS: fever,
        // TREATMENT: X". Null fields print as "null".
        return date + ": DIAGNOSIS: " + diagnosis + ",  TREATMENT: " + treatment;
    }

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String newID) {
        // Status and id are set before the database call so that the stored record carries "sent"
        // and the server id.
        setStatus("sent");
        setId(newID);
        db.addTreatment(this);
    }

    @Override
    @NotNull
    public List<NameValuePair> toPair(Activity activity) {
        // The cow is looked up by name on each call, so the name must match a cow already in the
        // local database.
        final String cowID = C.getDb(activity).getCowByName(getName()).getId();

        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair(C.farmerID,
                MainActivity.USER_ID));
        params.add(new BasicNameValuePair("cow_id", cowID));
        params.add(new BasicNameValuePair("diagnosis", getDiagnosis()));
        params.add(new BasicNameValuePair("treatment", getTreatment()));
        params.add(new BasicNameValuePair("vet", getVet()));
        // The doubles are turned into text by string concatenation, so 1500.0 is sent as "1500.0".
        params.add(new BasicNameValuePair("cost", "" + getCost()));
        params.add(new BasicNameValuePair("drug_cost", "" + getDrug_cost()));
        params.add(new BasicNameValuePair("vet_cost", "" + getVet_cost()));
        params.add(new BasicNameValuePair("disease_id", getDisease_id()));
        // The date is passed through MDate and sent in its getMisc form, not as stored.
        params.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
        // While the id is "none" there is no server row yet, so row_id is omitted; any other id is
        // sent.
        if (!"none".equals(getId()))
            params.add(new BasicNameValuePair("row_id", getId()));
        return params;
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    public static Treatment fromJson(JSONObject treatmentObject) {
        // If any required key (vet, cow, cost, treatment, diagnosis or date) is missing, a
        // JSONException is thrown and the method returns null.
        try {
            String vet = treatmentObject
                    .getString("vet");
            String cow = treatmentObject
                    .getString("cow");
            double cost = treatmentObject
                    .getDouble("cost");
            // isNull is true both for a missing key and for a JSON null, so either case gives 0
            // instead of an exception.
            double drug_cost = treatmentObject.isNull("drug_cost") ? 0d : treatmentObject.getDouble("drug_cost");
            double vet_cost = treatmentObject.isNull("vet_cost") ? 0d : treatmentObject.getDouble("vet_cost");
            String treatment = treatmentObject
                    .getString("treatment");
            String diagnosis = treatmentObject
                    .getString("diagnosis");
            String date = treatmentObject
                    .getString("date");
            String disease = null;
            try{
                // A missing or null disease gives null; any other read failure is swallowed and
                // also leaves null.
                disease = treatmentObject.isNull("disease")?null:treatmentObject.getString("disease");
            }catch (Exception ignored){

            }
            String diseaseId = null;
            try{
                // A missing disease_id throws, the exception is swallowed, and the value stays
                // null.
                diseaseId = treatmentObject.getString("disease_id");
            }catch (Exception ignored){

            }
            String rowId = "none";
            try {
                rowId = treatmentObject.getString("row_id");
            } catch (Exception e) {
            }
            // Status is fixed to "sent" because the record came from the server, and the cow name
            // goes into name.
            return new Treatment(cow, vet, cost, treatment, diagnosis, date, "sent", rowId, disease, diseaseId, drug_cost, vet_cost);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Treatment fromCursor(Cursor cursor){
        // The columns must be, in order: name, vet, cost, treatment, diagnosis, date, status, id,
        // disease_id, drug_cost, vet_cost. disease is passed as null.
        return new Treatment(cursor.getString(0),
                cursor.getString(1),
                cursor.getDouble(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                null,
                cursor.getString(8),
                cursor.getDouble(9),
                cursor.getDouble(10)
        );
    }
}
