/*
 * Holds one vendor's contact and location details as Strings, built in three ways: by Gson from
 * JSON, by the constructors, or from Intent extras through fromIntent and fromBundle. Three fields
 * take their JSON names from @SerializedName, and the rest use their own names. distance is the
 * only numeric field; withDistance sets it and returns the same object, so it can be set inside an
 * expression.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;

/**
 * A vendor, company or cooperative from the organisations lists. distance is the distance from the
 * farmer, set by withDistance for sorting.
 */
public class Vendor {
    /** Named in the organizations_list entries as row_id, company and city. */
    @SerializedName("row_id")
    private String vendor_id;
    @SerializedName("company")
    private String company_name;
    @SerializedName("city")
    private String location;
    /**
     * longitude and latitude stay Strings, so any distance work has to parse them first.
     */
    private String code, contact_person, tel, email, website, category, manufacturer, country, mobile, longitude,
            latitude;
    /**
     * Stays 0.0 until setDistance or withDistance sets it.
     */
    private double distance;

    public Vendor() {
    }

    /**
     * Argument order differs from field order: code comes before company_name, and location is the
     * eighth argument; longitude and latitude stay null.
     */
    public Vendor(String vendor_id, String code, String company_name, String contact_person, String tel,
                  String email, String website, String location, String category, String manufacturer,
                  String country, String mobile) {
        this.vendor_id = vendor_id;
        this.code = code;
        this.company_name = company_name;
        this.contact_person = contact_person;
        this.tel = tel;
        this.email = email;
        this.website = website;
        this.location = location;
        this.category = category;
        this.manufacturer = manufacturer;
        this.country = country;
        this.mobile = mobile;
    }

    public Vendor(String vendor_id, String code, String company_name, String contact_person, String tel, String email,
                  String website, String location, String category, String manufacturer, String country, String mobile,
                  String longitude, String latitude) {
        // Delegates the twelve shared fields, then adds the coordinates.
        this(vendor_id, code, company_name, contact_person, tel, email, website, location, category, manufacturer,
                country, mobile);
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getContact_person() {
        return contact_person;
    }

    public void setContact_person(String contact_person) {
        this.contact_person = contact_person;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Vendor withDistance(double distance) {
        // Changes this object rather than a copy, so every reference to the vendor sees the new
        // distance.
        this.distance = distance;
        return this;
    }

    /**
     * Reads the extras the vendor lists put on the Intent that opens a vendor.
     */
    public static Vendor fromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An Intent without extras becomes an empty Bundle, which gives a vendor whose fields are
        // all null instead of a NullPointerException.
        return fromBundle(extras == null ? new Bundle() : extras);
    }

    public static Vendor fromBundle(Bundle b) {
        // Reads the short keys name, contact, web, loc, cat and man into company_name,
        // contact_person, website, location, category and manufacturer. A missing key gives null,
        // and country is always null. longitude and latitude are not read, so a vendor passed this
        // way has no coordinates.
        return new Vendor(b.getString("vendor_id"), b.getString("code"), b.getString("name"), b.getString("contact"),
                b.getString("tel"), b.getString("email"), b.getString("web"), b.getString("loc"), b.getString("cat"),
                b.getString("man"), null, b.getString("mobile"));
    }
}
