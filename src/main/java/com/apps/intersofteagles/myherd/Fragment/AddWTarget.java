/*
 * Shows a form that creates or edits a weight target, made of a month count and a weight, in the
 * local database. onCreateView looks up an existing target from the "name" argument; when found it
 * fills both fields and relabels the button "EDIT". On submit, both fields must be filled; a new
 * WTarget marked "unsent" is built, keeping the existing row id when editing, and passed to
 * addWTarget before the fields are cleared.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.WTarget;
import com.apps.intersofteagles.myherd.R;

public class AddWTarget extends Fragment {
    EditText weight, months;
    Button add;
    DbHandler db;
    /**
     * Loaded once in onCreateView and not reset after a submit, so every later submit in the same
     * view still carries its row id.
     */
    WTarget wTarget;


    public AddWTarget() {
        new WTarget();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_wtarget, container, false);
        db = new DbHandler(getActivity());
        // getArguments must be non-null; a null result means a new target.
        wTarget = db.getWTarget(getArguments().getString("name"));
        months = (EditText) view.findViewById(R.id.name);
        weight = (EditText) view.findViewById(R.id.weight);
        add = (Button) view.findViewById(R.id.add);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    // The fifth argument is the row id of the loaded target, or null for a new
                    // one.
                    final WTarget target = new WTarget(
                            null,
                            C.t(months),
                            C.t(weight),
                            "unsent",
                            wTarget == null ? null : wTarget.getRow_id()
                    );
                    db.addWTarget(target);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    months.setText("");
                    weight.setText("");}
                    else {
                        Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                    }
                }
        });

        if (wTarget != null) {
            months.setText(wTarget.getMonths());
            weight.setText(wTarget.getWeight());
            add.setText("EDIT");
        }

        return view;
    }

    /**
     * Both checks always run, so each empty field shows its own error.
     */
    public boolean formValidated(){
        boolean ok = true;

        if (TextUtils.isEmpty(weight.getText().toString())) {
            weight.setError("Required");
            ok = false;
        }
        if (TextUtils.isEmpty(months.getText().toString())) {
            months.setError("Required**");
            ok = false;
        }
        return ok;
    }

}
