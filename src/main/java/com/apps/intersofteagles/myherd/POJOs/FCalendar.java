/*
 * Holds one calendar entry (date, event, description, upload status and server row id) and
 * converts it between a server JSON object, a local database cursor row, and name/value pairs for
 * upload. Entries read from JSON start as "sent". After an upload succeeds, updateStatus stamps
 * the server id and stores the entry again through DbHandler.addCalendar, so isUploaded then
 * returns true. The id "none" marks an entry with no server row.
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

public class FCalendar implements GenericPojo {
    public static String downloadTag="calendar_data";
    /**
     * status matters only through isUploaded, which treats "sent" as uploaded; id is either a
     * server row id or the text "none".
     */
    private String date,status,event,desc,id;

public FCalendar(){}
    public  FCalendar(String date,String event,String desc,String status,String id){
        this.date=date;
        this.status=status;
        this.event=event;
        this.desc=desc;
        this.id=id;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(@NonNull Activity context) {
        // Sends the farmer id from MainActivity.USER_ID with each entry; the stored date is
        // converted through MDate.getMisc before it is sent.
        List<NameValuePair> pairs=new ArrayList<NameValuePair>(2);
        pairs.add(new BasicNameValuePair(C.farmerID,MainActivity.USER_ID));
        pairs.add(new BasicNameValuePair("desc",getDesc()));
        pairs.add(new BasicNameValuePair("event",getEvent()));
        pairs.add(new BasicNameValuePair("date",new MDate(getDate()).getMisc()));

        // An id of "none" leaves row_id out; any other id, null included, is sent as row_id.
        if (!"none".equals(getId()))
            pairs.add(new BasicNameValuePair("row_id", getId()));
        return pairs;
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String id) {
        // Both fields are set before addCalendar so the stored copy carries the server id and the
        // "sent" status.
        setStatus("sent");
        setId(id);
        dbHandler.addCalendar(this);
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * date, event and desc are required: a missing key throws JSONException and the method returns
     * null; row_id is optional and falls back to "none".
     */
    public static FCalendar fromJson(JSONObject object){
        try{
            String date=object.getString("date"),
            event=object.getString("event"),
            desc=object.getString("desc");
            String id="none";
            try {
                id=object.getString("row_id");
            }catch (Exception ignored){

            }
            return new FCalendar(date,event,desc,"sent",id);
        }catch (JSONException jsonException){
            return null;
        }

    }
    /**
     * Column order must match the constructor: 0 date, 1 event, 2 desc, 3 status, 4 id.
     */
    public static FCalendar fromCursor(Cursor cursor){
return new FCalendar(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4));
    }
}
