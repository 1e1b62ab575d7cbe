/*
 * Builds an event from downloaded JSON and keeps that JSON next to the parsed fields, so code
 * holding an Evnt can still read keys this class does not map. The event name and date are
 * required; every other field falls back to a default when its key is missing.
 */
package com.apps.intersofteagles.myherd.POJOs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A farmers' event or training. raw keeps the JSON the event was read from.
 */
public class Evnt {
    private String id, event, desc, organizer, date, location, contact, charges;
    /**
     * Stays false unless the JSON sets isRegistered to true.
     */
    private boolean registered;
    /**
     * Coordinates stay as text, and fromJson sets each one to "0.0" when its key is missing.
     */
    private String lat, lng;

    private JSONObject raw;

    public Evnt() {
    }

    public Evnt(String event, String desc, String organizer, String date, String location, String contact,
                String charges) {
        this.event = event;
        this.desc = desc;
        this.organizer = organizer;
        this.date = date;
        this.location = location;
        this.contact = contact;
        this.charges = charges;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    /**
     * There is no setter, so raw is set only by fromJson and stays null for events built with a
     * constructor.
     */
    public JSONObject getRaw() {
        return raw;
    }

    public static Evnt fromJson(JSONObject c) {
        try {
            // getString throws when event or date is missing, which reaches the catch and returns
            // null. For the other keys, optString gives an empty string when they are missing.
            Evnt evnt = new Evnt(c.getString("event"), c.optString("desc"), c.optString("organizer"),
                    c.getString("date"), c.optString("location"), c.optString("contact"), c.optString("charges"));
            // Prefers row_id, then id, else null; for example {"id":"7"} gives id "7".
            evnt.id = c.optString("row_id", c.optString("id", null));
            evnt.registered = c.optBoolean("isRegistered", false);
            evnt.lat = c.optString("latitude", "0.0");
            evnt.lng = c.optString("longitude", "0.0");
            // This stores a reference to the same JSONObject, so later changes to it show through
            // getRaw.
            evnt.raw = c;
            return evnt;
        } catch (JSONException e) {
            return null;
        }
    }
}
