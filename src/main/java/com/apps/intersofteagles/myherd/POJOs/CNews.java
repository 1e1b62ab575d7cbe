/*
 * Plain holder of a news item's date, topic and details as text, with accessors and no logic.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A news item from a company or cooperative.
 */
public class CNews {
    /**
     * date is kept as the given text; nothing here parses or formats it.
     */
    private String date, topic, details;

    public CNews() {
    }

    public CNews(String date, String topic, String details) {
        this.date = date;
        this.topic = topic;
        this.details = details;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
