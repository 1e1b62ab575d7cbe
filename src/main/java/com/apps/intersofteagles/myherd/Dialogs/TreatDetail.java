/*
 * Shows one treatment record in a dialog built from the treat_detail layout, with a close button
 * that dismisses it. The record is found by the cow name and date in the arguments. For the
 * disease label, the name of the Disease row that DbHandler finds by the treatment's disease id
 * wins. The disease text stored on the treatment itself is the fallback.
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

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.R;

public class TreatDetail extends DialogFragment {

    ImageButton close;
    TextView diagnosis, treatment, vet, cost, name, disease;
    Treatment treatments;
    DbHandler db;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        db = new DbHandler(getActivity());
        treatments = db.getTreatment(getArguments().getString("name"), getArguments().getString("date"));
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.treat_detail, null);
        close = (ImageButton) view.findViewById(R.id.close);
        vet = (TextView) view.findViewById(R.id.vet);
        cost = (TextView) view.findViewById(R.id.cost);
        diagnosis = (TextView) view.findViewById(R.id.diagnosis);
        treatment = (TextView) view.findViewById(R.id.treatment);
        name = (TextView) view.findViewById(R.id.name);
        disease = (TextView) view.findViewById(R.id.disease);

        vet.setText(treatments.getVet());
        // Each cost is appended to an empty string, so it prints whatever type the getter returns;
        // a vet cost of 500 and a drug cost of 1200 give "Vet: Ksh 500,  Drugs: Ksh 1200".
        cost.setText(String.format("Vet: Ksh %s,  Drugs: Ksh %s", treatments.getVet_cost()+"", treatments.getDrug_cost()+""));
        diagnosis.setText(treatments.getDiagnosis());
        treatment.setText(treatments.getTreatment());
        name.setText(treatments.getName());
        Disease disease1 = db.getDisease(treatments.getDisease_id());
        // Order matters: the stored text is written first and then overwritten when the lookup
        // finds a Disease, so if neither exists the field keeps its layout text.
        if(treatments.getDisease() != null)
            disease.setText(treatments.getDisease());
        if(disease1 != null)
            disease.setText(disease1.getName());
        builder.setView(view);
        final Dialog d = builder.create();
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        return d;
    }
}
