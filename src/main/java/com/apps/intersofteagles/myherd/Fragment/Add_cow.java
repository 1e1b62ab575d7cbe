/*
 * Fragment form for adding a cow or editing one. The "name" argument holds a cow code; when a
 * stored cow has that code, its fields are prefilled, the code is locked and the button reads
 * "Edit Cow". Text watchers on the name and code fields query the database on each change. They
 * set the exists and name_exists flags and colour the fields. The click handler reads those flags
 * to refuse duplicates, then either updates the cow or adds a new one. After saving it clears most
 * fields, and in edit mode it finishes the host activity. The static category, breed and grade
 * arrays are shared with other screens such as Add_consump.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class Add_cow extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    EditText sire, code, name, lac, color, gp, dam, source, ksb_no, grand_sire, grand_dam, bw, target,grade;
    TextView date;
    DatePickerDialog dpd;
    FragmentManager manager;
    Button add;
    DbHandler db;
    Cow cow;
    Spinner brd, cat;
    /**
     * Set by codeWatcher when the typed code matches a stored cow.
     */
    boolean exists = false;
    /**
     * Set by nameWatcher when the typed name, trimmed and upper-cased, matches a stored cow.
     */
    boolean name_exists = false;
    /**
     * Replaced whenever the category spinner reports a selection; the saved value is this text
     * upper-cased.
     */
    private String category = "MILKER";
    private String breed = "";
    EditText other;
    View other_container;
    /**
     * Index 0 is a placeholder: formValidated here and in Add_consump treat position 0 as "not
     * chosen".
     */
    public static String[] cats = new String[]{"Select Category", "MILKER", "DRY", "CALF", "WEANERS 1","WEANERS 2", "WEANERS 3", "YEARLING", "BULLING", "INCALF HEIFER", "BULL", "HEIFER"};
    /**
     * "Other" must stay last, because prefill selects breeds.length-1 for a stored breed that is
     * not in the list.
     */
    public static String[] breeds = new String[]{"Select Breed", "Ayrshire", "Boran", "Brown swiss", "Fleckvieh", "Guernsey", "Holstein Friesian", "Jersey", "Red Friesian", "Sahiwal", "Other"};
    public static String[] grades=new String[]{"POOL","FOUNDATION","INTERMEDIATE","APPENDIX","PEDIGREE"};

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so 1 is added; the date is shown as day/month/year.
            date.setText(dayOfMonth + "/" + (1 + monthOfYear) + "/" + year);
        }
    };

    public Add_cow() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.add_cow, container, false);
        db=new DbHandler(getActivity());
        if(getArguments()!=null){
            // The "name" argument is looked up as a cow code; if nothing matches, cow stays null
            // and the form works in add mode.
            cow=db.getCowByCode(getArguments().getString("name"));
        }
        manager = getActivity().getSupportFragmentManager();
        date = v.findViewById(R.id.date);
        dam = v.findViewById(R.id.dam);
        sire = v.findViewById(R.id.sire);
        code = v.findViewById(R.id.code);
        // The watchers are attached before prefill, so filling an edited cow's code and name makes
        // the watchers find that same cow. exists and name_exists then turn true, and the click
        // handler allows for this in edit mode.
        code.addTextChangedListener(codeWatcher);
        color = v.findViewById(R.id.color);
        brd = v.findViewById(R.id.brd);
        gp = v.findViewById(R.id.group);
        bw = v.findViewById(R.id.birthweight);
        cat = v.findViewById(R.id.cat);
        name = v.findViewById(R.id.name);
        target=v.findViewById(R.id.target);
        name.addTextChangedListener(nameWatcher);
        lac = v.findViewById(R.id.lac);
        source = v.findViewById(R.id.source);
        grand_dam = v.findViewById(R.id.grand_dam);
        grand_sire = v.findViewById(R.id.grand_sire);
        ksb_no = v.findViewById(R.id.ksb_no);
        add = v.findViewById(R.id.add_cow);
        other=v.findViewById(R.id.other);
        other_container=v.findViewById(R.id.other_container);
        grade=v.findViewById(R.id.grade);
        add.setOnClickListener(clickListener);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show(manager, "Select date");
            }
        });

        C.setOptions(grade,grades);
        //SELECTING BREED
        final ArrayAdapter<String> brdAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, breeds);
        brdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        brd.setAdapter(brdAdapter);

        brd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                breed = brdAdapter.getItem(position);
                // Choosing "Other" shows the free-text breed field and moves focus to it.
                if ("Other".equals(breed)) {
                    other_container.setVisibility(View.VISIBLE);
                    other.requestFocus();
                } else
                    other_container.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final ArrayAdapter<String> catAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cats);
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cat.setAdapter(catAdapter);
        cat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                category = catAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        final Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date.
        dpd = DatePickerDialog.newInstance(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        if (cow != null) {
            dam.setText(cow.getDam());
            sire.setText(cow.getSire());
            code.setText(cow.getCowcode());
            gp.setText(cow.getGroup());
            lac.setText(cow.getLactations());
            color.setText(cow.getColor());
            name.setText(cow.getName());
            bw.setText(cow.getBw());
            grand_sire.setText(cow.getGrand_sire());
            grand_dam.setText(cow.getGrand_dam());
            ksb_no.setText(cow.getKsb());
            source.setText(cow.getSource());
            target.setText(cow.getTarget());
            date.setText(cow.getDob());
            grade.setText(cow.getGrade());
            code.setFocusable(false);
            // The code cannot change while editing; the old code and name are passed to updateCow
            // alongside the new values.
            code.setEnabled(false);
            add.setText("Edit Cow");
            for(int i=0;i<cats.length;i++)
                if(cats[i].toLowerCase().equals(cow.getCategory().toLowerCase())){
                    cat.setSelection(i);
                    break;
                }
            boolean brdFound=false;
            for(int i=0;i<breeds.length;i++)
                if(breeds[i].equals(cow.getBreed())){
                    brd.setSelection(i);
                    brdFound=true;
                    break;
                }
            // A non-empty breed that is not in the list is shown as "Other" with its text in the
            // free-text field.
            if(!brdFound&&!TextUtils.isEmpty(cow.getBreed())){
                brd.setSelection(breeds.length-1);
                other.setText(cow.getBreed());
            }
        }
        return v;
    }

    /**
     * Returns the free text when "Other" is selected, which may be empty, or else the spinner
     * label. It also stores the result in breed.
     */
    private String getBrd() {
        if ("Other".equals(brd.getSelectedItem().toString()))
            breed = other.getText().toString();
        else
            breed = brd.getSelectedItem().toString();
        return breed;
    }

    /**
     * Only name, code, category and breed are required; every check runs so all failures are
     * flagged at once.
     */
    public boolean formValidated() {
        boolean valid = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            valid = false;
        }

        if (TextUtils.isEmpty(code.getText().toString())) {
            code.setError("Required**");
            valid = false;
        }
        if (cat.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Select a category", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        if (brd.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Select breed", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        return valid;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (formValidated()) {
                if(cow==null) {
                    // In add mode a clash on either code or name blocks the save; the message
                    // names the code when both clash.
                    if (exists||name_exists) {
                        Toast.makeText(getActivity(), "A cow with that " + (exists ? "code" : "name") + " already exists",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else{
                    // When editing, the name flag counts only if the name was changed. An
                    // unchanged name, trimmed and upper-cased, matches the cow's own record, and
                    // exists is ignored because the locked code always matches itself.
                    if(!name.getText().toString().trim().toUpperCase().equals(cow.getName())&&name_exists) {
                        Toast.makeText(getActivity(),"A cow with that name already exists",Toast.LENGTH_LONG).show();
                        return;
                    }

                }
                // Name, code and category are upper-cased to match the watcher lookups. A new cow
                // gets the id "none", and every save is marked "unsent" with status "Active".
                Cow cw = new Cow(name.getText().toString().trim().toUpperCase(), date.getText().toString(), bw.getText().toString(), getBrd(), lac.getText().toString(), color.getText().toString(), gp.getText().toString(), category.toUpperCase(), sire.getText().toString(), dam.getText().toString(), code.getText().toString().toUpperCase(),"unsent",cow!=null?cow.getId():"none", source.getText().toString(), grand_sire.getText().toString(), grand_dam.getText().toString(), ksb_no.getText().toString(), "Active",target.getText().toString(),grade.getText().toString());
                if(cow!=null)
                    db.updateCow(cw, cow.getCowcode(),cow.getName());
                else
                    db.addCow(cw);
                // The date, target, category spinner and "Other" text keep their values after
                // saving.
                name.setText("");
                bw.setText("");
                brd.setSelection(0);
                lac.setText("");
                color.setText("");
                gp.setText("");
                sire.setText("");
                dam.setText("");
                code.setText("");
                source.setText("");
                ksb_no.setText("");
                grand_sire.setText("");
                grand_dam.setText("");
                grade.setText("");
                Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                if(cow!=null){
                    // In edit mode the host activity is closed once the cow is saved.
                    getActivity().finish();
                }
            } else {
                Toast.makeText(getActivity(), "Please check the invalid fields", Toast.LENGTH_SHORT).show();

            }
        }
    };

    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Cow gCow = null;
            try {
                // Runs a lookup on every keystroke using the same trimmed, upper-cased form that
                // is saved; a failed lookup is logged and treated as no match.
                gCow = (db.getCowByName(s.toString().trim().toUpperCase()));
            } catch (Exception e) {
                Log.e("Error:::::", e.getMessage());
            }
            if (gCow == null) {
                name_exists = false;
                name.setTextColor(getResources().getColor(R.color.normal));
            } else {
                name_exists = true;
                name.setTextColor(getResources().getColor(R.color.error));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Cow gCow = null;
            try {
                // The code is upper-cased but not trimmed, the same as when it is saved. A code
                // clash also turns the name field red, which the name watcher resets on the next
                // name change.
                gCow = (db.getCowByCode(s.toString().toUpperCase()));
            } catch (Exception e) {
                Log.e("Error:::::", e.getMessage());
            }
            if (gCow == null) {
                name.setTextColor(getResources().getColor(R.color.normal));
                code.setTextColor(getResources().getColor(R.color.normal));

                exists = false;
            } else {
                name.setTextColor(getResources().getColor(R.color.error));
                code.setTextColor(getResources().getColor(R.color.error));
                exists = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
