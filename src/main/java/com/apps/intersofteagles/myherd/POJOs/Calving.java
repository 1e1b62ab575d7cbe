package com.apps.intersofteagles.myherd.POJOs;

/**
 * A pair of texts: a cow and a date for the breeding due lists, or total litres and total amount
 * for the milk sales summary.
 */
public class Calving {
    private String cow, date;

    public Calving() {
    }

    public Calving(String cow, String date) {
        this.cow = cow;
        this.date = date;
    }

    public String getCow() {
        return cow;
    }

    public void setCow(String cow) {
        this.cow = cow;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
