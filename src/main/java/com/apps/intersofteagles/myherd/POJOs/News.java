/*
 * Pairs a news item's id with the link to its picture; both are plain text, and the no-argument
 * constructor leaves them null.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A news item with its picture.
 */
public class News {
    private String id, photo_url;

    public News() {
    }

    public News(String id, String photo_url) {
        this.id = id;
        this.photo_url = photo_url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }
}
