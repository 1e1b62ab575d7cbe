/*
 * Adds or edits a drying record that must be linked to an insemination (a Breeding). The "date"
 * and "name" arguments look up an existing Drying. The autocomplete offers recent breedings, and
 * picking one sets the breeding field unless that breeding is still unsent. The date comes from a
 * picker and is written as day/month/year. A valid submit builds a Drying that carries the
 * breeding's id and status "unsent", and saves it with addDrying. In edit mode the old row id is
 * kept and the activity finishes afterwards.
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
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Drying;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class Add_drying extends BaseFragment {

    public Add_drying() {
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (formValidated()) {
            // The Drying arguments are, in order: the date text, the trimmed name, the breeding
            // id, remarks, the old row id or "none", and the status. breeding.getId() cannot fail
            // on null here because formValidated has already rejected a null breeding.
            Drying drying1 = new Drying(date.getText().toString(), name.getText().toString().trim(), breeding.getId(), remarks.getText().toString(),drying!=null?drying.getRow_id():"none", "unsent");
            name.setText("");
            // Clearing breeding forces a new pick from the suggestions before the next save. The
            // date text is kept, so several records can be entered for the same day.
            breeding = null;
            remarks.setText("");
            db.addDrying(drying1);
            Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                if (drying != null) {
                    getActivity().finish();
                }
            }
        }
    };

    Button add;
    AutoCompleteTextView name;
    EditText remarks, date;
    DbHandler db;
    public  DatePickerDialog dpd;
    Drying drying;
    private boolean name_exists, exists;
    FragmentManager manager;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based, so it is incremented before formatting. For
            // example, dayOfMonth 5 with monthOfYear 0 becomes "5/1/" followed by the year.
            date.setText(dayOfMonth + "/" + (++monthOfYear) + "/" + year);
        }
    };
    /**
     * Set only by picking a suggestion or by loading an edited record. Typing in the name box
     * afterwards does not clear it, so the saved id follows the last pick, not the typed text.
     */
    Breeding breeding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_drying, container, false);
        db = new DbHandler(getActivity());

        Bundle bundle = getArguments();
        // Passing null to an argument lookup requires a bundle to be present. A null Drying means
        // add mode.
        drying = db.getDrying(bundle.getString("date"),bundle.getString("name"));

        manager = getActivity().getSupportFragmentManager();

        add = (Button) v.findViewById(R.id.add);
        add.setOnClickListener(clickListener);
        name = (AutoCompleteTextView) v.findViewById(R.id.diseasename);
        remarks = (EditText) v.findViewById(R.id.comments);
        date = (EditText) v.findViewById(R.id.date);

        Calendar now = Calendar.getInstance();
        // The picker always opens on today's date. It is created before the edit-mode fields are
        // filled, so it does not start on the record's date.
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show(manager, "Select date");
            }
        });

        // The empty-list check uses every breeding ("ALL"), while the suggestions below use only
        // getRecentBreedings.
        showEmptyMessage(db.getBreedings("ALL",null),"breeding","artificial insemination");

        final ArrayAdapter<Breeding> adapter=new ArrayAdapter<>(getActivity(),R.layout.spinner_item,db.getRecentBreedings());
        name.setAdapter(adapter);
        // A threshold of 1 shows suggestions after the first typed character.
        name.setThreshold(1);

        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                breeding=adapter.getItem(position);
                // A breeding still "unsent" cannot be chosen. The pick is cleared and
                // C.showMessage is pointed at HerdActivity.
                if(breeding.getStatus().equals(C.unsent)){
                    C.showMessage(breeding.toString(),HerdActivity.class,getActivity());
                    breeding=null;
                    name.setText("");
                }
            }
        });

        if(drying!=null){
            // Reloading the breeding by its stored insemination id lets an edit be saved without
            // picking again. The stored date is passed through DbHandler.onlineDate before it is
            // shown.
            breeding=db.getBreeding(drying.getInsemination_id());
            name.setText(drying.getInsemination());
            remarks.setText(drying.getRemarks());
            date.setText(DbHandler.onlineDate(drying.getDate()));
            add.setText("EDIT");
        }

        return v;
    }

    /**
     * All three checks always run, so every missing input is flagged in one pass. A missing
     * breeding gets a toast because it has no field of its own to carry an error.
     */
    public boolean formValidated() {
        boolean result = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            result = false;
            name.setError("Required");
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            result = false;
            date.setError("Required");
        }
        if(breeding==null){
            Toast.makeText(getActivity(),"Select Insemination from suggestions",Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }


}
