/*
 * Stores one chat message or reply as text fields: the sender's name and uid, the text, an
 * optional photo link and a topic. Firebase maps it to and from stored data through the bean
 * accessors.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A chat message or feedback reply as kept in the Firebase database; time is epoch milliseconds
 * as text.
 */
public class Message {
    /**
     * As text, time sorts correctly only while every value has the same number of digits, so parse
     * it with Long.parseLong when order matters.
     */
    private String name, message_id, uid, time, text, photo_url, topic;

    /**
     * Firebase's object mapping needs this public no-argument constructor.
     */
    public Message() {
    }

    public Message(String name, String message_id, String uid, String time, String text, String photo_url,
                   String topic) {
        this.name = name;
        this.message_id = message_id;
        this.uid = uid;
        this.time = time;
        this.text = text;
        this.photo_url = photo_url;
        this.topic = topic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
