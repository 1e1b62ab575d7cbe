/*
 * Shows a read-only milk sales summary dialog from the milksale_summary layout. The strings passed
 * in the arguments under "ttm" and "ttc" go into the total milk and total cost fields, and a close
 * button dismisses the dialog.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.R;

public class MilksaleSummry extends DialogFragment {

    ImageButton close;
    TextView total_milk,total_cost;
    String ttm,ttc;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both totals arrive as ready-made text, so the caller must do any number formatting
        // before it builds the arguments.
        ttm=getArguments().getString("ttm");
        ttc=getArguments().getString("ttc");

        final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LayoutInflater inflater=getActivity().getLayoutInflater();
        final View view=inflater.inflate(R.layout.milksale_summary,null);
        close=(ImageButton)view.findViewById(R.id.close);
        total_milk=(TextView) view.findViewById(R.id.total_milk);
        total_cost=(TextView) view.findViewById(R.id.total_cost);

        total_cost.setText(ttc);
        total_milk.setText(ttm);
        builder.setView(view);
        final Dialog d=builder.create();

        // The listener captures d, so the dialog must be created before the listener is attached.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });



        return d;
    }
}
