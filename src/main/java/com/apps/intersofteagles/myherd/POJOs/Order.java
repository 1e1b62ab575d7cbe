/*
 * Represents a feed purchase as it moves between local storage, a server download and an upload,
 * and also serves as a date header row in lists. fromCursor rebuilds it from a database row, and
 * fromJson builds it from server JSON already marked "sent". toPair produces the fields to upload.
 * When the server replies, updateStatus stores the returned id, sets the status to "sent" and
 * passes the order to the DbHandler.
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
 * A feed purchase: name holds the stock item's id, amount the quantity and cost the unit price.
 * id is the server row id, "none" until uploaded. A dateView order is only a date header row.
 */
public class Order implements GenericPojo {
    private String name, date, amount, cost, supplier, status, id, supplier_id;
    /**
     * Defaults to false, so only the two-argument constructor makes a header row.
     */
    private boolean dateView;

    public Order() {
    }

    public Order(String name, String date, String amount, String cost, String supplier, String status,
                 String id, String supplier_id) {
        this.name = name;
        this.date = date;
        this.amount = amount;
        this.cost = cost;
        this.supplier = supplier;
        this.status = status;
        this.id = id;
        this.supplier_id = supplier_id;
    }

    /**
     * Every other field stays null, so a header row has no status and isUploaded returns false for
     * it.
     */
    public Order(String date, boolean dateView) {
        this.date = date;
        this.dateView = dateView;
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

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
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

    public String getSupplier_id() {
        return supplier_id;
    }

    public void setSupplier_id(String supplier_id) {
        this.supplier_id = supplier_id;
    }

    public boolean isDateView() {
        return dateView;
    }

    public void setDateView(boolean dateView) {
        this.dateView = dateView;
    }

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        // The status and id are set first, so db.addOrder sees the uploaded values.
        setStatus("sent");
        setId(rowId);
        db.addOrder(this, true);
    }

    @Override
    public boolean isUploaded() {
        return "sent".equals(status);
    }

    @NotNull
    @Override
    public List<NameValuePair> toPair(Activity activity) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
        params.add(new BasicNameValuePair("item_id", name));
        // The stored date goes through DbHandler.onlineDate before sending; the other values are
        // sent as stored.
        params.add(new BasicNameValuePair("date", DbHandler.onlineDate(date)));
        params.add(new BasicNameValuePair("quantity", amount));
        params.add(new BasicNameValuePair("unit_price", cost));
        // The same supplier value goes out twice, as supplier and as supplier_name. supplier_id is
        // sent even when empty, as it is for downloaded orders.
        params.add(new BasicNameValuePair("supplier", supplier));
        params.add(new BasicNameValuePair("supplier_name", supplier));
        params.add(new BasicNameValuePair("supplier_id", supplier_id));
        // Only an order that already has a server id sends row_id; a fresh order with id "none"
        // sends none.
        if (!"none".equals(id))
            params.add(new BasicNameValuePair("row_id", id));
        return params;
    }

    /**
     * Store purchases carry "quantity" and "organization" where feed purchases carry "qty" and
     * "supplier". The item is kept as its item id, as Add_order keeps it (without one, the item id
     * of the local stock of that name when there is one).
     */
    public static Order fromJson(JSONObject c, boolean isStores, DbHandler db) {
        try {
            // item is required, while a missing item_id becomes an empty string, and that empty
            // string is what triggers the local stock lookup.
            String item = c.getString("item"), itemId = c.optString("item_id", "");
            Stock stock = itemId.isEmpty() ? db.getSingleStock(item) : null;
            // Example: with item "Dairy meal" and no item_id, the stock of that name is looked up
            // and its item id, say "12", is stored; if no stock is found, "Dairy meal" itself is
            // kept. With item_id "5", no lookup is made and "5" is stored.
            return new Order(!itemId.isEmpty() ? itemId : stock == null ? item : stock.getItem_id(), c.getString("date"),
                    c.getString(isStores ? "quantity" : "qty"), c.getString("unit_price"),
                    c.getString(isStores ? "organization" : "supplier"), "sent", c.optString("row_id", "none"), "");
        } catch (JSONException e) {
            return null;
        }
    }

    public static Order fromCursor(Cursor c) {
        // Columns 0 to 7 must follow constructor order: name, date, amount, cost, supplier,
        // status, id, supplier_id.
        return new Order(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7));
    }
}
