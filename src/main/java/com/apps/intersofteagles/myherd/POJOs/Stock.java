/*
 * Holds one stock item with every figure kept as text, and moves it between three forms: a server
 * JSON object (fromJson), a local database row (fromCursor) and upload form fields (toPair). An
 * item parsed from the server starts with status "sent". After an upload, updateStatus sets that
 * status, records the server's row id and saves the item again through DbHandler.addStock, and
 * isUploaded then reports true. The id "none" marks an item with no server row yet.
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
 * A feed or store item in stock. id is the server row id ("none" until uploaded), item_id the
 * catalogue item it stands for. An inactive item stays stored but is hidden from lists.
 */
public class Stock implements GenericPojo, Comparable<Stock> {
    /**
     * All figures, qty and unitPrice included, are Strings exactly as received, so any arithmetic
     * needs parsing by the caller.
     */
    private String name, qty, unit, unitPrice, reoder, status, id, category, item_id;
    private boolean active;

    public static String downloadTag = "stock_data";

    /**
     * Only active is set here; the String fields stay null until setters fill them.
     */
    public Stock() {
        this.active = true;
    }

    /**
     * Same as the full constructor, with item_id as an empty string.
     */
    public Stock(String name, String qty, String unit, String unitPrice, String reoder, String status, String id, String category) {
        this(name, qty, unit, unitPrice, reoder, status, id, category, "");
    }

    public Stock(String name, String qty, String unit, String unitPrice, String reoder, String status, String id, String category, String item_id) {
        this.name = name;
        this.qty = qty;
        this.unit = unit;
        this.unitPrice = unitPrice;
        this.reoder = reoder;
        this.status = status;
        this.id = id;
        this.category = category;
        this.item_id = item_id;
        this.active = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getReoder() {
        return reoder;
    }

    public void setReoder(String reoder) {
        this.reoder = reoder;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Stock sorts by name.
     */
    @Override
    public int compareTo(@NotNull Stock other) {
        // String.valueOf turns a null name into the text "null", so it sorts as that word instead
        // of throwing; case is ignored, so "hay" and "Hay" compare equal.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }

    @Override
    public void updateStatus(@NotNull DbHandler db, @NotNull String rowId) {
        // Status and id are both set before the item is passed to db.addStock, so the saved row
        // carries the new server id and the sent status.
        setStatus("sent");
        setId(rowId);
        db.addStock(this);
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
        params.add(new BasicNameValuePair("item", name));
        params.add(new BasicNameValuePair("unit", unit));
        params.add(new BasicNameValuePair("unit_price", unitPrice));
        params.add(new BasicNameValuePair("stock", qty));
        params.add(new BasicNameValuePair("item_id", item_id));
        params.add(new BasicNameValuePair("reorder", reoder));
        params.add(new BasicNameValuePair("category", category));
        // active travels as "1" or "0", the same form fromJson reads back.
        params.add(new BasicNameValuePair("active", active ? "1" : "0"));
        // Only the exact id "none" leaves row_id out; any other id, such as the server row id
        // stored by updateStatus, is sent with the item.
        if (!"none".equals(id))
            params.add(new BasicNameValuePair("row_id", id));
        return params;
    }

    public static Stock fromJson(JSONObject c) {
        try {
            // item, stock, unit, unit_price and reorder must be present, or getString throws and
            // the method returns null; row_id, category and item_id fall back to "none", and
            // status is fixed to "sent" for a row that came from the server.
            Stock stock = new Stock(c.getString("item"), c.getString("stock"), c.getString("unit"),
                    c.getString("unit_price"), c.getString("reorder"), "sent", c.optString("row_id", "none"),
                    c.optString("category", "none"), c.optString("item_id", "none"));
            // Only "0" makes the item inactive: a missing key reads as "1", and any other text,
            // such as "false", leaves it active.
            stock.setActive(!"0".equals(c.optString("active", "1")));
            return stock;
        } catch (JSONException e) {
            return null;
        }
    }

    public static Stock fromCursor(Cursor c) {
        // The query must select columns in constructor order, name through item_id at indexes 0 to
        // 8, with active as an integer at index 9, where any non-zero value means active.
        Stock stock = new Stock(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6), c.getString(7), c.getString(8));
        stock.setActive(c.getInt(9) != 0);
        return stock;
    }
}
