/*
 * Records a cow's insemination, either as a new record or as an edit of the record found from the
 * "name" and "date" arguments. onCreateView wires the views and fills a semen spinner from the
 * database, with a placeholder at position 0. When editing, it also restores the cow, date, cost,
 * vet and either the stored semen or the typed outsourced bull. The cow comes back from CowPicker
 * through onActivityResult under request code 99, and the date comes from a date picker dialog. On
 * submit, formValidated must pass before a Breeding with derived follow-up dates is saved; an edit
 * replaces the old record by delete then add, and the cow choice is cleared afterwards.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.CowPicker;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Semen;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;

public class Add_breeding extends BaseFragment {
    Button add;
    EditText cost, bull_name, bullcode, vet;
    TextView name, date;
    Spinner semen;
    DbHandler db;
    DatePickerDialog dpd;
    /**
     * The chosen cow, set by the edit restore or by onActivityResult; formValidated refuses to
     * save while it is null, whatever the name field shows.
     */
    Cow cow;
    /**
     * The semen last taken from the spinner, which may be the placeholder entry; it is null after
     * Outsourced is checked or an unsent semen is refused, and it is saved as the record's semen
     * id.
     */
    Semen mSemen;
    /**
     * The record being edited, or null in add mode; it is set to null after every save, so the
     * next save creates a new record.
     */
    Breeding mBreeding;
    View bn, bc;
    RadioButton stored, outsourced;
    /**
     * One-shot flag, set just before the edit restore selects the saved semen, so that the first
     * selection callback keeps the cost loaded from the record instead of the semen's catalog
     * cost.
     */
    private boolean keepRecordedCost;

    FragmentManager manager;

    ArrayAdapter<Cow> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_breeding, container, false);
        Bundle bundle = getArguments();
        db = new DbHandler(getActivity());
        // getArguments must not be null here; a null lookup result leaves the form in add mode.
        mBreeding = db.getBreeding(bundle.getString("name"), bundle.getString("date"));
        manager = getActivity().getSupportFragmentManager();

        add = view.findViewById(R.id.add_breeding);
        add.setOnClickListener(clickListener);
        name = view.findViewById(R.id.name);
        date = view.findViewById(R.id.date);
        bullcode = view.findViewById(R.id.bull_code);
        bull_name = view.findViewById(R.id.bull_name);
        stored = view.findViewById(R.id.stored);
        outsourced = view.findViewById(R.id.outsourced);
        cost = view.findViewById(R.id.cost);
        semen = view.findViewById(R.id.semen);
        vet = view.findViewById(R.id.vet);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dpd is only created further down, but a click can only arrive after onCreateView
                // has returned, so it is set by then.
                dpd.show(manager, "Select date");
            }
        });

        bn = view.findViewById(R.id.bn);
        bc = view.findViewById(R.id.bc);

        showEmptyMessage(db.getCows(), "cow", "cow");
        final List<Semen> allSemen = db.getSemen();
        // The list from getSemen is changed in place; index 0 is the placeholder that
        // formValidated treats as no selection.
        allSemen.add(0, new Semen("Select Semen", "", "", "", "", "", ""));
        final ArrayAdapter<Semen> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, allSemen);
        adapter.setDropDownViewResource(R.layout.spinner_item);

        semen.setAdapter(adapter);

        // Any selection, the placeholder included, copies its bull name, code and cost into the
        // text fields and overwrites what was there. Only an edit's restored pick keeps the
        // recorded cost.
        semen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mSemen = adapter.getItem(i);
                bull_name.setText(mSemen.getBull_name());
                bullcode.setText(mSemen.getBull_code());
                if (keepRecordedCost) {
                    keepRecordedCost = false;
                } else {
                    cost.setText(mSemen.getCost());
                }
                // A semen whose status equals C.unsent is refused: a message is shown, the choice
                // is cleared and the spinner goes back to the placeholder.
                if (mSemen.getStatus().equals(C.unsent)) {
                    C.showMessage(mSemen.toString(), BreedingActivity.class, getActivity());
                    mSemen = null;
                    semen.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (mBreeding != null) {
            cow = db.getCowById(mBreeding.getCow_id());
            // The semen is looked up by the saved id first, then by the saved bull code if the id
            // finds nothing.
            mSemen = db.getOneSemen(mBreeding.getSemen_id());
            if (mSemen == null) {
                mSemen = db.getSemen(mBreeding.getBull_code());
            }
            if (cow != null) {
                name.setText(cow.toString());
            } else {
                // The cow stays null, so saving is blocked until a cow is picked again.
                Toast.makeText(getActivity(), "Please reenter the breeding record", Toast.LENGTH_SHORT).show();
            }
            date.setText(new MDate(mBreeding.getDate()).getMisc());
            // The recorded cost is set before the spinner selection below, and keepRecordedCost
            // stops that selection from overwriting it.
            cost.setText(mBreeding.getCost());

            if (mSemen != null) {
                // Matched by id. If no entry matches, the spinner stays on the placeholder and the
                // flag stays false, so Stored validation will ask for a pick.
                for (int i = 0; i < allSemen.size(); i++) {
                    if (mSemen.getId().equals(allSemen.get(i).getId())) {
                        keepRecordedCost = true;
                        semen.setSelection(i);
                        break;
                    }
                }
                // Checked before the Stored listener is attached below, so restoring the record
                // does not clear the fields just filled.
                stored.setChecked(true);
            } else {
                outsourced.setChecked(true);
                mBreeding.getBull_name();
                // No stored semen was found, so the record's own bull name and code are shown in
                // the typed fields.
                bull_name.setText(mBreeding.getBull_name());
                bullcode.setText(mBreeding.getBull_code());
                bn.setVisibility(View.VISIBLE);
                bc.setVisibility(View.VISIBLE);
                semen.setVisibility(View.GONE);
            }
            vet.setText(mBreeding.getVet());
            add.setText("EDIT");
        }

        // Checking Stored clears the typed bull fields and the cost so the semen selection can
        // fill them. Checking Outsourced clears the bull fields and the semen pick but keeps the
        // cost.
        stored.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    bn.setVisibility(View.GONE);
                    bc.setVisibility(View.GONE);
                    bullcode.setText("");
                    bull_name.setText("");
                    cost.setText("");
                    semen.setVisibility(View.VISIBLE);
                    // the first entry is the "Select Semen" placeholder
                    if (allSemen.size() <= 1) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("You have not registered any semen. Refresh the Semen list or add new")
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setPositiveButton("ADD NEW", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        startActivity(new Intent(getActivity(), AddActivity.class).putExtra("msg", "semen catalog"));
                                    }
                                })
                                .create()
                                .show();
                    }
                } else {
                    bn.setVisibility(View.VISIBLE);
                    bc.setVisibility(View.VISIBLE);
                    bullcode.setText("");
                    bull_name.setText("");
                    // an outsourced bull uses no stored semen (and no straw of it)
                    mSemen = null;
                    semen.setSelection(0);
                    semen.setVisibility(View.GONE);
                }
            }
        });
        // New records start on Outsourced, with its typed bull fields in place of the spinner.
        if (mBreeding == null) {
            outsourced.setChecked(true);
            bn.setVisibility(View.VISIBLE);
            bc.setVisibility(View.VISIBLE);
            semen.setVisibility(View.GONE);
        }

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date in both modes; only listener writes the chosen date
        // into the date field.
        dpd = DatePickerDialog.newInstance(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cowPicker = new Intent(getActivity(), CowPicker.class);
                // Request code 99 is the one onActivityResult checks for.
                startActivityForResult(cowPicker, 99);
            }
        });
        return view;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (formValidated()) {
                // The date text is the d/m/y string written by the picker or the restore. It is
                // stored as is and parsed again by MDate for each follow-up date. The record
                // starts as "unsent" and carries the edited record's id, or "none" for a new
                // record.
                String dateString = date.getText().toString();
                // follow-up dates are offsets in days from the insemination date
                Breeding breeding = new Breeding(cow.getName(),
                        cow.getCowcode(),
                        cow.getId(),
                        dateString,
                        cost.getText().toString(),
                        bull_name.getText().toString().trim(),
                        bullcode.getText().toString(),
                        mSemen != null ? mSemen.getId() : null,
                        vet.getText().toString(),
                        new MDate(dateString).add(18).getMisc(),
                        new MDate(dateString).add(40).getMisc(),
                        new MDate(dateString).add(60).getMisc(),
                        new MDate(dateString).add(283).getMisc(),
                        new MDate(dateString).add(237).getMisc(),
                        new MDate(dateString).add(223).getMisc(),
                        "unsent",
                        "0",
                        "0",
                        "0",
                        "false",
                        "Unconfirmed",
                        "Not Yet",
                        mBreeding == null ? "none" : mBreeding.getId()
                );
                // deductStraws is called only for a new record with stored semen, so editing a
                // record never deducts again and outsourced records never deduct.
                if (mBreeding == null && mSemen != null && mSemen.getBull_code() != null) {
                    db.deductStraws(mSemen.getBull_code());
                }
                if (mBreeding != null) {
                    // The edited record is found by its old name and date and removed; the
                    // replacement keeps its id through the last constructor argument.
                    db.deleteBreeding(mBreeding.getName(), mBreeding.getDate());
                }
                db.addBreeding(breeding);
                // Only the cow, the name and the bull fields are cleared; the date, cost, vet and
                // semen choice stay for the next entry.
                mBreeding = null;
                cow = null;
                name.setText("");
                bull_name.setText("");
                bullcode.setText("");
                Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
            } else {
                // Any failed check lands here, not only a missing date or cost.
                Toast.makeText(getActivity(), "Must have a date and cost", Toast.LENGTH_SHORT).show();
            }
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

    TextWatcher watcher = new TextWatcher() {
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
            if (cow == null) {
                name.setTextColor(getResources().getColor(R.color.error));
            } else {
                name.setTextColor(getResources().getColor(R.color.normal));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent) {
        super.onActivityResult(request_code, result_code, intent);
        // Cancelled picks and other request codes leave the current cow unchanged.
        if (request_code == 99 && result_code == Activity.RESULT_OK) {
            String code = intent.getStringExtra("code");
            if (code == null) {
                return;
            }
            // A code with no cow sets cow to null but leaves the name text as it was, so
            // validation will still block the save.
            cow = db.getCowByCode(code);
            if (cow != null) {
                // An unsent cow is refused the same way as unsent semen, and the name field is
                // cleared.
                if (cow.getStatus().equals(C.unsent)) {
                    C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                    cow = null;
                    name.setText("");
                } else {
                    name.setText(cow.getName());
                }
            }
        }
    }

    /**
     * Every check runs even after one fails, so all errors show at once; the result is true only
     * if none failed.
     */
    public boolean formValidated() {
        boolean validated = true;
        // The placeholder at position 0 only counts as missing when Stored is checked.
        if (semen.getSelectedItemPosition() == 0 && stored.isChecked()) {
            Toast.makeText(getActivity(), "Please select semen", Toast.LENGTH_SHORT).show();
            validated = false;
        }
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            validated = false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            validated = false;
        }

        if (TextUtils.isEmpty(cost.getText().toString())) {
            cost.setError("Required");
            validated = false;
        }
        if (cow == null) {
            name.setError("Select from suggestions**");
            Toast.makeText(getActivity(), "Ensure you have added a cow in cow records before trying to use it", Toast.LENGTH_LONG).show();
            validated = false;
        }
        return validated;
    }

}
