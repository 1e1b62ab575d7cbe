/*
 * Holds one feeding or supply program record (item, group, cow count, quantity per head, total
 * quantity, cost, start date) with its upload status and server row id. fromJson builds records
 * already marked "sent" from server data, and fromCursor rebuilds them from a local table row.
 * toPair turns a record into upload fields. updateStatus then marks it "sent", stores the server
 * id and saves it through DbHandler.addProgram. The id "none" means the record has no server row
 * yet.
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

public class FProgram implements GenericPojo {
    /**
     * Every value, numeric ones included, is kept as text and passed through unchanged to the
     * upload and the database.
     */
    private String item_id,group, id,status,no_of_cows,quantity_per_head,total_quantity,cost,started;
public FProgram(){}
    /**
     * Leaves no_of_cows, quantity_per_head, cost and started null, so toPair would send null
     * values for those fields.
     */
    public  FProgram(String item_id,String group,String total_quantity,String status,String id){
        this.item_id=item_id;
        this.status=status;
        this.group=group;
        this.total_quantity=total_quantity;
        this.id=id;
    }
    /**
     * Parameter order (item_id, group, total_quantity, status, id, then the rest) differs from
     * field order and is the order fromCursor and fromJson rely on.
     */
    public FProgram(String item_id,String group, String total_quantity,String status, String id,String no_of_cows,String quantity_per_head,String cost,String started){
        this.item_id=item_id;
        this.group=group;
        this.total_quantity=total_quantity;
        this.status=status;
        this.id=id;
        this.no_of_cows=no_of_cows;
        this.quantity_per_head=quantity_per_head;
        this.cost=cost;
        this.started=started;
    }

    public String getNo_of_cows() {
        return no_of_cows;
    }

    public void setNo_of_cows(String no_of_cows) {
        this.no_of_cows = no_of_cows;
    }

    public String getQuantity_per_head() {
        return quantity_per_head;
    }

    public void setQuantity_per_head(String quantity_per_head) {
        this.quantity_per_head = quantity_per_head;
    }

    public String getTotal_quantity() {
        return total_quantity;
    }

    public void setTotal_quantity(String total_quantity) {
        this.total_quantity = total_quantity;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getStarted() {
        return started;
    }

    public void setStarted(String started) {
        this.started = started;
    }

    public String getItem_id() {
        return item_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Leaves out no_of_cows, quantity_per_head, total_quantity and cost.
        return "FProgram{" +
                "item_id='" + item_id + '\'' +
                ", group='" + group + '\'' +
                ", id='" + id + '\'' +
                ", status='" + status + '\'' +
                ", started='" + started + '\'' +
                '}';
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity context) {
        // The farmer id comes from MainActivity.USER_ID, and the date sent is the started value
        // converted through MDate.getMisc.
        List<NameValuePair> pairs=new ArrayList<NameValuePair>(2);
        pairs.add(new BasicNameValuePair(C.farmerID,MainActivity.USER_ID));
        pairs.add(new BasicNameValuePair("item_id",getItem_id()));
        pairs.add(new BasicNameValuePair("group",getGroup()));
        pairs.add(new BasicNameValuePair("date",new MDate(getStarted()).getMisc()));
        pairs.add(new BasicNameValuePair("no_of_cows",getNo_of_cows()));
        pairs.add(new BasicNameValuePair("quantity_per_head",getQuantity_per_head()));
        pairs.add(new BasicNameValuePair("total_quantity",getTotal_quantity()));
        pairs.add(new BasicNameValuePair("cost",getCost()));

        // Only a real server id is sent as row_id; "none" leaves the field out.
        if (!"none".equals(getId()))
            pairs.add(new BasicNameValuePair( "row_id",getId()));
        return pairs;
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler,  @NotNull String id) {

        // The record is marked "sent" and given the server id before addProgram stores it, so the
        // saved row is seen as uploaded.
        setStatus("sent");
        setId(id);
        dbHandler.addProgram(this);
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * All seven data keys are required, and any missing one makes the method return null; the
     * server's "date" is stored in started.
     */
    public static FProgram fromJson(JSONObject object){
        try{
        String  date=object.getString("date"),
        animals=object.getString("no_of_cows"),
        quantityPer=object.getString("quantity_per_head"),
        total=object.getString("total_quantity"),
        cost=object.getString("cost"),
        itemId=object.getString("item_id"),
        group=object.getString("group"),
        id="none";
        // row_id is optional; without it the id stays "none".
        try{
            id=object.getString("row_id");
        }catch (Exception ignored){

        }

       // Arguments follow the long constructor's order, so total goes third and date goes last as
       // started.
       return new FProgram(itemId,group,total,"sent",id,animals,quantityPer,cost,date);

        }catch (JSONException jsonException){
            return null;
        }
    }

    /**
     * Column order: 0 item_id, 1 group, 2 total_quantity, 3 status, 4 id, 5 no_of_cows, 6
     * quantity_per_head, 7 cost, 8 started.
     */
    public static FProgram fromCursor(Cursor cursor){
        return new FProgram(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8));
    }
}
