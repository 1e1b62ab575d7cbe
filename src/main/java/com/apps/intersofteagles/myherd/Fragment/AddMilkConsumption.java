/*
 * A form for recording the milk fed to a calf on one day, split into am, pm and noon amounts. If
 * the "name" and "date" arguments match a stored record, the form opens filled in, and saving
 * deletes the old rows before inserting new ones. The calf comes back from CowPicker through
 * onActivityResult, and the date comes from the picker listener. Both paths call
 * findExistingRecords, which shows amounts already stored as hints. Saving inserts one row per
 * filled period and marks the rows unsent. It then clears the amounts, the calf, cow and record,
 * so the next save is a new entry.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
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
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class AddMilkConsumption extends BaseFragment {
    TextView date;
    TextView select_cow;
    EditText am, pm, noon;
    /**
     * Holds am, pm and noon in that order; formValidated uses it to check that at least one amount
     * is filled.
     */
    EditText[] periods;
    Button add;
    DbHandler db;
    Cow cow;
    /**
     * Non-null means the form is editing a stored entry; it is set from the arguments in
     * onCreateView and cleared after each save.
     */
    Milk_record record;
    DatePickerDialog dpd;
    /**
     * The picker's month is zero-based, so it is shifted by one: day 5 with monthOfYear 0 becomes
     * "5/1/" followed by the year. Hints are refreshed because the date in the lookup has changed.
     */
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            findExistingRecords();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_milk, container, false);

        db = new DbHandler(getActivity());
        Bundle arguments = getArguments();
        // A null result means no stored record matches, so the form starts empty and saving only
        // inserts.
        record = db.getCMilkrecord(arguments.getString("name"),
                arguments.getString("date"));


        select_cow = (TextView) rootView.findViewById(R.id.select_cow);
        date = (TextView) rootView.findViewById(R.id.date);
        am = (EditText) rootView.findViewById(R.id.am);
        pm = (EditText) rootView.findViewById(R.id.pm);
        noon = (EditText) rootView.findViewById(R.id.noon);
        add = (Button) rootView.findViewById(R.id.add);
        periods = new EditText[]{am, pm, noon};
        select_cow.setHint("Select Calf");

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show(getActivity().getSupportFragmentManager(), "sd");
            }
        });

        select_cow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Request code 99 is checked again in onActivityResult; the picker is limited to
               // the C.CALF category.
               Intent intent=new Intent(getActivity(), CowPicker.class).putExtra("cat", C.CALF);
               startActivityForResult(intent,99);
            }
        });
        List<Cow> cowList = db.getCows();
        // The full list from getCows is passed here, not only calves.
        showEmptyMessage(cowList,"cow","cow");
        // Amounts are turned into text by joining them to an empty string. The calf is looked up
        // by the record's code so a save can pass formValidated without a new pick.
        if (record != null) {
            am.setText("" + record.getAM());
            pm.setText("" + record.getPM());
            noon.setText("" + record.getNoon());
            date.setText("" + record.getDate());
            select_cow.setText(record.getName());
            // If the code no longer resolves, cow stays null and formValidated blocks the save.
            cow = db.getCowByCode(record.getCode());
        }

       add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    if(record!=null){
                        // The old rows are removed first so that saving replaces them instead of
                        // adding a second set, here and on the server. The keys are the record's
                        // original name and date, not the edited ones.
                        db.deleteCMILK(record.getName(),record.getDate());//delete the old record then insert later
                        db.addDelete(record.getId(), "calf_feeding_milk");
                    }
                    // Only periods with a filled box get a row. Double.valueOf throws
                    // NumberFormatException if the text is not a number.
                    if (!TextUtils.isEmpty(am.getText().toString())) {
                       db.insertCMilk(cow.getCowcode(),cow.getName(), date.getText().toString(), "am",
                               Double.valueOf(am.getText().toString()));
                    }

                    if (!TextUtils.isEmpty(pm.getText().toString())) {
                        db.insertCMilk(cow.getCowcode(),cow.getName(), date.getText().toString(), "pm",
                                Double.valueOf(pm.getText().toString()));
                    }

                    if (!TextUtils.isEmpty(noon.getText().toString())) {
                        db.insertCMilk(cow.getCowcode(),cow.getName(), date.getText().toString(), "noon",
                                Double.valueOf(noon.getText().toString()));
                    }
                    MainActivity.modified=true;
                    // The status "unsent" is written for the calf's feeding rows keyed by its cow
                    // code and the date in database form.
                    db.updateStatus("calf_feeding_milk", "id", cow.getCowcode(), "date",
                            DbHandler.getDate(date.getText().toString()), "unsent");

                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    am.setText("");
                    pm.setText("");
                    noon.setText("");
                    // The date is left as it is, so several calves can be entered for the same day
                    // one after another.
                    select_cow.setText("");
                    cow = null;
                    record = null;
                    // Brings the hints back to "0 lts" because the stored amounts no longer apply
                    // once cow is null.
                    resetHints();

                }
            }


        });

        // The picker opens on today's date. It is built before any click can reach the date
        // listener, so dpd is set by the time it is shown.
        Calendar now = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests, or a cancelled picker, are ignored. A missing "code" extra
        // or an unknown code leaves the form as it was.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            String id = data.getStringExtra("code");
            if (id != null) {
                cow = db.getCowByCode(id);
                if (cow != null) {
                    // A calf whose status is unsent is refused. A message pointing to HerdActivity
                    // is shown and the selection is cleared.
                    if (cow.getStatus().equals(C.unsent)) {
                        C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                        cow = null;
                        select_cow.setText("");
                    } else {
                        select_cow.setText(cow.getName());
                        findExistingRecords();
                    }
                }
            }
        }
    }

    /**
     * Every check runs without stopping early, so all errors show at once. The final cow check
     * catches a filled calf name with no resolved cow, as after a prefill whose code was not
     * found.
     */
    public boolean formValidated() {
        boolean valid = true;
        if (TextUtils.isEmpty(select_cow.getText().toString())) {
            select_cow.setError("Required");
            valid = false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            valid = false;
        }

        boolean hasOneEntry = false;
        for (EditText name : periods) {
            if (!TextUtils.isEmpty(name.getText().toString())) {
                hasOneEntry = true;
                break;
            }
        }

        if (!hasOneEntry) {
            Toast.makeText(getActivity(), "Fill in at least one record e.g AM", Toast.LENGTH_LONG).show();
            valid = false;
        }
        if (cow == null) {
            Toast.makeText(getActivity(), "Select a cow that exists", Toast.LENGTH_SHORT).show();
            Toast.makeText(getActivity(), "Ensure you have added a cow in cow records before trying to use it", Toast.LENGTH_LONG).show();
            valid = false;
        }

        return valid;
    }

    public void resetHints(){
        // getNumber(0d) gives "0", so each hint reads "0 lts".
        am.setHint(String.format("%s lts",getNumber(0d)));
        pm.setHint(String.format("%s lts",getNumber(0d)));
        noon.setHint(String.format("%s lts",getNumber(0d)));
    }

    /**
     * Needs both a calf and a date. Hints are reset first so amounts from an earlier calf or date
     * do not linger. The lookup uses the calf's name and the date turned into database form by
     * MDate. Only amounts above zero replace the "0 lts" hint.
     */
    public void findExistingRecords(){
        if(cow!=null&&!TextUtils.isEmpty(date.getText().toString())) {
            resetHints();
            Milk_record milk_record = db.getCMilkrecord(cow.getName(),
                    new MDate(date.getText().toString()).getDBdate());
            if (milk_record != null) {
                if(milk_record.getAM()>0){
                    am.setHint(String.format("%s lts",getNumber(milk_record.getAM())));
                }
                if(milk_record.getPM()>0){
                    pm.setHint(String.format("%s lts",getNumber(milk_record.getPM())));
                }
                if(milk_record.getNoon()>0){
                    noon.setHint(String.format("%s lts",getNumber(milk_record.getNoon())));
                }
            }
        }else {
            resetHints();
        }
    }

    public String getNumber(Double number){
        // Groups thousands and keeps at most one decimal, with no trailing zero: 1234.56 gives
        // "1,234.6" and 2.0 gives "2".
        return new DecimalFormat("#,###.#").format(number);
    }

}
