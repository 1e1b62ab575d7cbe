package com.apps.intersofteagles.myherd.POJOs;

/**
 * A farmer's profile as kept under users/&lt;uid&gt; in the Firebase database.
 */
public class User {
    private String username, uid, farm, county, location, occupation, email, phone, cows, photo_url, date,
            category, code;

    public User() {
    }

    public User(String username, String uid, String farm, String county, String location, String occupation,
                String email, String phone, String cows, String photo_url, String date, String category,
                String code) {
        this.username = username;
        this.uid = uid;
        this.farm = farm;
        this.county = county;
        this.location = location;
        this.occupation = occupation;
        this.email = email;
        this.phone = phone;
        this.cows = cows;
        this.photo_url = photo_url;
        this.date = date;
        this.category = category;
        this.code = code;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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
