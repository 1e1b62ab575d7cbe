/*
 * Shows a form for creating or editing one calendar event with an event name, a description and a
 * date. When the view is built, it looks up an existing FCalendar by the "name" argument. If one
 * is found, the fields are prefilled and the button reads EDIT. Tapping the date opens a
 * DatePickerDialog whose listener writes the chosen day into the date field. Saving validates all
 * three fields, builds an "unsent" FCalendar, removes the old row when editing, adds the new one
 * and clears the form.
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
import com.apps.intersofteagles.myherd.POJOs.FCalendar;
import com.apps.intersofteagles.myherd.POJOs.WTarget;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class AddCalendar extends Fragment {

    DatePickerDialog dpd;
    /**
     * Existing event loaded for the "name" argument, or null when creating; its id goes into the
     * saved record and its event text and date are passed to the delete call.
     */
    FCalendar calendar;
    EditText event,desc;
    TextView date;
    DbHandler db;
    Button add;

    public AddCalendar() {
        new WTarget();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_calendar, container, false);
        db = new DbHandler(getActivity());
        // Requires arguments holding "name", because getArguments() is dereferenced with no null
        // check.
        calendar = db.getFCalendar(getArguments().getString("name"));


        desc = (EditText) v.findViewById(R.id.desc);
        event = (EditText) v.findViewById(R.id.event);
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
                    // The id is reused only when editing; a new event is built with a null id.
                    FCalendar fCalendar=new FCalendar(C.t(date),C.t(event),C.t(desc),"unsent",
                            calendar==null?null:calendar.getId());
                    // When editing, the delete call gets the old event text and date, the table
                    // name "calendar" and the id, and it runs before addCalendar.
                    if(calendar!=null)
                        db.delete("event","date",calendar.getEvent(),calendar.getDate(),"calendar",calendar.getId());
                    db.addCalendar(fCalendar);
                    Toast.makeText(getActivity(), "Added",Toast.LENGTH_SHORT).show();
                    event.setText("");
                    desc.setText("");
                    date.setText("");

                }else
                    Toast.makeText(getActivity(), "Must provide name & date",Toast.LENGTH_SHORT).show();
            }
        });
        if(calendar!=null){
            event.setText(calendar.getEvent());
            desc.setText(calendar.getDesc());
            // The stored date is shown in the form MDate's getMisc produces rather than as stored.
            date.setText(new MDate(calendar.getDate()).getMisc());
            add.setText("EDIT");
        }

        final Calendar cal = Calendar.getInstance();
        // The picker opens on today's date. It is built before the view is returned, so dpd is
        // already set when the date field can first be tapped.
        dpd = DatePickerDialog.newInstance(listener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));

        return v;
    }

    /**
     * Every field is checked without returning early, so each empty field gets its own error
     * marker in one pass.
     */
    public boolean formValidated(){
        boolean valid=true;
        if (TextUtils.isEmpty(event.getText().toString())) {
            event.setError("Required");
            valid = false;
        }
        if(TextUtils.isEmpty(date.getText().toString())){
            date.setError("Required**");
            valid=false;
        }
        if(TextUtils.isEmpty(desc.getText().toString())){
            desc.setError("Required**");
            valid=false;
        }
        return valid;
    }


    DatePickerDialog.OnDateSetListener listener= new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear starts at zero, hence the +1: day 5 with monthOfYear 2 gives text
            // beginning "5/3/".
            date.setText(dayOfMonth+"/"+(monthOfYear+1)+ "/"+year);
        }
    };

}
