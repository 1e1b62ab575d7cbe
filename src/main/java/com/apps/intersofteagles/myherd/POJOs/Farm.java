/*
 * Holds a farm's profile as text fields and turns it into a map for writing to the Firebase
 * database. The no-argument constructor and the bean getters and setters are what Firebase's
 * object mapping uses to read a Farm back.
 */
package com.apps.intersofteagles.myherd.POJOs;

import java.util.HashMap;
import java.util.Map;

/**
 * A farm as kept under farms/&lt;farmerId&gt; in the Firebase database.
 */
public class Farm {
    /**
     * Every value is text, including year_started and milk_target, so nothing here checks that
     * they are numbers.
     */
    private String name, farmerId, owner, location, mobile, address, email, website, year_started,
            milk_target;

    public Farm() {
    }

    public Farm(String name, String farmerId, String owner, String location, String mobile, String address,
                String email, String website, String year_started, String milk_target) {
        this.name = name;
        this.farmerId = farmerId;
        this.owner = owner;
        this.location = location;
        this.mobile = mobile;
        this.address = address;
        this.email = email;
        this.website = website;
        this.year_started = year_started;
        this.milk_target = milk_target;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFarmerId() {
        return farmerId;
    }

    public void setFarmerId(String farmerId) {
        this.farmerId = farmerId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public String getYear_started() {
        return year_started;
    }

    public void setYear_started(String year_started) {
        this.year_started = year_started;
    }

    public String getMilk_target() {
        return milk_target;
    }

    public void setMilk_target(String milk_target) {
        this.milk_target = milk_target;
    }

    public Map<String, Object> toMap() {
        // Builds a fresh HashMap on each call, so callers can change the result without touching
        // the Farm.
        Map<String, Object> map = new HashMap<>();
        // Keys are spelled exactly as the field names, year_started and milk_target included. All
        // ten keys are always put, and a null field is stored as a null value rather than left
        // out.
        map.put("name", name);
        map.put("farmerId", farmerId);
        map.put("owner", owner);
        map.put("location", location);
        map.put("mobile", mobile);
        map.put("address", address);
        map.put("email", email);
        map.put("website", website);
        map.put("year_started", year_started);
        map.put("milk_target", milk_target);
        return map;
    }
}
