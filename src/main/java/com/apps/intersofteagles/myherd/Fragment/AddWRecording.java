/*
 * Shows a form that creates or edits one cow's weight and height recording in the local database.
 * onCreateView looks up an existing recording from the "name" and "date" arguments; when one is
 * found it fills the form and relabels the button "EDIT". The cow is chosen in CowPicker, started
 * with request code 99, and onActivityResult turns the returned code into the cow field that the
 * submit handler reads. Submitting checks name and date, deletes the old row when editing, then
 * inserts a new "unsent" record. It then resets the form and nulls both cow and wRecording, so the
 * next submit counts as a new entry.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.CowPicker;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.WRecording;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class AddWRecording extends BaseFragment {
    TextView name, date;
    EditText weight, height;
    FragmentManager manager;
    /**
     * Selected cow, set either from the loaded recording or by onActivityResult; the submit
     * handler calls getName and getCowcode on it, and the name field is only filled at the points
     * where this is non-null.
     */
    Cow cow;
    Button add;
    DbHandler db;
    /**
     * Recording being edited, or null for a new one; its age, variance, status and idd are carried
     * over into the replacement record.
     */
    WRecording wRecording;
    /**
     * Created near the end of onCreateView, before any click on the date field can show it.
     */
    DatePickerDialog dpd;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, hence the +1: monthOfYear 0 and dayOfMonth 5 give "5/1/"
            // followed by the year.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };

    public AddWRecording() {
        new WRecording();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_wrecording, container, false);
        manager = getActivity().getSupportFragmentManager();
        db = new DbHandler(getActivity());
        // getArguments must be non-null here; a null result from getWRecording leaves the form
        // blank for a new entry.
        wRecording = db.getWRecording(getArguments().getString("name"), getArguments().getString(("date")));
        weight = (EditText) view.findViewById(R.id.weight);
        date = (TextView) view.findViewById(R.id.date);
        add = (Button) view.findViewById(R.id.add);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show(manager, "sd");
            }
        });

        name = (TextView) view.findViewById(R.id.name);
        height = (EditText) view.findViewById(R.id.height);
        // All cows are collected only to be handed to showEmptyMessage from BaseFragment.
        ArrayList data = new ArrayList<>();
        for (Cow animal : db.getCows()) {
            data.add(animal);
        }
        showEmptyMessage(data, "cow", "cow");

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    // Builds the replacement record: null id, cow name and code from the selected
                    // cow, weight, date and height from the fields, the carried-over fields of the
                    // edited recording (or nulls), and the sync flag "unsent".
                    final WRecording wRecording = new WRecording(
                            null,
                            cow.getName(),
                            cow.getCowcode(),
                            C.t(weight),
                            C.t(date),
                            AddWRecording.this.wRecording == null ? null : AddWRecording.this.wRecording.getAge(),
                            AddWRecording.this.wRecording == null ? null : AddWRecording.this.wRecording.getVariance(),
                            AddWRecording.this.wRecording == null ? null : AddWRecording.this.wRecording.getStatus(),
                            "unsent",
                            AddWRecording.this.wRecording == null ? null : AddWRecording.this.wRecording.getIdd(),
                            C.t(height)
                    );
                    // When editing, the old row in "weight_records" is deleted by its cow id, date
                    // and idd before the insert below.
                    if(AddWRecording.this.wRecording != null){
                        AddWRecording.this.db.delete(
                            "id",
                                "date",
                                AddWRecording.this.wRecording.getCow_id(),
                                AddWRecording.this.wRecording.getDate(),
                                "weight_records",
                                AddWRecording.this.wRecording.getIdd()
                        );
                    }
                    db.addWRecording(wRecording);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    // Nulling cow and the edited recording makes the next submit a plain insertion
                    // with no delete.
                    name.setText("");
                    date.setText("");
                    cow = null;
                    AddWRecording.this.wRecording = null;
                    weight.setText("");
                    height.setText("");
                } else {
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (wRecording != null) {
            // If no cow matches the stored code, cow is null and toString throws; the catch shows
            // a toast and leaves the name field empty, so validation blocks submit until a cow is
            // picked.
            cow = db.getCowByCode(wRecording.getCow_id());
            try {
                name.setText(cow.toString());
            }catch (Exception e){
                Toast.makeText(getActivity(), "The cow was not found", Toast.LENGTH_SHORT).show();
            }
            // The stored date is reformatted through MDate.getMisc for display.
            date.setText(new MDate(wRecording.getDate()).getMisc());
            weight.setText(wRecording.getWeight());
            height.setText(wRecording.getHeight());
            add.setText("EDIT");
        }

        // The picker opens on today's date.
        Calendar calendar = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(
                listener,
                calendar.get(Calendar.YEAR), // Initial year selection
                calendar.get(Calendar.MONTH), // Initial month selection
                calendar.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cowPicker = new Intent(getActivity(), CowPicker.class);
                // Request code 99 must match the check in onActivityResult.
                startActivityForResult(cowPicker, 99);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 99 is handled; cancelled or other results
        // change nothing.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("code");
            if (code != null) {
                cow = db.getCowByCode(code);
                if (cow != null) {
                    // A cow whose status equals C.unsent is refused. A message pointing to
                    // HerdActivity is shown, and the selection is cleared so it cannot be
                    // submitted.
                    if (cow.getStatus().equals(C.unsent)) {
                        C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                        cow = null;
                        name.setText("");
                    } else {
                        // A picked cow shows getName, whereas a loaded recording shows
                        // cow.toString().
                        name.setText(cow.getName());
                    }
                }
            }
        }
    }

    /**
     * Only the name and date text are checked, so weight and height may be empty; both checks
     * always run so each empty field gets its error at once.
     */
    public boolean formValidated() {
        boolean ok = true;

        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            ok = false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            ok = false;
        }
        return ok;
    }

}
