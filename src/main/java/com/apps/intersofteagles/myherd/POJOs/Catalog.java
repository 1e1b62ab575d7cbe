/*
 * Describes one catalog item offered by a vendor, with row id, item code, name, "forr",
 * description, price, unit and category, all held as plain strings. When the class is read with
 * Gson, the annotations fill vendor_name and vendor_id from the JSON keys "organization" and
 * "organization_id", while the other fields map by their own names. The constructors fill
 * different subsets of fields, and every field left out stays null until a setter or
 * deserialization fills it.
 */
package com.apps.intersofteagles.myherd.POJOs;

import com.google.gson.annotations.SerializedName;

public class Catalog {
    /**
     * No constructor sets unit; it is filled only through setUnit or deserialization.
     */
    private String row_id, item_code, item_name, forr, desc, unit_price, unit,category;
    @SerializedName("organization")
    private String vendor_name;
    @SerializedName("organization_id")
    private String vendor_id;

    public Catalog(){

    }

    /**
     * Short form that sets only row_id, item_name and vendor_name; every other field stays null.
     */
    public Catalog(String rowid, String itemname, String vendorname) {
        this.row_id = rowid;
        this.item_name = itemname;
        this.vendor_name = vendorname;
    }
    /**
     * Same as the eight-argument constructor, but it also sets category.
     */
    public Catalog(String rowid, String vendorID, String vendorname, String itemcode,String itemname,String For,
                   String description,String unitprice,String categoryy) {
        this.row_id = rowid;
        this.vendor_id = vendorID;
        this.vendor_name = vendorname;
        this.item_code = itemcode;
        this.item_name = itemname;
        this.forr = For;
        this.desc=description;
        this.unit_price=unitprice;
        this.category=categoryy;
    }

    /**
     * Leaves category and unit null.
     */
    public Catalog(String row_id, String vendor_id, String vendor_name, String item_code, String item_name, String forr,
                   String desc, String unit_price) {
        this.row_id = row_id;
        this.vendor_id = vendor_id;
        this.vendor_name = vendor_name;
        this.item_code = item_code;
        this.item_name = item_name;
        this.forr = forr;
        this.desc = desc;
        this.unit_price = unit_price;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getRow_id() {
        return row_id;
    }

    public void setRow_id(String row_id) {
        this.row_id = row_id;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getVendor_name() {
        return vendor_name;
    }

    public void setVendor_name(String vendor_name) {
        this.vendor_name = vendor_name;
    }

    public String getItem_code() {
        return item_code;
    }

    public void setItem_code(String item_code) {
        this.item_code = item_code;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public String getForr() {
        return forr;
    }

    public void setForr(String forr) {
        this.forr = forr;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(String unit_price) {
        this.unit_price = unit_price;
    }

    @Override
    public String toString() {
        // Lists every field except unit and category, so those two never appear in log output
        // built from this string.
        return "Catalog{" +
                "row_id='" + row_id + '\'' +
                ", vendor_id='" + vendor_id + '\'' +
                ", vendor_name='" + vendor_name + '\'' +
                ", item_code='" + item_code + '\'' +
                ", item_name='" + item_name + '\'' +
                ", forr='" + forr + '\'' +
                ", desc='" + desc + '\'' +
                ", unit_price='" + unit_price + '\'' +
                '}';
    }
}
