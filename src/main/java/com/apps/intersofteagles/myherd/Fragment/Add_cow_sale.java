/*
 * Records the sale of one cow, either as a new entry or as an edit of a stored sale found through
 * the "name" and "date" arguments. The user picks a cow through CowPicker, and the result sets the
 * shared cow field. The date comes from a picker dialog. The add button validates the form,
 * replaces any previous sale record, stores the new one marked "unsent" and removes the sold cow
 * from the cow records. The cow field links picking, validation and saving, and it is cleared
 * after each save, so the next sale needs a new pick.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.apps.intersofteagles.myherd.POJOs.Cow_sale;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;

public class Add_cow_sale extends BaseFragment {
    /**
     * The sale being edited, or null when the arguments match no stored sale; its id is carried
     * into the new record, and its name and date locate the row to delete.
     */
    Cow_sale cow_sale;
    DbHandler db;
    TextView name, date;
    Button add;
    DatePickerDialog dpd;
    FragmentManager manager;
    EditText client, cost, code;
    /**
     * Cow chosen for the sale; formValidated rejects the form while this is null, so the picker
     * result or edit mode must set it before saving.
     */
    Cow cow;

    // looks up the typed name and fills in the cow's code
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Cow found;
            // A lookup that throws is treated the same as no match, so the name turns red instead
            // of the text change crashing.
            try {
                found = db.getCowByName(s.toString());
            } catch (Exception e) {
                Log.e("Error:::::", e.getMessage());
                found = null;
            }
            if (found == null) {
                name.setTextColor(getResources().getColor(R.color.error));
            } else {
                name.setTextColor(getResources().getColor(R.color.normal));
                code.setText(found.getCowcode());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = new DbHandler(getActivity());
        Bundle b = getArguments();
        // getArguments() must return a bundle set by the caller, or this line fails; when no sale
        // matches these keys, cow_sale stays null and the form works in add mode.
        cow_sale = db.getCowSale(b.getString("name"), b.getString("date"));
        manager = getActivity().getSupportFragmentManager();
        View view = inflater.inflate(R.layout.add_cow_sale, container, false);
        name = (TextView) view.findViewById(R.id.name);
        client = (EditText) view.findViewById(R.id.client);
        date = (TextView) view.findViewById(R.id.date);
        cost = (EditText) view.findViewById(R.id.cost);
        code = (EditText) view.findViewById(R.id.code);
        // The code field stays hidden but is still filled, both in edit mode and by the name
        // watcher.
        code.setVisibility(View.GONE);
        List<Cow> cows = db.getCows();
        showEmptyMessage(cows, "cow", "cow");


        // Picker for date
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dpd is assigned further down in this method; this works because a click can only
                // arrive after onCreateView has finished.
                dpd.show(manager, "Select datE");

            }
        });

        add = (Button) view.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    Cow_sale sale = null;
                    // The last argument links the record to the sale it replaces, or is "none" for
                    // a new sale; "unsent" is the status stored with it.
                    sale = new Cow_sale(
                            cow.getName(), date.getText().toString(), client.getText().toString(),
                            cost.getText().toString(), cow.getId(), "unsent", cow_sale == null ? "none" : cow_sale.getId());
                    if (cow_sale != null){
                        db.deleteCowSale(cow_sale.getName(), cow_sale.getDate());
                    }
                    if (cow_sale != null)//delete if previous existed
                        db.deleteCowSale(cow_sale.getName(), cow_sale.getDate());
                    // add the sale
                    db.addCow_sale(sale);
                    // remove the sold cow from the records
                    db.deleteCow(cow.getCowcode());
                    // After a save the fields are cleared and cow is set to null, so pressing the
                    // button again without a new pick fails validation.
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    name.setText("");
                    client.setText("");
                    cost.setText("");
                    code.setText("");
                    cow = null;
                } else
                    Toast.makeText(getActivity(), "Must provide code & date", Toast.LENGTH_SHORT).show();
            }
        });
        if (cow_sale != null) {
            //load data
            cow = db.getCowById(cow_sale.getCode());
            name.setText(cow_sale.getName());
            // When the sold cow is no longer in the cow records, a Cow is built from the sale's
            // name and code, so validation passes and the edit saves with the same name and id.
            if (cow == null){
                cow = new Cow();
                cow.setName(cow_sale.getName());
                cow.setId(cow_sale.getCode());
                Toast.makeText(getActivity(), "Cow not found", Toast.LENGTH_LONG).show();
            }
            // The stored date is re-formatted for display through MDate's getMisc.
            date.setText(new MDate(cow_sale.getDate()).getMisc());
            client.setText(cow_sale.getClient());
            code.setText(cow_sale.getCode());
            cost.setText(cow_sale.getCost());
            add.setText("EDIT");
            // In edit mode the name can't be clicked, so the picker can't swap the sale to another
            // cow.
            name.setEnabled(false);
        }

        Calendar day = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent picker = new Intent(getActivity(), CowPicker.class);
                // Request code 99 is matched in onActivityResult, which turns the returned code
                // into the cow field.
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
                        // A cow whose status equals C.unsent is refused: a message routed to
                        // HerdActivity is shown and the pick is undone, so formValidated fails
                        // until another cow is chosen. If no cow matches the code, cow becomes
                        // null while the name keeps its previous text.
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
     * Both checks run on every call, so both errors can show together; client and cost are not
     * checked and may be saved empty.
     */
    public boolean formValidated() {
        boolean valid = true;
        if (TextUtils.isEmpty(date.getText().toString())) {
            valid = false;
            date.setError("Required**");
        }
        if (cow == null) {
            valid = false;
            name.setError("Select from suggestions**");
            Toast.makeText(getActivity(), "Ensure you have added a cow in cow records before trying to use it", Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so day 7 of monthOfYear 0 becomes "7/1/" followed by the
            // year, with no zero padding.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };
}
