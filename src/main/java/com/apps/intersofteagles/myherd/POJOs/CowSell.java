/*
 * Plain bean for a market listing, with a no-argument constructor and a getter and setter for
 * every field. That is the shape the Firebase data mapper needs to read and write it by property
 * name. It has no logic of its own: values go in through the full constructor or the setters and
 * come out unchanged.
 */
package com.apps.intersofteagles.myherd.POJOs;

import java.util.List;

/**
 * A cow offered for sale on the market, as kept under market/cows/&lt;id&gt; in the Firebase
 * database. location is the seller's county, production the cow's daily litres and time the
 * posting time in epoch milliseconds.
 */
public class CowSell {
    /**
     * All descriptive values, including dob, cost and lactations, are text, so sorting or summing
     * them needs parsing first.
     */
    private String id, uid, name, username, location, breed, lactations, color, category, dob, cost, reason;
    /**
     * Entries are plain Object, so readers must handle whatever types arrive; the Firebase mapper
     * delivers whole numbers as Long and decimals as Double.
     */
    private List<Object> production;
    private List<Treatment> treatments;
    /**
     * Epoch milliseconds as a long. It is 0 when never set, as after the no-argument constructor.
     */
    private long time;

    public CowSell() {
    }

    /**
     * Both lists are stored by reference, not copied. Later changes to the caller's lists show up
     * here, and the getters hand back the same objects.
     */
    public CowSell(String id, String uid, String name, String username, String location, String breed,
                   String lactations, String color, String category, String dob, String cost, String reason,
                   List<Object> production, List<Treatment> treatments, long time) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.username = username;
        this.location = location;
        this.breed = breed;
        this.lactations = lactations;
        this.color = color;
        this.category = category;
        this.dob = dob;
        this.cost = cost;
        this.reason = reason;
        this.production = production;
        this.treatments = treatments;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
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

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<Object> getProduction() {
        return production;
    }

    public void setProduction(List<Object> production) {
        this.production = production;
    }

    public List<Treatment> getTreatments() {
        return treatments;
    }

    public void setTreatments(List<Treatment> treatments) {
        this.treatments = treatments;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
