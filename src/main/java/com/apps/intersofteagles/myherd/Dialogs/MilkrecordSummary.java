/*
 * Shows a summary of milk records from strings the caller puts in the arguments under "date",
 * "cows", "avg", "high", "low" and "total"; nothing is computed here. The highest and lowest lines
 * go through setNameAndValue, which colours their bracketed leading part blue, while the other
 * values are shown as given. A close button dismisses the dialog, and onActivityCreated sets its
 * window animation.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.List;

public class MilkrecordSummary extends DialogFragment {
    ImageButton close;
    TextView date,no_of_cows,average,highest,lowest,total;
    List<Milk_record> list;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

//        init
        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The arguments must be set by the caller; a missing key gives a null string, which
        // setText shows as empty.
        Bundle extra =getArguments();

        final View view = inflater.inflate(R.layout.milkrecord_summary,null);
        close = (ImageButton)view.findViewById(R.id.close);
        date  = (TextView)view.findViewById(R.id.date);
        no_of_cows  = (TextView)view.findViewById(R.id.cows);
        average  = (TextView)view.findViewById(R.id.average);
        highest  = (TextView)view.findViewById(R.id.highest);
        lowest  = (TextView)view.findViewById(R.id.lowest);
        total  = (TextView)view.findViewById(R.id.total);
        date.setText(extra.getString("date"));
        no_of_cows.setText(extra.getString("cows"));
        average.setText(extra.getString("avg"));
        setNameAndValue(extra.getString("high"),highest);
        setNameAndValue(extra.getString("low"),lowest);
        total.setText(extra.getString("total"));

        builder.setView(view);
        final Dialog dialog = builder.create();
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Formats with digit grouping and two decimals in the default locale, e.g. 1234.5 gives
     * "1,234.50" and 0.5 gives ".50", because "#" allows no leading zero. A value DecimalFormat
     * cannot format falls back to toString.
     */
    public String d(Object value) {
        String pattern = "#,###.00";
        DecimalFormat format = new DecimalFormat(pattern);
        try {
            return format.format(value);
        } catch (Exception e) {
            return value.toString();
        }
    }

    public void setNameAndValue(String line, TextView textView){

        // Colours up to and including the first ']': for "[Daisy] 12" last is 7, so "[Daisy]"
        // turns blue. Without a ']' indexOf gives -1 and last is 0, so the span would cover no
        // characters.
        int last = line.indexOf("]")+1;

        Spannable priceSpan = new SpannableString(line);
        priceSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0, last,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(priceSpan, TextView.BufferType.SPANNABLE);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists only after onCreateDialog, so the animation is set here.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnim;  //style id
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }
}
