package com.apps.intersofteagles.myherd.POJOs;

/**
 * A notice under tags/&lt;uid&gt; in the Firebase database telling a user of a new chat message or
 * reply; type is "chat" or "feedback" and feedback_id the message it belongs to.
 */
public class Tag {
    private String id, type, feedback_id, name, text, uid;

    public Tag() {
    }

    public Tag(String id, String type, String feedback_id, String name, String text, String uid) {
        this.id = id;
        this.type = type;
        this.feedback_id = feedback_id;
        this.name = name;
        this.text = text;
        this.uid = uid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFeedback_id() {
        return feedback_id;
    }

    public void setFeedback_id(String feedback_id) {
        this.feedback_id = feedback_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
