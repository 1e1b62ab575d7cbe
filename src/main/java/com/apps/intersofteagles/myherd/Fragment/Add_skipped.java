package com.apps.intersofteagles.myherd.Fragment;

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

import androidx.fragment.app.FragmentManager;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Skipped;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

/**
 * Records a cow on heat that was not inseminated, or edits the record given by the "name" (cow
 * id) and "date" arguments.
 */
public class Add_skipped extends BaseFragment {
    AutoCompleteTextView name;
    EditText remarks, date;
    Button add;
    DbHandler db;
    DatePickerDialog dpd;
    FragmentManager manager;
    Skipped skipped;
    Cow cow;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            date.setText(dayOfMonth + "/" + (++monthOfYear) + "/" + year);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_drying, container, false);
        db = new DbHandler(getActivity());
        manager = getActivity().getSupportFragmentManager();
        Bundle bundle = getArguments();
        String cowId = bundle.getString("name"), day = bundle.getString("date");
        if (cowId != null) {
            for (Skipped s : db.getSkippeds(null, null)) {
                if (cowId.equals(s.getCow_id()) && (day == null || day.equals(s.getDate()))) {
                    skipped = s;
                    break;
                }
            }
        }

        add = v.findViewById(R.id.add);
        name = v.findViewById(R.id.diseasename);
        remarks = v.findViewById(R.id.comments);
        date = v.findViewById(R.id.date);

        Calendar now = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show(manager, "Select date");
            }
        });

        showEmptyMessage(db.getCows(), "cow", "cow");
        final ArrayAdapter<Cow> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, db.getCows());
        name.setAdapter(adapter);
        name.setThreshold(1);
        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cow = adapter.getItem(position);
                if (cow.getStatus().equals(C.unsent)) {
                    C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                    cow = null;
                    name.setText("");
                }
            }
        });

        if (skipped != null) {
            cow = db.getCowById(skipped.getCow_id());
            name.setText(skipped.getCow());
            remarks.setText(skipped.getRemarks());
            date.setText(DbHandler.onlineDate(skipped.getDate()));
            add.setText("EDIT");
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    if (skipped != null) {
                        db.delete("skipped_ai", "date", skipped.getCow_id(), skipped.getDate(), "skipped_ai", skipped.getRow_id());
                    }
                    db.addSkipped(new Skipped(cow.getName(), cow.getId(), date.getText().toString(), remarks.getText().toString(),
                            skipped == null ? "none" : skipped.getRow_id(), "unsent"));
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    if (skipped != null) {
                        getActivity().finish();
                    } else {
                        cow = null;
                        name.setText("");
                        remarks.setText("");
                    }
                }
            }
        });
        return v;
    }

    public boolean formValidated() {
        boolean result = true;
        if (TextUtils.isEmpty(date.getText().toString())) {
            result = false;
            date.setError("Required");
        }
        if (cow == null) {
            Toast.makeText(getActivity(), "Select a cow from suggestions", Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }
}
