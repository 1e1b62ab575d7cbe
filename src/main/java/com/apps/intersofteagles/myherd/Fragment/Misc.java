/*
 * Shows herd summary figures read from DbHandler: the current month's name, counts of cows,
 * treatments, deaths, expected calvings, drying, steaming and PD records, and the dates of the
 * first vaccination and deworming records returned. onCreateView binds the views, sets the month
 * label and calls refreshData, which can be called again to overwrite every figure.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;

public class Misc extends Fragment {

    DbHandler db;

    TextView pd, drying, steaming, month, cows, treats, deaths, expect, last_dewo, last_vacc;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        db = new DbHandler(getActivity());

        View v = inflater.inflate(R.layout.misc, container, false);

        cows = v.findViewById(R.id.no_of_inmates);
        treats = v.findViewById(R.id.no_of_treatments);
        deaths = v.findViewById(R.id.no_of_deaths);
        expect = v.findViewById(R.id.expectant);
        last_dewo = v.findViewById(R.id.no_of_staff);
        last_vacc = v.findViewById(R.id.no_of_clients);
        month = v.findViewById(R.id.month);
        drying = v.findViewById(R.id.drying);
        pd = v.findViewById(R.id.pd);
        steaming = v.findViewById(R.id.steaming);

        // MDate is given the current time in milliseconds, as a string, to derive the month name.
        month.setText("This " + new MDate(String.valueOf(System.currentTimeMillis())).getMonthName());

        refreshData();

        return v;
    }

    public void refreshData() {

        // An empty list makes get(0) throw; the catch leaves the vaccination text as it was, and
        // the deworming block below works the same way.
        try {
            Vaccination vac = db.getVaccinations("ALL", null).get(0);
            last_vacc.setText(new MDate(vac.getDate()).smartDate());
        } catch (Exception e) {
        }

        // Each count is the size of the list DbHandler returns, so an empty list shows 0.
        cows.setText(String.valueOf(db.getCows().size()));

        try {
            Deworm dewo = db.getDeworms("ALL", null).get(0);
            last_dewo.setText(new MDate(dewo.getDate()).smartDate());
        } catch (Exception e) {
        }

        deaths.setText(String.valueOf(db.getDeathsM().size()));

        treats.setText(String.valueOf(db.getTreatments("ALL", null).size()));

        expect.setText(String.valueOf(db.getCalving().size()));

        drying.setText(String.valueOf(db.getDrying().size()));

        steaming.setText(String.valueOf(db.getSteaming().size()));

        pd.setText(String.valueOf(db.getPD().size()));

    }
}
