/*
 * Holds one day's milk figures: the date, the number of cows, and the average, highest, lowest and
 * total yields.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * The day's milk summary as the server reports it with the milk records.
 */
public class Milk_summary {
    private String date;
    /**
     * These are boxed Integers and may be null when a value was never supplied. Unboxing a null
     * into an int throws NullPointerException, so check them before doing arithmetic.
     */
    private Integer noOfCows, average, highest, lowest;
    /**
     * This is a primitive, so total reads as 0 rather than null when never set.
     */
    private int total;

    public Milk_summary() {
    }

    public Milk_summary(String date, Integer noOfCows, Integer average, Integer highest, Integer lowest,
                        int total) {
        this.date = date;
        this.noOfCows = noOfCows;
        this.average = average;
        this.highest = highest;
        this.lowest = lowest;
        this.total = total;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getNoOfCows() {
        return noOfCows;
    }

    public void setNoOfCows(Integer noOfCows) {
        this.noOfCows = noOfCows;
    }

    public Integer getAverage() {
        return average;
    }

    public void setAverage(Integer average) {
        this.average = average;
    }

    public Integer getHighest() {
        return highest;
    }

    public void setHighest(Integer highest) {
        this.highest = highest;
    }

    public Integer getLowest() {
        return lowest;
    }

    public void setLowest(Integer lowest) {
        this.lowest = lowest;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
