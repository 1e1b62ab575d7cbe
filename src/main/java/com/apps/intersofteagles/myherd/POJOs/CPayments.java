/*
 * Plain holder of a cooperative payment's date, cooperative, amount and remarks, all as text, with
 * accessors and no logic; the no-argument constructor leaves them null.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A milk payment received from a cooperative.
 */
public class CPayments {
    /**
     * amount is text, so totals need parsing first. date is kept in whatever form the caller
     * supplied.
     */
    private String date, cooperative, amount, remarks;

    public CPayments() {
    }

    public CPayments(String date, String cooperative, String amount, String remarks) {
        this.date = date;
        this.cooperative = cooperative;
        this.amount = amount;
        this.remarks = remarks;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCooperative() {
        return cooperative;
    }

    public void setCooperative(String cooperative) {
        this.cooperative = cooperative;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
