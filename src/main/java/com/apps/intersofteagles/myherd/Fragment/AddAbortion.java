/*
 * Records a miscarriage or abortion against an existing breeding record, or edits the record
 * DbHandler returns for the "name" argument. The cow field autocompletes from all breedings, and a
 * choice counts only once onItemClick stores it in breeding. On submit, formValidated must pass,
 * and in edit mode the old row is deleted. The new Abortion is then added with status "unsent",
 * and the form and edit state are cleared so the next submit adds a fresh record.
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
import com.apps.intersofteagles.myherd.POJOs.Abortion;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddAbortion extends BaseFragment {
    TextView date;
    Button add;
    Breeding breeding;
    /**
     * Replaced in onCreateView by the lookup result; null there means the form starts in add mode.
     */
    Abortion abortion = new Abortion();
    Spinner option;
    EditText vet,cause,cost;
    DatePickerDialog dpd;
    AutoCompleteTextView name;

    DbHandler db;
    FragmentManager manager;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so picking day 5 of the third month writes "5/3/"
            // followed by the year.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        manager=getActivity().getSupportFragmentManager();
        View view = inflater.inflate(R.layout.fragment_add_abortion, container, false);
        manager=getActivity().getSupportFragmentManager();
        db = new DbHandler(getActivity());
        abortion=db.getAbortion(getArguments().getString("name"));
        option=(Spinner) view.findViewById(R.id.option);
        date = (TextView) view.findViewById(R.id.date);
        vet=(EditText) view.findViewById(R.id.vet);
        cause=(EditText) view.findViewById(R.id.cause);
        cost=(EditText)view.findViewById(R.id.cost);
        add=(Button) view.findViewById(R.id.add);
        cause=(EditText) view.findViewById(R.id.cause);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dpd is assigned at the end of onCreateView, so it is already set by the time any
                // click reaches here.
                dpd.show(manager, "sd");
            }
        });
        name = (AutoCompleteTextView) view.findViewById(R.id.name);

        List<Breeding> filteredBreedings=new ArrayList<>();
        List<Breeding> breedings = db.getBreedings("ALL", null);

        for(Breeding breeding:breedings){
                filteredBreedings.add(breeding);
        }

        showEmptyMessage(filteredBreedings,"breeding","artificial insemination");
        final ArrayAdapter<Breeding> adapter=new ArrayAdapter<Breeding>(getActivity(),android.R.layout.simple_dropdown_item_1line,filteredBreedings);
        name.setAdapter(adapter);
        // A threshold of 1 opens suggestions after the first typed character.
        name.setThreshold(1);
        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                breeding=adapter.getItem(i);
                // A breeding whose status equals C.unsent is passed to C.showMessage with
                // BreedingActivity, and the pick is discarded, leaving breeding null so validation
                // rejects the form.
                if(breeding.getStatus().equals(C.unsent)){
                    C.showMessage(breeding.toString(), BreedingActivity.class,getActivity());
                    breeding=null;
                    name.setText("");
                }

            }
        });
        final ArrayAdapter<String> adapter1=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,new String[]{"Miscarriage","Abortion"});
        option.setAdapter(adapter1);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    // When editing, the old idd is reused so the new record carries the same
                    // identifier as the one it replaces.
                    Abortion abortion1 =new Abortion(
                            breeding.getName(),
                            breeding.getId(),
                            option.getSelectedItem().toString(),
                            date.getText().toString(),
                            cause.getText().toString(),
                            cost.getText().toString(),
                            vet.getText().toString(),
                            "unsent",
                            abortion==null?null:abortion.getIdd()
                    );
                    // In edit mode the old row in abortion_records, matched on its insemination id
                    // and idd, is deleted before the replacement is added.
                    if(abortion!=null)db.delete("insemination_id",null,abortion.getInsemination_id(),null,"abortion_records",abortion.getIdd());
                    db.addAbortion(abortion1);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    name.setText("");
                    date.setText("");
                    cause.setText("");
                    cost.setText("");
                    vet.setText("");
                    // Clearing both fields ends edit mode, so the next submit builds a record with
                    // a null idd and deletes nothing.
                    abortion = null;
                    breeding = null;
                } else {
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Edit mode fills the form from the loaded record and relabels the button EDIT.
        if(abortion!=null){
            breeding=db.getBreeding(abortion.getInsemination_id());
            // When the insemination is gone, the cow name is still shown but breeding stays null,
            // so the form cannot be submitted until a breeding is picked from the list.
            if(breeding==null){
                Toast.makeText(getActivity(), "Unable to locate insemination, please reenter it", Toast.LENGTH_LONG).show();
                name.setText(abortion.getCowname());
            }else {
                name.setText(breeding.toString());
            }
            date.setText(new MDate(abortion.getDate()).getMisc());
            cause.setText(abortion.getCause());
            cost.setText(abortion.getCost());
            vet.setText(abortion.getVet());
            // Any stored option other than "Miscarriage" selects the second entry, "Abortion".
            option.setSelection(abortion.getOption().equals(adapter1.getItem(0))?0:1);
            add.setText("EDIT");
        }
        Calendar calendar = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return view;
    }

    /**
     * Runs every check without stopping early, so all missing fields are flagged at once. Text
     * typed into the name field without choosing a suggestion leaves breeding null and fails here.
     */
    public boolean formValidated() {
        boolean v = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            v = false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            v = false;
        }
        if (breeding==null) {
            Toast.makeText(getActivity(),"Add a breeding record that exists",Toast.LENGTH_SHORT).show();
            v = false;
        }
        return v;
    }

}
