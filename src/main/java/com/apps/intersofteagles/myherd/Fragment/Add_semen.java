package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Semen;
import com.apps.intersofteagles.myherd.R;

/**
 * Adds a bull's semen to the catalog, or edits the entry whose bull code comes in the "date"
 * argument.
 */
public class Add_semen extends BaseFragment {
    EditText bull_name, bull_code, breed, straws, cost;
    Button add;
    DbHandler db;
    Semen semen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_semen, container, false);
        db = new DbHandler(getActivity());
        Bundle bundle = getArguments();
        semen = bundle.getString("date") == null ? null : db.getSemen(bundle.getString("date"));

        bull_name = v.findViewById(R.id.bull_name);
        bull_code = v.findViewById(R.id.bull_code);
        breed = v.findViewById(R.id.breed);
        straws = v.findViewById(R.id.straws);
        cost = v.findViewById(R.id.cost);
        add = v.findViewById(R.id.add);

        if (semen != null) {
            bull_name.setText(semen.getBull_name());
            bull_code.setText(semen.getBull_code());
            breed.setText(semen.getBreed());
            straws.setText(semen.getStraws());
            cost.setText(semen.getCost());
            add.setText("EDIT");
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    if (semen != null) {
                        db.deleteSemen(semen.getBull_code());
                    }
                    db.addSemen(new Semen(bull_name.getText().toString().trim(), bull_code.getText().toString().trim(),
                            breed.getText().toString().trim(), straws.getText().toString(), cost.getText().toString(),
                            "unsent", semen == null ? "none" : semen.getId()));
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    if (semen != null) {
                        getActivity().finish();
                    } else {
                        bull_name.setText("");
                        bull_code.setText("");
                        breed.setText("");
                        straws.setText("");
                        cost.setText("");
                    }
                }
            }
        });
        return v;
    }

    public boolean formValidated() {
        boolean valid = true;
        for (EditText field : new EditText[]{bull_name, bull_code, breed, straws, cost}) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError("Required");
                valid = false;
            }
        }
        return valid;
    }
}
