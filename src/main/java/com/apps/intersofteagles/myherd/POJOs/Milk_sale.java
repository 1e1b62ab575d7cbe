/*
 * Holds one milk sale (buyer name, date, quantity, cost, period) with its upload status and server
 * row id. fromJson builds sales already marked "sent", and fromCursor rebuilds them from a local
 * row. toPair looks up the buyer by name in the local database and sets isSale from the buyer's
 * type, which decides whether the id goes out as a client or a consumer. updateStatus reuses that
 * flag when it stores the record through DbHandler.addMilksale, so toPair is expected to run
 * before it.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Toast;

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

public class Milk_sale implements GenericPojo {
   /**
    * Starts true; toPair overwrites it from the client type, and updateStatus passes its current
    * value to addMilksale.
    */
   private boolean isSale=true;
   private boolean dateView=false;
    /**
     * amount holds the quantity sold; name is the key used to find the buyer in toPair.
     */
    private String name, date, amount, cost, status, id,period;

    public Milk_sale(){

    }

    public  Milk_sale(String name, String date, String amount, String cost, String status, String id, String period){
        this.name=name;
        this.date=date;
        this.amount=amount;
        this.cost=cost;
        this.status=status;
        this.id=id;
        this.period=period;
    }
    public Milk_sale(String date, boolean dateView){
        this.date=date;
        this.dateView=dateView;
    }
    /**
     * Sets only the sale flag; every text field stays null.
     */
    public Milk_sale(boolean isSale){
        this.isSale=isSale;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public boolean isSale() {
        return isSale;
    }

    public void setSale(boolean sale) {
        isSale = sale;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    @Override
    public String toString() {
        return "Milk_sale{" +
                "name='" + name + '\'' +
                ", date='" + date + '\'' +
                ", amount='" + amount + '\'' +
                ", cost='" + cost + '\'' +
                ", status='" + status + '\'' +
                ", id='" + id + '\'' +
                '}';
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity context) {
        String client_id=null;
        // The buyer is found by name; if no client matches, a short toast is shown on the UI
        // thread and the id sent is null.
        Client client=C.getDb(context).getClient(getName());
        if (client!=null)
            client_id=client.getId();
        else
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"Please upload and refresh client records",Toast.LENGTH_SHORT).show();
                }
            });
        // The type is lower-cased, so "Client" or "CLIENT" makes isSale true, while any other
        // type, or no client at all, makes it false.
        String type="",temp=client!=null&&client.getType()!=null?client.getType().toLowerCase():type;
        isSale= "client".equals(temp);

        List<NameValuePair> pairs=new ArrayList<NameValuePair>(2);
        // The key depends on the flag just set: a client buyer goes out as client_id, anyone else
        // as consumer_id.
        pairs.add(new BasicNameValuePair(isSale?"client_id":"consumer_id",client_id));
        pairs.add(new BasicNameValuePair("quantity",getAmount()));
        pairs.add(new BasicNameValuePair("period",getPeriod()));
        // Cost is not sent; quantity, period and the MDate-converted date are.
        pairs.add(new BasicNameValuePair("date",new MDate(getDate()).getMisc()));
        // A "none" id omits row_id.
        if (!"none".equals(getId()))
            pairs.add(new BasicNameValuePair( "row_id",getId()));
        return pairs;
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler,@NotNull String id) {
        setStatus("sent");
        setId(id);
        // The flag passed here is the one last set by toPair, or the constructor value if toPair
        // has not run.
        dbHandler.addMilksale(this,isSale);
    }
    /**
     * qty and cost are read as numbers and turned back into text, so 5 becomes "5.0"; period uses
     * optString, so a missing period gives an empty string instead of an error.
     */
    public static Milk_sale fromJson(JSONObject object){
        try{
            String  date=object.getString("date"),
                name=object.getString("name"),
                amount=String.valueOf(object.getDouble("qty")),
                cost=String.valueOf(object.getDouble("cost")),
                    period=object.optString("period"),
                id="none";
            try{
                id=object.getString("row_id");
            }catch (Exception ignored){

            }

            // Records from the server start as "sent"; id stays "none" when row_id is missing.
            return new Milk_sale(name, date,amount,cost,"sent", id,period);

        }catch (JSONException jsonException){
            return null;
        }
    }

    /**
     * Columns: 0 name, 1 date, 2 amount, 3 cost, 4 status, 5 id, 6 period.
     */
    public static Milk_sale fromCursor(Cursor cursor){
        return new Milk_sale(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6));
    }
}
