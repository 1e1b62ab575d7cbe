/*
 * A form for recording a pregnancy diagnosis for a breeding picked from the recent breedings:
 * date, Positive or Negative result, cost and vet. If the "name" argument finds a stored
 * diagnosis, the form opens filled in and the button reads EDIT. Saving then deletes the old row
 * and adds a new one that keeps the old idd. The breeding is set only by picking from the
 * autocomplete list, and formValidated rejects text that was typed but not picked. After a save
 * the name, date, breeding and stored diagnosis are cleared, so the next save adds a new entry.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddPDiag extends BaseFragment {

    TextView date;
    AutoCompleteTextView name;
    EditText cost;
    EditText vet;
    Spinner result;
    Button add;
    FragmentManager manager;
    DbHandler db;
    /**
     * Set by a dropdown pick or by the prefill. Null when nothing is picked, when the pick is
     * refused, or when the prefill finds no breeding.
     */
    Breeding breeding;
    /**
     * Non-null means edit mode: it supplies the idd to keep and the row to delete on save.
     */
    PDiagnostics pDiagnostics;
    DatePickerDialog dpd;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };

    public AddPDiag() {
        new PDiagnostics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_pdiag, container, false);
        manager = getActivity().getSupportFragmentManager();
        db = new DbHandler(getActivity());
        Bundle arguments = getArguments();
        // A null result means a new diagnosis, with no delete before the insert.
        pDiagnostics = db.getPDiagnostic(arguments.getString("name"));


        date = (TextView) rootView.findViewById(R.id.date);
        cost = (EditText)rootView.findViewById(R.id.cost);
        vet = (EditText)rootView.findViewById(R.id.vet);
        result = (Spinner)rootView.findViewById(R.id.result);
        add = (Button) rootView.findViewById(R.id.add);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show(manager, "sd");
            }
        });
        name = (AutoCompleteTextView) rootView.findViewById(R.id.name);
        // The recent breedings are copied into a fresh list that backs the dropdown adapter.
        List<Breeding> breedingList = new ArrayList<>();

        List<Breeding> breedings = db.getRecentBreedings();
        for (Breeding breeding : breedings) {
            breedingList.add(breeding);
        }

        showEmptyMessage(breedingList, "breeding", "artificial insemination");
        final ArrayAdapter<Breeding> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, breedingList);

        name.setAdapter(adapter);
        // Suggestions appear after one typed character.
        name.setThreshold(1);
        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                breeding=adapter.getItem(position);
                // A breeding whose status is unsent is refused. A message pointing to
                // BreedingActivity is shown and the selection and text are cleared.
                if (breeding.getStatus().equals(C.unsent)) {
                    C.showMessage(breeding.toString(),BreedingActivity.class,getActivity());
                    breeding = null;
                    name.setText("");
                }
            }
        });

        ArrayAdapter<String> adapter1= new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                new String[]{"Positive","Negative"});
        result.setAdapter(adapter1);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    // The old idd is carried over when editing and is null for a new entry. The
                    // status starts as "unsent".
                    PDiagnostics diagnostic= new PDiagnostics(breeding.getName(),breeding.getId(),C.t(date),
                            result.getSelectedItem().toString(),"unsent",pDiagnostics==null?null:pDiagnostics.getIdd(),
                            cost.getText().toString(),vet.getText().toString());
                    //delete an old record and insert a new one
                    if(pDiagnostics!=null){
                        // The old row in pd_records is removed by its insemination id and idd
                        // before the new one is added, so an edit replaces the row instead of
                        // adding another.
                        db.delete("insemination_id",null,pDiagnostics.getInsemination_id(),null,"pd_records",pDiagnostics.getIdd());
                    }
                    db.addPDiagnostics(diagnostic);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    name.setText("");
                    date.setText("");
                    breeding = null;
                    pDiagnostics = null;
                }else {
                    // The same message is shown for every failure, including a typed name that was
                    // never picked.
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if(pDiagnostics!=null){
            // The breeding is found again from the stored insemination id. If it is gone, the name
            // stays empty and the user must pick one before saving.
            breeding=db.getBreeding(pDiagnostics.getInsemination_id());
            if(breeding!=null){
                name.setText(breeding.toString());
            }else {
             Toast.makeText(getActivity(), "Please reenter insemination", Toast.LENGTH_LONG).show();
            }
            // The stored date goes through MDate's getMisc before it is shown.
            date.setText(new MDate(pDiagnostics.getDate()).getMisc());
            cost.setText(pDiagnostics.getCost());
            vet.setText(pDiagnostics.getVet());

            // Index 0 is used only when the stored result equals "Positive". Any other text
            // selects index 1, so it shows as Negative.
            int position=pDiagnostics.getResult().equals(adapter1.getItem(0))?0:1;
            result.setSelection(position);

            add.setText("EDIT");
        }


        Calendar now = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return rootView;
    }

    /**
     * The breeding check runs only when the name has text, so an empty name gives the field error
     * without the toast.
     */
    public boolean formValidated() {
        boolean valid = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            valid = false;
        } else {
            if(breeding==null){
                Toast.makeText(getActivity(), "Select an existing breeding record", Toast.LENGTH_SHORT).show();
                valid = false;
            }

        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            valid = false;
        }

        return valid;
    }
}
