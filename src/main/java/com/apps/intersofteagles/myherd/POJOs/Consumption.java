/*
 * Holds one consumption entry: the item used, a date, the herd group, cow count, quantity per
 * head, total quantity and cost, plus upload status and server row id. A two-argument constructor
 * makes date-only marker entries. fromJson and fromCursor build entries, and toPair produces the
 * upload fields together with the farmer id. updateStatus stores the server id and a "sent" status
 * before calling DbHandler.addConsumption. The name field holds the item id: fromJson fills it
 * from "item_id", and toPair sends it as "item_id".
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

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

public class Consumption implements GenericPojo{
    private String name, date, total_quantity,group;
    private String status,id , no_of_cows,quantity_per_head,cost;

    private boolean dateView = false;

    public Consumption(){

    }

    /**
     * Leaves no_of_cows, quantity_per_head and cost null, and toPair then sends them as pairs with
     * null values.
     */
    public Consumption(String name, String date, String total_quantity,String group, String status, String id) {
        this.name = name;
        this.date = date;
        this.total_quantity = total_quantity;
        this.group=group;
        this.status = status;
        this.id = id;
    }

    public Consumption(String name, String date, String total_quantity,String group, String status, String id,String noofCows,String qpd,String cost){
        this.name = name;
        this.date = date;
        this.total_quantity = total_quantity;
        this.group=group;
        this.status = status;
        this.id = id;
        this.no_of_cows=noofCows;
        this.quantity_per_head=qpd;
        this.cost=cost;
    }

    /**
     * Builds a marker entry with only a date and the dateView flag; every other field stays null.
     */
    public Consumption(String date, boolean dateView) {
        this.date = date;
        this.dateView = dateView;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public String getTotal_quantity() {
        return total_quantity;
    }

    public void setTotal_quantity(String total_quantity) {
        this.total_quantity = total_quantity;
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
    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getGroup(){ return group; }

    public void setGroup(String group){ this.group=group; }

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public void updateStatus(@NotNull DbHandler handler, @NotNull String fromServer) {
        // Id and status change before addConsumption so that the handler receives the uploaded
        // state.
        setStatus("sent");
        setId(fromServer);
        handler.addConsumption(this,true);
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> pairs = new ArrayList<>(2);
        pairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        pairs.add(new BasicNameValuePair("item_id",getName()));
        pairs.add(new BasicNameValuePair("group",getGroup()));
        // The date goes through MDate and is sent in its getMisc form.
        pairs.add(new BasicNameValuePair("date", new MDate(getDate()).getMisc()));
        pairs.add(new BasicNameValuePair("no_of_cows",getNo_of_cows()));
        pairs.add(new BasicNameValuePair("quantity_per_head",getQuantity_per_head()));
        pairs.add(new BasicNameValuePair("total_quantity",getTotal_quantity()));
        pairs.add(new BasicNameValuePair("cost",getCost()));
        // row_id is skipped only for the "none" marker, which fromJson uses when the key is
        // missing; a null id would still be sent.
        if(!"none".equals(getId()))
            pairs.add(new BasicNameValuePair("row_id", getId()));
        return pairs;
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    public static Consumption fromJson(JSONObject obj, boolean isCreated, DbHandler handler) {
        try {
            String name = obj.getString("item");
            // isCreated picks which key feeds total_quantity. With
            // {"quantity":"5","total_quantity":"20"}, true gives "5" and false gives "20".
            String value = obj.getString(isCreated ? "quantity" : "total_quantity");
            // item, item_id, date, no_of_cows, quantity_per_head, cost and the chosen quantity key
            // are all required; if any one is missing, the method returns null.
            String itemId = obj.getString("item_id");
            String date = obj.getString("date");
            String cowcount=obj.getString("no_of_cows");
            String qpd=obj.getString("quantity_per_head");
            String cost=obj.getString("cost");
            // Defaults to "none" rather than null, so a record that came without a server row id
            // sends no row_id from toPair.
            String row_id = "none";
            try {
                row_id = obj.getString("row_id");
            } catch (Exception ignored){

            }
            try {
                // The value and any failure are both discarded, so cow_id has no effect on the
                // result.
                obj.getString("cow_id");
            } catch (Exception ignored){

            }
            String group = null;
            try {
                // group is optional and stays null when absent.
                group = obj.getString("group");
            } catch (Exception ignored){

            }
            handler.getSingleStock(name);
            // Logs the item id at error level on every parse.
            Log.e("ITEM_ID_CONS:",itemId+"..");

            // The item_id value, not "item", becomes name, and the record is marked "sent".
            return new Consumption(itemId,date,value,group,"sent",row_id,cowcount,qpd,cost);
        } catch (JSONException e) {
            return null;
        }
    }
    public static Consumption fromCursor(Cursor c){
        // Columns 0 to 8 must follow constructor order: name, date, total_quantity, group, status,
        // id, no_of_cows, quantity_per_head, cost.
        return new Consumption(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4)
                ,c.getString(5),c.getString(6),c.getString(7),c.getString(8));
    }
}
