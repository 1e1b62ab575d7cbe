/*
 * Holds one farmer profile as plain Strings, counts and dates included, with a no-argument
 * constructor and a getter and setter per field, and no other logic. Three accessor pairs use
 * names that differ from their fields: getUsername and setUsername reach user_name, getUid and
 * setUid reach farmerID, and getPhone and setPhone reach mobile.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A farmer's profile as kept under users/&lt;uid&gt; in the Firebase database, by the names sign-up writes there
 * (Models.v2.UserModel): user_name, farmerID and mobile hold the username, uid and phone.
 */
public class User {
    /**
     * cows and date are Strings like the rest, so any count or date arrives as text.
     */
    private String user_name, farmerID, farm, county, location, occupation, email, mobile, cows, photo_url, date,
            category, code;

    /**
     * Leaves every field null, for code that builds the object first and fills it through setters.
     */
    public User() {
    }

    /**
     * Parameters are taken in field order; username, uid and phone land in user_name, farmerID and
     * mobile.
     */
    public User(String username, String uid, String farm, String county, String location, String occupation,
                String email, String phone, String cows, String photo_url, String date, String category,
                String code) {
        this.user_name = username;
        this.farmerID = uid;
        this.farm = farm;
        this.county = county;
        this.location = location;
        this.occupation = occupation;
        this.email = email;
        this.mobile = phone;
        this.cows = cows;
        this.photo_url = photo_url;
        this.date = date;
        this.category = category;
        this.code = code;
    }

    public String getUsername() {
        return user_name;
    }

    public void setUsername(String username) {
        this.user_name = username;
    }

    /**
     * Returns farmerID; there is no separate uid field.
     */
    public String getUid() {
        return farmerID;
    }

    public void setUid(String uid) {
        this.farmerID = uid;
    }

    public String getFarm() {
        return farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Reads mobile; there is no phone field.
     */
    public String getPhone() {
        return mobile;
    }

    public void setPhone(String phone) {
        this.mobile = phone;
    }

    public String getCows() {
        return cows;
    }

    public void setCows(String cows) {
        this.cows = cows;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
