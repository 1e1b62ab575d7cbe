/*
 * Holds subscription charges (a starter amount, a monthly amount and a trial flag) that belong
 * under the Firebase path accounts/charges. The editor constructor starts three one-time reads
 * whose callbacks fill the fields later, and the monthly callback also saves its value to shared
 * preferences under "pay2". toMap returns the fields under the same keys as the child nodes those
 * reads use.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class Charges {
    private int starter,monthly;
    private boolean trial_enabled;

    DatabaseReference charges_ref;

    public Charges(int starter, int monthly, boolean trial_enabled) {
        this.starter = starter;
        this.monthly = monthly;
        this.trial_enabled = trial_enabled;

        // This constructor only builds the reference; it writes nothing to Firebase.
        charges_ref = FirebaseDatabase.getInstance().getReference().child("accounts").child("charges");
    }

    public Charges(SharedPreferences.Editor editor){

        // The reads are asynchronous, so right after this constructor returns the fields still
        // hold 0 and false. The three callbacks are independent and may finish in any order.
        charges_ref = FirebaseDatabase.getInstance().getReference().child("accounts").child("charges");

        //Get monthly first
        charges_ref.child("monthly").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Integer monthly_value = snapshot.getValue(Integer.class);
                // A missing value leaves monthly unchanged, and nothing is saved to preferences.
                if (monthly_value != null) {
                    monthly = monthly_value;
                    //save the monthly charge to shared preferences
                    editor.putInt("pay2",monthly_value).commit();
                }
            }

            // A cancelled read is ignored, so the field keeps its default of 0.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        charges_ref.child("starter").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Integer starter_value = snapshot.getValue(Integer.class);
                if (starter_value != null) {
                    // Unlike monthly, the starter value is kept only in memory and never saved to
                    // preferences.
                    starter = starter_value;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        charges_ref.child("trial_enabled").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Boolean trial_enabled_value = snapshot.getValue(Boolean.class);
                if (trial_enabled_value != null) {
                    // The trial flag likewise stays only in this object and defaults to false if
                    // the node is missing.
                    trial_enabled = trial_enabled_value;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Leaves charges_ref null and all fields at 0 or false.
     */
    public Charges(){

    }

    public Map<String,Object> toMap(){
        Map<String,Object> map = new HashMap<>();
        map.put("starter",starter);
        map.put("monthly",monthly);
        map.put("trial_enabled",trial_enabled);

        return map;
    }

    public int getStarter() {
        return starter;
    }

    public void setStarter(int starter) {
        this.starter = starter;
    }

    public int getMonthly() {
        return monthly;
    }

    public void setMonthly(int monthly) {
        this.monthly = monthly;
    }

    public boolean isTrial_enabled() {
        return trial_enabled;
    }

    public void setTrial_enabled(boolean trial_enabled) {
        this.trial_enabled = trial_enabled;
    }
}
