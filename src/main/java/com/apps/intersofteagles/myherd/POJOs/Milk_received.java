/*
 * Holds one milk delivery to a cooperative (date, quantity and spoilage) as plain text fields with
 * getters and setters.
 */
package com.apps.intersofteagles.myherd.POJOs;

public class Milk_received {
    /**
     * Quantity and spoilage are strings; nothing here parses or checks them.
     */
    private String cooperative,date,quantity,spoilage;

    public Milk_received(){}

    public Milk_received(String cooperative, String date, String quantity, String spoilage) {
        this.cooperative = cooperative;
        this.date = date;
        this.quantity = quantity;
        this.spoilage = spoilage;
    }

    public String getCooperative() {
        return cooperative;
    }

    public void setCooperative(String cooperative) {
        this.cooperative = cooperative;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getSpoilage() {
        return spoilage;
    }

    public void setSpoilage(String spoilage) {
        this.spoilage = spoilage;
    }
}
