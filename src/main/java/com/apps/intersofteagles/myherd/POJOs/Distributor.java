/*
 * Holds a distributor's name, city and mobile number as plain text with no checking; the
 * no-argument constructor leaves every field null until a setter fills it.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A distributor of a company.
 */
public class Distributor {
    private String name, city, mobile;

    public Distributor() {
    }

    public Distributor(String name, String city, String mobile) {
        this.name = name;
        this.city = city;
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
