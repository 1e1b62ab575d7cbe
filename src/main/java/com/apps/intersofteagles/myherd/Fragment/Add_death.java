/*
 * Records the death of a cow, either as a new entry or as an edit of a stored death found by the
 * "name" and "date" arguments. A third route uses a "cowcode" argument to preselect the cow. The
 * cow comes from CowPicker or the arguments, the date from a picker dialog, and the cause from
 * free text. Saving replaces any previous death record and stores the new one as "unsent"; for a
 * new entry only, it also removes the cow from the cow records. mDeath and cow together decide
 * whether a save counts as an edit or as a new death.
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
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;

public class Add_death extends BaseFragment {
    /**
     * Death being edited, or null in add mode; when set, its name, code and id are used in place
     * of the cow's when building the record.
     */
    Death mDeath;
    DbHandler db;
    TextView date, name;
    Button add;
    EditText cause, code;
    Cow cow;
    DatePickerDialog dpd;
    FragmentManager manager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = new DbHandler(getActivity());
        Bundle b = getArguments();
        // The arguments bundle must be present; getDeath gives the record to edit, or null when
        // nothing matches.
        mDeath = db.getDeath(b.getString("name"), b.getString("date"));
        manager = getActivity().getSupportFragmentManager();
        View view = inflater.inflate(R.layout.add_death,container, false);
        date = (TextView) view.findViewById(R.id.date);
        add = (Button) view.findViewById(R.id.add);
        cause = (EditText) view.findViewById(R.id.cause);
        code = (EditText) view.findViewById(R.id.code);
        // Picker for date
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dpd is only assigned later in onCreateView, before any click can reach this
                // listener.
                dpd.show(manager, "Select date");

            }
        });
        name = (TextView) view.findViewById(R.id.name);
        code.setVisibility(View.GONE);
        List<Cow> cows = db.getCows();
        showEmptyMessage(cows,"cow","cow");
        if (mDeath != null) {
            //load data
            cow = db.getCowById(mDeath.getCode());
            name.setText(mDeath.getName());
            try {
                // Prefers the current cow's code and falls back to the stored one when the cow is
                // gone; any error here is swallowed so edit mode still loads.
                code.setText(cow == null ? mDeath.getCode() : cow.getCowcode());
            }catch (Exception e){}
            cause.setText(mDeath.getCause());
            date.setText(new MDate(mDeath.getDate()).getMisc());
            add.setText("EDIT");
            // Name and code are locked while editing, so the record keeps the cow it was saved
            // with.
            name.setEnabled(false);
            code.setEnabled(false);
        }else if (b.containsKey("cowcode")){
            //load cow by code
            cow = db.getCowByCode(b.getString("cowcode"));
            // The cow named by the "cowcode" argument is shown directly, skipping the picker; this
            // line expects getCowByCode to find it.
            name.setText(cow.getName());
        }
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    Death death = null;
                        // The date text is upper-cased. In edit mode the name and code come from
                        // mDeath rather than cow, so an edit still saves when the cow no longer
                        // exists.
                        death = new Death(date.getText().toString().toUpperCase(),
                                mDeath == null ? cow.getName() : mDeath.getName(),
                                cause.getText().toString(),
                                mDeath == null ? cow.getId() : mDeath.getCode(),
                                "unsent", mDeath == null ? "none" : mDeath.getId());
                    // The old row is found by its stored name and date and is removed before the
                    // new record is added.
                    if (mDeath != null)//delete if previous existed
                        db.deleteDeath(mDeath.getName(), mDeath.getDate());
                    // add the death record
                    db.addDeath(death);
                    //delete cow if its a new entry
                    try {
                        // Only a new death removes the cow, and edits leave the cow records
                        // untouched; a failure here is ignored, and the death record is already
                        // saved.
                        if (mDeath == null)
                            db.deleteCow(cow.getCowcode());
                    }catch (Exception e){

                    }
                    name.setText("");
                    cause.setText("");
                    code.setText("");
                    // Clearing cow and the edited record forces a fresh pick before the next save.
                    cow = null;
                    mDeath = null;
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), "Must provide date and code", Toast.LENGTH_SHORT).show();
            }
        });
        Calendar day = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent picker = new Intent(getActivity(), CowPicker.class);
                // Request code 99 ties this launch to the handler in onActivityResult.
                startActivityForResult(picker, 99);
            }
        });
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 99){
            if (resultCode == Activity.RESULT_OK){
                String code = data.getStringExtra("code");
                if (code != null){
                    cow = db.getCowByCode(code);
                    if (cow != null){
                        // A cow still marked C.unsent is rejected with a message pointing to
                        // HerdActivity, and the selection is cleared, so validation blocks a new
                        // save until another cow is picked.
                        if (cow.getStatus().equals(C.unsent)) {
                            C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                            //set cow to null since its not yet online
                            cow = null;
                            name.setText("");
                        }else
                        name.setText(cow.getName());
                    }
                }
            }
        }
    }


    /**
     * Needs a date and, for a new death, a chosen cow (an edit keeps the stored death's cow). Both
     * checks always run, so both errors can show.
     */
    public boolean formValidated() {
        boolean valid = true;
        if (TextUtils.isEmpty(date.getText().toString())) {
            valid = false;
            date.setError("Required**");
        }
        if (cow == null && mDeath == null) {
            valid = false;
            name.setError("Select from suggestions**");
            Toast.makeText(getActivity(), "Ensure you have added a cow in cow records before trying to use it", Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based: monthOfYear 11 with day 3 gives "3/12/" followed by the
            // year, without zero padding.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };

}
