/*
 * Holds a pregnant cow's name, service date and pregnancy level as text, with no calculation or
 * checking of the level here.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A pregnant cow: name, the service date and level, the months of pregnancy.
 */
public class Plevel {
    /**
     * level is stored as given, so it does not advance on its own as time passes after date.
     */
    private String name, date, level;

    public Plevel() {
    }

    public Plevel(String name, String date, String level) {
        this.name = name;
        this.date = date;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
