/*
 * A form for recording a postmortem for a death picked from the stored deaths: date, cost, vet and
 * results. Unlike the other forms it extends Fragment directly. If the "name" argument finds a
 * stored postmortem, the form opens filled in, the death field is locked and the button reads
 * EDIT. Saving deletes the old row and adds a new one that keeps the old idd. The death is set
 * only by a dropdown pick or by the prefill, and a death with unsent status is refused. After a
 * save every text field and both references are cleared.
 */
package com.apps.intersofteagles.myherd.Fragment;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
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

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.MortalityAcitivy;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddPMRecord extends Fragment {

    TextView date;
    AutoCompleteTextView name;
    EditText vet;
    EditText cost;
    EditText results;
    Button add;
    FragmentManager manager;
    /**
     * Set by a dropdown pick or by the prefill lookup; null when nothing valid is picked.
     */
    Death death;
    /**
     * Non-null means edit mode: it supplies the death id and date for the delete and the idd to
     * keep.
     */
    PMRecords pmRecord;
    DbHandler db;
    DatePickerDialog dpd;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };

    public AddPMRecord() {
        new PMRecords();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_pmrecord, container, false);
        manager = getActivity().getSupportFragmentManager();
        db = new DbHandler(getActivity());
        Bundle arguments = getArguments();
        pmRecord = db.getPMRecord(arguments.getString("name"));


        date = (TextView) rootView.findViewById(R.id.date);
        vet = (EditText)rootView.findViewById(R.id.vet);
        results = (EditText)rootView.findViewById(R.id.results);
        cost = (EditText)rootView.findViewById(R.id.cost);
        add = (Button) rootView.findViewById(R.id.add);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show(manager, "sd");
            }
        });

        name = (AutoCompleteTextView) rootView.findViewById(R.id.name);
        List<Death> deathList = new ArrayList<>();

        // Every death returned by getDeaths is copied into the list that backs the dropdown.
        List<Death> deaths = db.getDeaths();
        for (Death d : deaths) {
            deathList.add(d);
        }

        final ArrayAdapter<Death> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, deathList);
        name.setAdapter(adapter);
        name.setThreshold(1);
        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                death=adapter.getItem(position);
                // A death whose status is unsent is refused. A message pointing to
                // MortalityAcitivy is shown and the selection and text are cleared.
                if (death.getStatus().equals(C.unsent)) {
                    C.showMessage(death.toString(),MortalityAcitivy.class,getActivity());
                    death = null;
                    name.setText("");
                }
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    // The first argument is null. The death's id, name and code link the
                    // postmortem to the death, the text fields pass through C.t, the status starts
                    // as "unsent", and the old idd is kept when editing.
                    PMRecords pmRecords = new PMRecords(null,death.getId(),death.getName(),death.getCode(),
                            C.t(date),C.t(cost),
                            C.t(vet),C.t(results),"unsent",pmRecord==null?null:pmRecord.getIdd());
                    //delete an old record and insert a new one
                    if(pmRecord!=null){

                        // The old row in postmortem_records is removed by the old death id, date
                        // and idd, so an edit replaces the row instead of adding another.
                        db.delete("id","date", pmRecord.getDeath_id(),pmRecord.getDate(),"postmortem_records",
                                pmRecord.getIdd());
                    }
                    db.addPMRecord(pmRecords);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    name.setText("");
                    death = null;
                    date.setText("");

                    results.setText("");
                    cost.setText("");
                    vet.setText("");

                }else {
                    // The same message is shown for every failure, including a typed name with no
                    // picked death.
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if(pmRecord!=null){
            // The death is found by its own id first, then by the record's cow id if that fails.
            death=db.getDeath(pmRecord.getDeath_id());
            if(death==null){
                death=db.getDeathByCowId(pmRecord.getCow_id());
            }
            if (death!=null){
                name.setText(death.toString());
                // The linked death cannot be swapped while editing.
                name.setEnabled(false);
            }else {
                // With no death found, the name field stays enabled and empty, so formValidated
                // blocks the save until one is picked.
                Toast.makeText(getActivity(), "Please reenter death", Toast.LENGTH_SHORT).show();
            }
            // The stored date goes through MDate's getMisc before it is shown.
            date.setText(new MDate(pmRecord.getDate()).getMisc());
            results.setText(pmRecord.getResults());
            cost.setText(pmRecord.getCost());
            vet.setText(pmRecord.getVet());

            add.setText("EDIT");
        }


        Calendar now = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        return rootView;
    }

    /**
     * The death check runs only when the name has text. All checks run, so missing name and date
     * errors show together.
     */
    public boolean formValidated() {
        boolean valid = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            valid = false;
        } else {
            if (death==null){
                Toast.makeText(getActivity(), "Add an existing death record", Toast.LENGTH_LONG).show();
                valid=false;
            }
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            valid = false;
        }

        return valid;
    }

}
