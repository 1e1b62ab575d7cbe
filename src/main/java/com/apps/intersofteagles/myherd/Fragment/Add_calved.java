/*
 * Records a calving: the user picks an insemination from an autocomplete list and enters the
 * calf's name, code, sex, weight, colour, breed and date. Saving stores a Calved record and also a
 * cow built from it. When the "name" and "date" arguments match an existing calving, the form
 * loads it and a save replaces it, removing the old calving and the cow under the old calf code
 * first. Two text watchers check the calf code and name against existing cows as they are typed
 * and set flags that formValidated reads to block duplicates.
 */
package com.apps.intersofteagles.myherd.Fragment;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Calved;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Arrays;
import java.util.Calendar;

public class Add_calved extends BaseFragment {
    Button add;
    TextView date;
    AutoCompleteTextView name;
    EditText calf_name, weight, cost, sex, color, breed, calf_code;
    DbHandler db;
    /**
     * The insemination this calving belongs to. It is set only by picking a suggestion or by the
     * edit restore, and is cleared when an unsent record is refused.
     */
    Breeding breeding;
    /**
     * The calving being edited, or null in add mode; the watchers compare typed text against it so
     * its own values are not flagged.
     */
    Calved mCalved;

    DatePickerDialog dpd;
    FragmentManager manager;
    /**
     * Duplicate flags kept by codeWatcher and nameWatcher. They change only when the text changes,
     * and formValidated reads them.
     */
    private boolean exists, name_exists;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_calved, container, false);
        db = new DbHandler(getActivity());
        Bundle bundle = getArguments();
        mCalved = db.getOneCalved(bundle.getString("name"), bundle.getString("date"));
        manager = getActivity().getSupportFragmentManager();

        add = view.findViewById(R.id.add);
        add.setOnClickListener(clickListener);
        name = view.findViewById(R.id.name);
        date = view.findViewById(R.id.date);
        sex = view.findViewById(R.id.sex);
        calf_code = view.findViewById(R.id.calf_code);
        calf_name = view.findViewById(R.id.calf_name);
        weight = view.findViewById(R.id.weight);
        color = view.findViewById(R.id.color);
        breed = view.findViewById(R.id.breed);
        calf_name.addTextChangedListener(nameWatcher);
        calf_code.addTextChangedListener(codeWatcher);

        showEmptyMessage(db.getBreedings("ALL", null), "breeding", "artificial insemination");

        // Suggestions come from getRecentBreedings, and a threshold of 1 shows them after the
        // first typed character.
        final ArrayAdapter<Breeding> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, db.getRecentBreedings());

        name.setAdapter(adapter);
        name.setThreshold(1);

        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                breeding = adapter.getItem(i);
                // An insemination whose status equals C.unsent is refused: a message is shown and
                // the choice is cleared.
                if (breeding.getStatus().equals(C.unsent)) {
                    C.showMessage(breeding.toString(), HerdActivity.class, getActivity());
                    breeding = null;
                    name.setText("");
                }
            }
        });
        C.setOptions(sex, new String[]{"MALE", "FEMALE"});
        // copyOfRange from 1 drops the first entry of Add_cow.breeds.
        C.setOptions(breed, Arrays.copyOfRange(Add_cow.breeds, 1, Add_cow.breeds.length));

        if (mCalved != null) {
            breeding = db.getBreeding(mCalved.getCow());
            // If no insemination is found, toString on null throws and the toasts are shown;
            // breeding stays null, so saving is blocked.
            try {
                name.setText(breeding.toString());
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Unable to locate insemination record", Toast.LENGTH_SHORT).show();
                Toast.makeText(getActivity(), "Please refresh your insemination records", Toast.LENGTH_LONG).show();
            }

            // Detached before the existing code and name are filled in. Otherwise the calf's own
            // cow record would flag them as duplicates and block the edit.
            calf_code.removeTextChangedListener(codeWatcher);
            calf_name.removeTextChangedListener(nameWatcher);
            calf_name.setText(mCalved.getCalf_name());
            calf_code.setText(mCalved.getCalf_code());
            calf_code.addTextChangedListener(codeWatcher);
            calf_name.addTextChangedListener(nameWatcher);
            weight.setText(mCalved.getWeight());
            color.setText(mCalved.getColor());
            sex.setText(mCalved.getSex());
            breed.setText(mCalved.getBreed());
            date.setText(new MDate(mCalved.getDate()).getMisc());
            add.setText("EDIT");
        }

        Calendar calendar = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show(manager, "Select date");
            }
        });
        return view;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // formValidated already covers a null breeding; this toast is shown on top of its
            // field errors.
            if (!formValidated() || breeding == null) {
                Toast.makeText(getActivity(), "Must have insemination,date and calf code", Toast.LENGTH_SHORT).show();
                return;
            }

            // The name is trimmed and uppercased, which matches the form nameWatcher looks up.
            Calved calved = new Calved(calf_name.getText().toString().trim().toUpperCase(),
                    breeding.getCow_id(),
                    breeding.getId(),
                    weight.getText().toString(),
                    calf_code.getText().toString(),
                    color.getText().toString(),
                    sex.getText().toString(),
                    date.getText().toString(),
                    "unsent",
                    mCalved == null ? "none" : mCalved.getId(),
                    breed.getText().toString()
            );
            // The fields are cleared after calved has copied their values. Clearing the code and
            // name fires the watchers again for the empty text.
            name.setText("");
            sex.setText("");
            calf_code.setText("");
            calf_name.setText("");

            if (mCalved != null) {
                db.delCalved(mCalved);
            }
            // On edit, the cow stored under the old calf code is also removed, so the cow added
            // below is the only one built from this calving.
            if (mCalved != null) {
                db.delCalved(mCalved);
                db.deleteCow(mCalved.getCalf_code());
            }
            db.addCalved(calved);
            // The calf is also added to the herd as a cow, built from the calving by toCow.
            db.addCow(calved.toCow());
            // The form returns to add mode, so the next save creates a new calving.
            mCalved = null;
            Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
        }
    };

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            // Calendar months are zero-based, so monthOfYear 2 with dayOfMonth 5 gives "5/3/"
            // followed by the year.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };

    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Cow cow = null;
            try {
                cow = db.getCowByCode(s.toString());
            } catch (Exception e) {
                Log.e("Error:::::", e.getMessage());
            }
            // The edited calf's own code is no duplicate.
            if (cow == null || mCalved != null && s.toString().equals(mCalved.getCalf_code())) {
                calf_code.setTextColor(getResources().getColor(R.color.normal));
                exists = false;
            } else {
                calf_code.setTextColor(getResources().getColor(R.color.error));
                exists = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Cow cow = null;
            try {
                // Trimmed and uppercased, the same form the save uses for calf names.
                cow = db.getCowByName(s.toString().trim().toUpperCase());
            } catch (Exception e) {
                Log.e("Error:::::", e.getMessage());
            }
            // The edited calf's own name is no duplicate.
            if (cow == null || mCalved != null && s.toString().trim().equalsIgnoreCase(mCalved.getCalf_name())) {
                name_exists = false;
                calf_name.setTextColor(getResources().getColor(R.color.normal));
            } else {
                name_exists = true;
                calf_name.setTextColor(getResources().getColor(R.color.error));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Every check runs even after one fails, so all errors show at once; the duplicate checks rely
     * on flags the watchers set on the last edit.
     */
    public boolean formValidated() {
        boolean validated = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            validated = false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            validated = false;
        }
        if (TextUtils.isEmpty(calf_code.getText().toString())) {
            calf_code.setError("Required");
            validated = false;
        }
        if (TextUtils.isEmpty(calf_name.getText().toString())) {
            calf_name.setError("Required");
            validated = false;
        }
        if (exists) {
            calf_code.setError("Code already exists");
            validated = false;
        }
        if (name_exists) {
            calf_name.setError("Name already exists");
            validated = false;
        }
        if (breeding == null) {
            name.setError("Select from suggestions**");
            Toast.makeText(getActivity(), "Please use an existing insemination record", Toast.LENGTH_LONG).show();
            validated = false;
        }
        return validated;
    }
}
