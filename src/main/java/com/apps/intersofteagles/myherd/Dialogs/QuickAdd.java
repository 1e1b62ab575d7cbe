package com.apps.intersofteagles.myherd.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.apps.intersofteagles.myherd.Activity.AddActivity;

/**
 * Lists the common records and opens the add form of the one picked.
 */
public class QuickAdd extends DialogFragment {
    String[] records = new String[]{"Cow", "Milk record", "Milk sale", "Breeding", "Treatment", "Consumption", "Expense"};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Quick add")
                .setItems(records, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), AddActivity.class).putExtra("msg", records[which]));
                    }
                })
                .setNegativeButton("CANCEL", null)
                .create();
    }
}
