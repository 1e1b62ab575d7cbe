/*
 * Holds one feeding entry (calf id, date, quantity and item id) and converts it between server
 * JSON, a local database cursor and upload form pairs. fromJson and fromCursor build instances.
 * toPair turns one into the fields sent along with the farmer id. updateStatus stores the server's
 * row id and a "sent" status, then hands the object back to the DbHandler. The status "sent" is
 * what isUploaded checks, and an idd of "none" or null keeps toPair from sending a row_id.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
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

public class CFeeding implements GenericPojo {
    private String name;
    private String calf_id;
    private String date;
    private String quantity;
    private String status , idd,item_id;
    public static String downloadTag="feeding_data";

    public CFeeding(){

    }

    public CFeeding(String name, String calf_id, String date, String quantity, String status, String idd,String item_id) {
        this.name = name;
        this.calf_id = calf_id;
        this.date = date;
        this.quantity = quantity;
        this.status = status;
        this.idd = idd;
        this.item_id=item_id;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCalf_id() {
        return calf_id;
    }

    public void setCalf_id(String calf_id) {
        this.calf_id = calf_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(@NonNull Activity activity) {
        List<NameValuePair> pairs = new ArrayList<>(2);
        pairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        pairs.add(new BasicNameValuePair("calf_id", getCalf_id()));
        // The stored date goes through MDate, and the server receives its getMisc form rather than
        // the raw field.
        pairs.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
        pairs.add(new BasicNameValuePair("quantity", getQuantity()));
        pairs.add(new BasicNameValuePair("item_id", getItem_id()));
        // row_id is sent only when idd is set and is not the "none" marker, so a record with no
        // server row id is uploaded without one.
        if(!"none".equals(getIdd()) && getIdd() != null) {
            pairs.add(new BasicNameValuePair("row_id", getIdd()));
        }
        return pairs;
    }

    @Override
    public void updateStatus(@NotNull DbHandler handler, @NotNull String fromServer) {
        // Status and id are set before handler.addCFeeding, so the object handed to the database
        // already carries "sent" and the server's id.
        setStatus("sent");
        setIdd(fromServer);
        handler.addCFeeding(this);
    }

    @Override
    public boolean isUploaded() {
        // Comparing from the literal side means a null status counts as not uploaded instead of
        // throwing.
        return "sent".equals(status);
    }

    public static CFeeding fromJson(JSONObject obj) {
        try {
            // The value is discarded; the call only makes a missing "cowcode" key throw
            // JSONException, so the method then returns null.
            obj.getString("cowcode");
            String calf_name = obj.getString("cowname");
            String qty=obj.getString("quantity");
            String date=obj.getString("date");
            String calf_id=obj.getString("cow_id");
            String row_id = null;
            // row_id and item_id are optional: any failure while reading either one leaves it
            // null, and toPair treats a null idd as having no row id.
            try {
                row_id = obj.getString("row_id");
            } catch (Exception ignored){

            }
            String itemId = null;
            try {
                itemId = obj.getString("item_id");
            } catch (Exception ignored){

            }

            // Server data is marked "sent"; "cowname" becomes name and "cow_id" becomes calf_id.
            return new CFeeding(calf_name,calf_id,date,qty,"sent",row_id,itemId);
        } catch (JSONException e) {
            return null;
        }
    }

    public static CFeeding fromCursor(Cursor cursor){
        // Columns 0 to 6 must come in constructor order: name, calf_id, date, quantity, status,
        // idd, item_id.
        return new CFeeding(cursor.getString(0),cursor.getString(1),cursor.getString(2),
                cursor.getString(3),cursor.getString(4),cursor.getString(5),
                cursor.getString(6));
    }
}
