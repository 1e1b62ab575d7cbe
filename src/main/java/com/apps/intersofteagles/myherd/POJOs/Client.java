/*
 * Carries one milk buyer between a local database row, downloaded JSON and the upload form.
 * fromCursor and fromJson build it, and toPair turns it into form fields. updateStatus marks it
 * "sent", stores the server id and passes it to DbHandler.addClient. toString returns only the
 * name, so views that render the object show just that.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.app.Activity;
import android.database.Cursor;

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

/**
 * A milk buyer: type "Client" for buyers, "Consumer" for consumers. id is the server row id,
 * "none" until uploaded.
 */
public class Client implements GenericPojo {
    /**
     * unit_price is text, downloaded from the key unitcost and uploaded as unit_price. type
     * travels to and from the server under the key category.
     */
    private String name, contact, location, unit_price, type, status, id;

    public static String downloadTag = "clientsdata";

    public Client() {
    }

    public Client(String name, String contact, String location, String unit_price, String type, String status,
                  String id) {
        this.name = name;
        this.contact = contact;
        this.location = location;
        this.unit_price = unit_price;
        this.type = type;
        this.status = status;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(String unit_price) {
        this.unit_price = unit_price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Setting status and id first means addClient receives the record already marked sent.
     */
    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        setStatus("sent");
        setId(rowId);
        db.addClient(this);
    }

    /**
     * Null-safe comparison: a null status means the record is pending.
     */
    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    /**
     * Sends the farmer id, name, location, contact, unit price and type under the key category.
     * row_id is included only once id holds a server id, e.g. id "12" adds row_id=12 while "none"
     * leaves it out.
     */
    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("location", location));
        params.add(new BasicNameValuePair("contact", contact));
        params.add(new BasicNameValuePair("unit_price", unit_price));
        params.add(new BasicNameValuePair("category", type));
        if (!"none".equals(id))
            params.add(new BasicNameValuePair("row_id", id));
        return params;
    }

    /**
     * status is set to "sent" because the data came from the server, and row_id defaults to
     * "none". name, contact, location, unitcost and category are required, and any one missing
     * makes this return null.
     */
    public static Client fromJson(JSONObject c) {
        try {
            return new Client(c.getString("name"), c.getString("contact"), c.getString("location"),
                    c.getString("unitcost"), c.getString("category"), "sent", c.optString("row_id", "none"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Columns must come in constructor order: name, contact, location, unit_price, type, status,
     * id.
     */
    public static Client fromCursor(Cursor c) {
        return new Client(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6));
    }
}
