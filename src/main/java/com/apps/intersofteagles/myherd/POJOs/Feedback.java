/*
 * Carries one feedback entry: who sent it, its text, status, date and a photo link, all as text,
 * with the no-argument constructor and bean accessors that Firebase's object mapping uses.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A farmer's feedback as kept under feedback/&lt;id&gt; in the Firebase database.
 */
public class Feedback {
    /**
     * Every field is text, so date compares only as a string unless a caller parses it, and uid
     * and uid2 are stored independently with nothing here deriving one from the other.
     */
    private String id, uid, uid2, username, feedback, status, date, photo_url;

    /**
     * Firebase's mapping calls this constructor and then fills the fields through the setters.
     */
    public Feedback() {
    }

    public Feedback(String id, String uid, String uid2, String username, String feedback, String status,
                    String date, String photo_url) {
        this.id = id;
        this.uid = uid;
        this.uid2 = uid2;
        this.username = username;
        this.feedback = feedback;
        this.status = status;
        this.date = date;
        this.photo_url = photo_url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid2() {
        return uid2;
    }

    public void setUid2(String uid2) {
        this.uid2 = uid2;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }
}
