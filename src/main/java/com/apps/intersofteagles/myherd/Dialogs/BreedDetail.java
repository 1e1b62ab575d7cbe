/*
 * Shows one breeding record in a dialog. onCreateDialog looks the record up in DbHandler by the
 * "name" and "date" arguments and fills the inflated breed_detail views. It formats the cost and
 * then fades the parent's children in one after another. onActivityCreated attaches the DialogAnim
 * window animation. Both arguments must be present and getBreeding must return a record, because
 * getName and getBull_name are called outside any try.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;

public class BreedDetail extends DialogFragment {

    Breeding breeding;
    LinearLayout main;
    TextView heat1, heat2, pdate, drying, steam, due_date, code, name, bull, served, calving_status, pd_result, cost;
    DbHandler db;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
         db = new DbHandler(getActivity());

        View inflate = getActivity().getLayoutInflater().inflate(R.layout.breed_detail, null);
        breeding = db.getBreeding(getArguments().getString("name"), getArguments().getString("date"));

        main = (LinearLayout) inflate.findViewById(R.id.parent);
        heat1 = (TextView) inflate.findViewById(R.id.heat1);
        heat2 = (TextView) inflate.findViewById(R.id.heat2);
        pdate = (TextView) inflate.findViewById(R.id.pdate);
        steam = (TextView) inflate.findViewById(R.id.steam);
        drying = (TextView) inflate.findViewById(R.id.drying);
        due_date = (TextView) inflate.findViewById(R.id.due_date);
        code = (TextView) inflate.findViewById(R.id.code);
        name = (TextView) inflate.findViewById(R.id.cow_name);
        bull = (TextView) inflate.findViewById(R.id.bull_difficulty);
        served = (TextView) inflate.findViewById(R.id.date_served);

        calving_status = (TextView) inflate.findViewById(R.id.calved_status);
        pd_result = (TextView) inflate.findViewById(R.id.pd_result);
        cost = (TextView) inflate.findViewById(R.id.cost);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(inflate);

        // If reading the code fails, the field stays empty and the rest of the dialog still
        // builds.
        try {
            code.setText(breeding.getCode());
        } catch (Exception e) {

        }
        name.setText(breeding.getName());
        // All the dates, the results and the cost share one try, so the first exception leaves
        // every later field in this block unset.
        try {

            served.setText(DbHandler.displayDate(breeding.getDate()));
            heat1.setText(DbHandler.displayDate(breeding.getHc1()));
            heat2.setText(DbHandler.displayDate(breeding.getHc2()));
            pdate.setText(DbHandler.displayDate(breeding.getPd_date()));
            steam.setText(DbHandler.displayDate(breeding.getSteaming_date()));
            drying.setText(DbHandler.displayDate(breeding.getDrying_date()));
            due_date.setText(DbHandler.displayDate(breeding.getDate_due()));

            pd_result.setText(breeding.getPd_result());
            calving_status.setText(breeding.getCalving_status());
            // The cost appears with grouping, so "12500" shows as "Ksh 12,500".
            cost.setText("Ksh "+number(breeding.getCost()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        bull.setText(breeding.getBull_name());

        animateChilds(main);
        return builder.create();
    }

    /**
     * Parses the string as a double and formats it with thousands separators and no decimals, so
     * "1234567.8" gives "1,234,568". Null or non-numeric input comes back unchanged.
     */
    public String number(String s) {
        try {
            DecimalFormat format = new DecimalFormat("#,###");

            return format.format(Double.valueOf(s));
        } catch (Exception e) {
            return s;
        }
    }

    public void animateChilds(LinearLayout main) {
        try {
            for (int i = 0; i < main.getChildCount(); i++) {
                // Each child starts 100 ms after the one above it, so the third child (i = 2)
                // begins at 200 ms and is fully shown at 300 ms.
                int steppedDelay = i * 100;
                try {

                    View view = main.getChildAt(i);

                    // Alpha is set to zero before the animation starts, so the view does not show
                    // at full opacity during its start delay.
                    view.setAlpha(0f);
                    view.animate().alpha(1f).setDuration(100).setStartDelay(steppedDelay);

                } catch (Exception e) {

                }

            }

        } catch (Exception e) {

        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The dialog window exists by this point, after onCreateDialog. If the dialog or
            // window is missing, the exception is swallowed and the default animation stays.
            WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
            attr.windowAnimations = R.style.DialogAnim;
        } catch (Exception e) {

        }
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }
}
