/*
 * Shows a form that records or edits a cash advance for a staff member in the local database.
 * onCreateView looks up an existing advance from the "name" and "date" arguments. When found it
 * fills the form, disables the name and date fields so only the amount can change, and relabels
 * the button "EDIT". The name field auto-completes from staff names, and a text watcher colours it
 * by whether the typed name matches a stored staff member. Submitting checks name and date,
 * deletes the old advance by its name and date when editing, then inserts a new advance marked
 * "unsent".
 */
package com.apps.intersofteagles.myherd.Fragment;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Advance;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class Add_advance extends BaseFragment {
    TextView date;
    AutoCompleteTextView name;
    EditText amount;
    FragmentManager manager;
    Button add;
    DbHandler db;
    /**
     * Advance being edited, or null; it is not reset after a submit, so later submits in the same
     * view delete and replace it again.
     */
    Advance mAdvance ;


    public Add_advance() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        manager = getActivity().getSupportFragmentManager();
        db = new DbHandler(getActivity());
        Bundle bundle = getArguments();
        // Arguments must be non-null; a null result from getAdvence means a new entry.
        mAdvance = db.getAdvence(bundle.getString("name"), bundle.getString("date"));
        View view = inflater.inflate(R.layout.add_advance, container, false);
        date = (TextView) view.findViewById(R.id.date);
        add = (Button) view.findViewById(R.id.add);
        amount = (EditText) view.findViewById(R.id.amount);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dpd is assigned at the end of onCreateView, before any click can reach here.
                dpd.show(manager, "Select date");
            }
        });

        name = (AutoCompleteTextView) view.findViewById(R.id.name);
        name.addTextChangedListener(namewatcher);
        // Staff names serve both as input to showEmptyMessage and as the suggestion list for the
        // name field.
        ArrayList staff = new ArrayList<>();
        for(Staff member: db.getStaff())
            staff.add(member.getName());
        showEmptyMessage(staff, "staff", "staff");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, staff);
        name.setAdapter(adapter);
        // Suggestions appear after the first typed character.
        name.setThreshold(1);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    // Date, name and amount go in as raw text; the last argument is the edited
                    // advance's id, or the string "none" for a new one.
                    final Advance advance = new Advance(
                            date.getText().toString(),
                            name.getText().toString(),
                            amount.getText().toString(),
                            "unsent",
                            mAdvance == null ? "none" : mAdvance.getId()
                    );
                    // The old row is found by its stored name and date, which is why those two
                    // fields are locked in edit mode.
                    if(mAdvance != null){
                        db.deleteAdvence(mAdvance.getName(), mAdvance.getDate());
                    }
                    db.addAdvance(advance);
                    // The date is left in place, so several advances can be entered for the same
                    // day in a row.
                    name.setText("");
                    amount.setText("");
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });

        if(mAdvance != null){
            date.setText(new MDate(mAdvance.getDate()).getMisc());
            name.setText(mAdvance.getName());
            amount.setText(mAdvance.getAmount());
            // Locking name and date keeps the user from changing the values the old row is
            // identified by.
            name.setEnabled(false);
            date.setEnabled(false);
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
        return view;
    }

    DatePickerDialog dpd;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so monthOfYear 2 and dayOfMonth 9 give "9/3/" followed by
            // the year.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };
    /**
     * Only name and date are required, so an empty amount passes; both checks always run.
     */
    public boolean formValidated(){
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

    TextWatcher namewatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text is skipped, so the last colour stays when the field is cleared.
            if(s.length() > 0){
                Staff staff = null;
                try{
                    // The text is upper-cased before lookup, and any exception from the lookup is
                    // treated like no match.
                    staff = db.getStaffByName(s.toString().toUpperCase());
                }catch (Exception e){}
                if(staff != null){
                    name.setTextColor(getResources().getColor(R.color.normal));
                }else{
                    name.setTextColor(getResources().getColor(R.color.error));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
