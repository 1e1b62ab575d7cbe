/*
 * Shows a form for creating or editing one fuel entry with a vehicle, a cost and a date. When the
 * view is built, it looks up an existing Fuel by the "name" argument and, if one is found,
 * prefills the fields and relabels the button EDIT. Tapping the date opens a DatePickerDialog that
 * writes the picked day back as day/month/year. Saving validates the form, stores an "unsent" Fuel
 * with the vehicle upper-cased, deletes the old row first when editing, and then clears the form.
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
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.POJOs.WTarget;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class AddFuel extends Fragment {
    DatePickerDialog dpd;
    /**
     * Entry being edited, or null when creating; it is cleared after a save.
     */
    Fuel fuel;
    EditText vehicle,cost;
    TextView date;
    DbHandler db;
    Button add;

    public AddFuel() {
        new WTarget();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_fuel, container, false);
        db = new DbHandler(getActivity());
        // Requires arguments carrying "name"; getArguments() is used directly.
        fuel = db.getFuel(getArguments().getString("name"));

        cost = (EditText) v.findViewById(R.id.cost);
        vehicle = (EditText) v.findViewById(R.id.vehicle);
        date=(TextView)v.findViewById(R.id.date);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show(getActivity().getSupportFragmentManager(), "Select date");
            }
        });

        add = (Button) v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(formValidated()){
                    // The vehicle is upper-cased before storing, so "abc" is saved as "ABC"; when
                    // editing, the old id is kept.
                    Fuel f=new Fuel(C.t(date),C.t(vehicle).toUpperCase(),C.t(cost),"unsent",
                            fuel==null?null:fuel.getId());
                    // Removal of the old entry uses its vehicle, its date, the table name "fuel"
                    // and its id, and happens before addFuel.
                    if(fuel!=null)
                        db.delete("vehicle","date",fuel.getVehicle(),fuel.getDate(),"fuel",fuel.getId());
                    db.addFuel(f);
                    Toast.makeText(getActivity(), "Added",Toast.LENGTH_SHORT).show();
                    vehicle.setText("");
                    cost.setText("");
                    date.setText("");
                    // Dropping the loaded entry makes the next save create a fresh record instead
                    // of repeating the delete of the old one.
                    fuel=null;

                }else
                    Toast.makeText(getActivity(), "Must provide name & date",Toast.LENGTH_SHORT).show();
            }
        });
        if(fuel!=null){
            vehicle.setText(fuel.getVehicle());
            cost.setText(fuel.getCost());
            // The stored date is converted through MDate's getMisc for display.
            date.setText(new MDate(fuel.getDate()).getMisc());
            add.setText("EDIT");
        }

        final Calendar cal = Calendar.getInstance();
        // The picker defaults to today. It is created at the end of view setup, which is still
        // before any tap can call dpd.show.
        dpd = DatePickerDialog.newInstance(listener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));

        return v;
    }

    /**
     * All three checks run, so each blank field is flagged even when an earlier one already
     * failed.
     */
    public boolean formValidated(){
        boolean valid=true;
        if (TextUtils.isEmpty(vehicle.getText().toString())) {
            vehicle.setError("Required");
            valid = false;
        }
        if(TextUtils.isEmpty(date.getText().toString())){
            date.setError("Required**");
            valid=false;
        }
        if(TextUtils.isEmpty(cost.getText().toString())){
            cost.setError("Required**");
            valid=false;
        }
        return valid;
    }


    DatePickerDialog.OnDateSetListener listener= new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // Adds 1 because the picker's month is zero-based: monthOfYear 11 becomes 12.
            date.setText(dayOfMonth+"/"+(monthOfYear+1)+ "/"+year);
        }
    };

}
