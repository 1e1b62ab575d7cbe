/*
 * Holds one milk payment to a client (client id and name, date, amount, payment mode, transaction
 * number) with its upload status and server row id. Records come from server JSON through
 * fromJson, already "sent", or from a local cursor row through fromCursor. toPair builds the
 * upload fields. updateStatus then stores the returned server id, marks the record "sent" and
 * saves it through DbHandler.addMilkpayment. A second constructor builds an object holding only a
 * date and the dateView flag.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;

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

public class Milk_payment implements GenericPojo {
    /**
     * amount and the other values are kept as text; id is a server row id or "none".
     */
    private String client_id, date, amount,id,status,payment_mode,transaction_no,name;
    private boolean dateView;

    /**
     * Sets only date and dateView; every other field stays null.
     */
    public Milk_payment(String date, boolean dateView){
        this.date=date;
        this.dateView=dateView;
    }
    public Milk_payment() {
    }

    /**
     * Parameter order here is the column order fromCursor reads.
     */
    public Milk_payment(String client_id,String name, String date, String amount,String id, String payment_mode, String transaction_no, String status) {
        this.client_id = client_id;
        this.name=name;
        this.date = date;
        this.amount = amount;
        this.id = id;
        this.status=status;
        this.payment_mode = payment_mode;
        this.transaction_no = transaction_no;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    public String getPayment_mode() {
        return payment_mode;
    }

    public void setPayment_mode(String payment_mode) {
        this.payment_mode = payment_mode;
    }

    public String getTransaction_no() {
        return transaction_no;
    }

    public void setTransaction_no(String transaction_no) {
        this.transaction_no = transaction_no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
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

    @Override
    public String toString() {
        // Leaves out name, payment_mode and transaction_no.
        return "Milk_payment{" +
                "client_id='" + client_id + '\'' +
                ", date='" + date + '\'' +
                ", amount='" + amount + '\'' +
                ", id='" + id + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    @Override
    public void updateStatus(@NotNull DbHandler dbHandler, @NotNull String id) {
        setId(id);
        setStatus("sent");
        dbHandler.addMilkpayment(this);

    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity context) {
        // Unlike the other uploads, no farmer id pair is added; client_id identifies the payer,
        // and the date goes through MDate.getMisc.
        List<NameValuePair> pairs=new ArrayList<NameValuePair>(2);
        pairs.add(new BasicNameValuePair("client_id",getClient_id()));
        pairs.add(new BasicNameValuePair("amount",getAmount()));
        pairs.add(new BasicNameValuePair("date",new MDate(getDate()).getMisc()));
        pairs.add(new BasicNameValuePair("payment_mode",getPayment_mode()));
        pairs.add(new BasicNameValuePair( "transaction_no",getTransaction_no()));
        // A "none" id omits row_id so the payment carries no server row.
        if (!"none".equals(getId()))
            pairs.add(new BasicNameValuePair( "row_id",getId()));
        return pairs;
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * date, client_id and amount are required: a missing key gives JSONException and a null
     * result.
     */
    public static Milk_payment fromJson(JSONObject object){
        try{

            String date=object.getString("date"),
            client_id=object.getString("client_id"),amount=object.getString("amount"),
            id="none",
            payment_mode=null,
                    transaction_no=null,
                    name=null;
            // row_id and name share one try, so if row_id is missing the name is never read and
            // stays null, while id stays "none".
            try {
                id=object.getString("row_id");
                name=object.getString("name");
            }catch (Exception ignored){

            }

            // The two keys share one try as well: a missing payment_mode skips transaction_no,
            // leaving both null.
            try {
                payment_mode=object.getString("payment_mode");
                transaction_no=object.getString("transaction_no");
            }catch (Exception ignored){

            }

            // Records from the server start as "sent", so isUploaded returns true for them.
            return new Milk_payment(client_id,name,date,amount,id,payment_mode,transaction_no,"sent");

        }catch (JSONException jsonException){
           return null;
        }
    }
    /**
     * Columns: 0 client_id, 1 name, 2 date, 3 amount, 4 id, 5 payment_mode, 6 transaction_no, 7
     * status.
     */
    public static Milk_payment fromCursor(Cursor cursor){
        return new Milk_payment(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7));
    }
}
