/*
 * Keeps a user's billing state: whether the account is chargeable or on trial, two payment amounts
 * and two payment times. The object writes itself to the Firebase Realtime Database under
 * accounts/payment/ followed by the signed-in user's uid. The full constructor resolves that
 * reference when it runs. updateFinalPayment saves the object there and reports the outcome to the
 * given listeners. Payment times are epoch milliseconds held as strings.
 */
package com.apps.intersofteagles.myherd.POJOs;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Payment {

    private boolean chargeable;
    private boolean trial;
    private int pay1 = 0;
    private int pay2 = 0;
    private String payday1;
    private String payday2;
    DatabaseReference payment_ref;

    public Payment(){

    }

    /**
     * A null date defaults to the current time in epoch milliseconds, written as a decimal string.
     */
    public Payment(boolean chargeable, boolean trial, int payed, int payed_last, String date_tt, String date_uu){
        //time if null gets current
        date_tt = date_tt == null?Long.toString(System.currentTimeMillis()):date_tt;
        date_uu = date_uu == null?Long.toString(System.currentTimeMillis()):date_uu;
        this.chargeable = chargeable;
        this.trial = trial;
        this.pay1 = payed;
        this.pay2 = payed_last;
        this.payday1 = date_tt;
        this.payday2 = date_uu;
        // Needs a signed-in user: FirebaseAuth.getCurrentUser() returns null otherwise, and
        // calling getUid() on it would throw.
        payment_ref = FirebaseDatabase.getInstance().getReference().child("accounts").child("payment").
                child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /**
     * Builds a map with the six billing keys; payment_ref is not included.
     */
    public Map<String, Object> toMap(){
        HashMap<String, Object> photoMap = new HashMap<>();
        photoMap.put("chargeable", chargeable);
        photoMap.put("trial", trial);
        photoMap.put("pay1", pay1);
        photoMap.put("pay2", pay2);
        photoMap.put("payday1", payday1);
        photoMap.put("payday2", payday2);
        return photoMap;
    }

    public boolean isNewMonth() {
        int current_month, last_pay_month;
        current_month = Calendar.getInstance().get(Calendar.MONTH);
        last_pay_month = Calendar.getInstance().get(Calendar.MONTH);
        return current_month != last_pay_month;
    }

    public void updateFinalPayment(OnSuccessListener<Void> listener, OnFailureListener listener2){
        // setValue runs asynchronously, so success or failure reaches the two listeners only after
        // this method has returned.
        payment_ref.setValue(this).addOnSuccessListener(listener)
                .addOnFailureListener(listener2);
    }

    public void updateDate2(){
        // Stamps the current epoch milliseconds locally; nothing is stored remotely until
        // updateFinalPayment runs.
        payday2 = Long.toString(System.currentTimeMillis());
    }
    public void updateDate1(){
        payday1 = Long.toString(System.currentTimeMillis());
    }

    /*setters and getters*/
    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public boolean isChargeable() {
        return chargeable;
    }

    public void setChargeable(boolean chargeable) {
        this.chargeable = chargeable;
    }

    public int getPay1() {
        return pay1;
    }

    public void setPay1(int pay1) {
        this.pay1 = pay1;
    }

    public int getPay2() {
        return pay2;
    }

    public void setPay2(int pay2) {
        this.pay2 = pay2;
    }

    public String getPayday1() {
        return payday1;
    }

    public void setPayday1(String payday1) {
        this.payday1 = payday1;
    }

    public String getPayday2() {
        return payday2;
    }

    public void setPayday2(String payday2) {
        this.payday2 = payday2;
    }
}
