/*
 * Shows a form for recording an income item with a name, cost and date. The form is either blank
 * or pre-filled from the stored income whose name arrives in the fragment arguments under "name".
 * onCreateView loads that record, wires the date field to a date picker and wires the button to a
 * save handler that runs formValidated first. Saving an existing record deletes its old row and
 * adds a new one with the same id, marked "unsent", while a blank form simply adds. After each
 * save the form is emptied and the loaded record is dropped, so the next save is a plain add.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.POJOs.WTarget;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class Addincome extends Fragment {
    EditText cost;
    TextView date;
    EditText name;
    Button add;
    DbHandler db;
    /**
     * The record being edited, or null when adding; set from the arguments in onCreateView and set
     * back to null after a save.
     */
    OtherIncome income;
    DatePickerDialog dpd;

    public Addincome() {
        new WTarget();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_income, container, false);
        db = new DbHandler(getActivity());
        // getOtherIncome looks the record up by the name passed in the arguments; a null result
        // leaves the form blank for a new entry.
        income = db.getOtherIncome(getArguments().getString("name"));
        cost = (EditText) v.findViewById(R.id.cost);
        name = (EditText) v.findViewById(R.id.name);
        date = (TextView) v.findViewById(R.id.date);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dpd is built at the end of onCreateView, before the view can receive a click, so
                // it is set by the time this runs.
                dpd.show(getActivity().getSupportFragmentManager(), "Select date");
            }
        });
        C.setOptions(name, new String[]{"Manure", "Excess fodder", "Biogas", "Farm visits", "Consultancy", "Cooperative dividends", "AI Services", "Other"});
        add = (Button) v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    // The new record carries the edited record's id, or null for a new entry, so
                    // an edit replaces the row under the same id.
                    OtherIncome oi = new OtherIncome(C.t(date),
                            C.t(name), C.t(cost),
                            "unsent", income == null ? null : income.getId());
                    // When editing, the old row is deleted before the new one is added, matched by
                    // item name, date, table "income" and id.
                    if (income != null)
                        db.delete("name", "date", income.getItem(),
                                income.getDate(), "income", income.getId());
                    db.addIncome(oi);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    // Fields are cleared after saving and income is reset, so another save adds a
                    // new record.
                    income = null;
                    name.setText("");
                    cost.setText("");
                    date.setText("");
                } else {
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Pre-filling happens after the listeners are attached, and the button label changes to
        // EDIT to show that saving will replace an existing record.
        if (income != null) {
            name.setText(income.getItem());
            cost.setText(income.getCost());
            date.setText(new MDate(income.getDate()).getMisc());
            add.setText("EDIT");
        }
        Calendar calendar = Calendar.getInstance();

        // The picker opens on today's date and reports the chosen date to listener.
        dpd = DatePickerDialog.newInstance(
                listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        return v;
    }

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The picker month is zero-based, hence the +1: day 5 with monthOfYear 2 gives
                // "5/3/" followed by the year.
                date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);

        }
    };

    /**
     * Checks every field instead of stopping at the first empty one, so each empty field shows its
     * own error; returns true only when name, date and cost are all non-empty.
     */
    public boolean formValidated() {
        boolean receive = true;

        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            receive = false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            receive = false;
        }
        if (TextUtils.isEmpty(cost.getText().toString())) {
            cost.setError("Required**");
            receive = false;
        }
        return receive;
    }
}
