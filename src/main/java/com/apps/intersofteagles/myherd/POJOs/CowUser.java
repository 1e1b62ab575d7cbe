/*
 * Builds and flattens a market post. fromCow_User copies a cow's details and the seller's contact
 * into a new post stamped with the current time. post_id stays null until setPost_id is called, so
 * it must be set before toMap if the map is to carry it. toMap then puts all thirteen fields into
 * a map whose keys repeat the field names.
 */
package com.apps.intersofteagles.myherd.POJOs;

import java.util.HashMap;
import java.util.Map;

/**
 * A market post of one of the farmer's cows, with the seller's contact, as kept under
 * market/posts/&lt;post_id&gt; in the Firebase database.
 */
public class CowUser {
    /**
     * Only the no-argument constructor exists, so the fields start null and time starts at 0 until
     * they are set.
     */
    private String post_id, cow_id, name, breed, category, dob, lactations, color, uid, username, phone,
            location;
    private long time;

    public CowUser() {
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getCow_id() {
        return cow_id;
    }

    public void setCow_id(String cow_id) {
        this.cow_id = cow_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getLactations() {
        return lactations;
    }

    public void setLactations(String lactations) {
        this.lactations = lactations;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Takes the cow fields from cow, whose id becomes cow_id, and the seller fields from me, and
     * stamps time with System.currentTimeMillis at the moment of the call. post_id is left null.
     * Both arguments must be non-null, or the getter calls throw.
     */
    public static CowUser fromCow_User(Cow cow, User me) {
        CowUser cowUser = new CowUser();
        cowUser.cow_id = cow.getId();
        cowUser.name = cow.getName();
        cowUser.breed = cow.getBreed();
        cowUser.category = cow.getCategory();
        cowUser.dob = cow.getDob();
        cowUser.lactations = cow.getLactations();
        cowUser.color = cow.getColor();
        cowUser.uid = me.getUid();
        cowUser.username = me.getUsername();
        cowUser.phone = me.getPhone();
        cowUser.location = me.getLocation();
        cowUser.time = System.currentTimeMillis();
        return cowUser;
    }

    /**
     * Builds a fresh HashMap on every call. Null fields are still put, as null values, and time is
     * boxed to a Long. For example, a post made with fromCow_User and never given a post id yields
     * post_id=null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("post_id", post_id);
        map.put("cow_id", cow_id);
        map.put("name", name);
        map.put("breed", breed);
        map.put("category", category);
        map.put("dob", dob);
        map.put("lactations", lactations);
        map.put("color", color);
        map.put("uid", uid);
        map.put("username", username);
        map.put("phone", phone);
        map.put("location", location);
        map.put("time", time);
        return map;
    }
}
