/*
 * Plain holder of a name and a phone number as text, with accessors and no logic; the no-argument
 * constructor leaves both null.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A phone contact.
 */
public class Contact {
    private String name, phone;

    public Contact() {
    }

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
