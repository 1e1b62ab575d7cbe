/*
 * Records one fuel expense with its date, vehicle, cost, upload status and server id, all as text.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A fuel expense for a vehicle. id is the server row id, "none" until uploaded.
 */
public class Fuel {
    /**
     * cost stays text, so adding costs up means parsing them first; nothing in this class changes
     * status or id beyond the setters.
     */
    private String date, vehicle, cost, status, id;

    public Fuel() {
    }

    public Fuel(String date, String vehicle, String cost, String status, String id) {
        this.date = date;
        this.vehicle = vehicle;
        this.cost = cost;
        this.status = status;
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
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
}
