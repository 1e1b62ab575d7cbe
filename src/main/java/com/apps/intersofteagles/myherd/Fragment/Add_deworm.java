/*
 * Records a deworming for one cow or a group of cows, or edits a stored deworming found by the
 * "name" and "date" arguments. CowPicker opens in multiple mode, and its result fills either the
 * single cow field or the selection list, whose first entry also becomes cow. One date picker
 * serves both the deworming date and the next date; index tells the listener which one to fill,
 * and setting the first date proposes the second from the cow's category. Saving writes one record
 * per selected cow through save, each marked "unsent", and a group save closes the activity.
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
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.CowPicker;
import com.apps.intersofteagles.myherd.Activity.ProductPicker;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Add_deworm extends BaseFragment {
    /**
     * Argument keys used by newInstance; onCreate copies their values into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Deworm mDeworm;
    DbHandler db;
    TextView name, dewormer, date, date2, cost;
    Cow cow;
    DatePickerDialog dpd;
    FragmentManager manager;
    Stock result;
    private String mParam1;
    private String mParam2;
    /**
     * Which date the shared picker fills: 1 for date, 2 for date2; each click listener sets it
     * just before showing the dialog.
     */
    private int index = 1;
    /**
     * Cows from a multiple pick; when this list is empty, the add button saves for cow alone.
     */
    List<Cow> selection = new ArrayList<>();

    public Add_deworm() {
        // Required empty public constructor
    }

    /**
     * Only param1 and param2 go into the bundle; onCreateView reads the name and date keys from
     * the same bundle, and getString returns null for keys that are absent.
     */
    public static Add_deworm newInstance(String param1, String param2) {
        Add_deworm fragment = new Add_deworm();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = new DbHandler(getActivity());
        Bundle b = getArguments();
        // Needs a non-null arguments bundle; a null result from getDeworm means add mode.
        mDeworm = db.getDeworm(b.getString("name"), b.getString("date"));
        manager = getActivity().getSupportFragmentManager();
        View view = inflater.inflate(R.layout.add_deworm, container, false);
        name = (TextView) view.findViewById(R.id.name);
        dewormer = (TextView) view.findViewById(R.id.dewormer);
        date = (TextView) view.findViewById(R.id.date);
        date2 = (TextView) view.findViewById(R.id.date2);

        // Picker for date
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both date pickers require a cow first, because choosing the first date reads the
                // cow's category to propose the next date.
                if (cow == null) {
                    toast("Select cow first", Toast.LENGTH_SHORT);
                    return;
                }
                index = 1;
                dpd.show(manager, "Select date");

            }
        });

        date2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cow == null) {
                    toast("Select cow first", Toast.LENGTH_SHORT);
                    return;
                }
                index = 2;
                dpd.show(manager, "Select date");
            }
        });

        cost = (TextView) view.findViewById(R.id.cost);
        List<Cow> cows = db.getCows();
        showEmptyMessage(cows, "cow", "cow");
        Button add = (Button) view.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    // With no group selection, the single cow is saved; otherwise each selected
                    // cow gets its own record. Validation checks only the name text, not the cow
                    // field.
                    if (selection.isEmpty()) {
                        save(cow);
                    } else {
                        for (Cow item : selection) {
                            save(item);
                        }
                    }
                    name.setText("");
                    cow = null;
                    dewormer.setText("");
                    cost.setText("");
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    // A group save finishes the host activity; a single save leaves the form open
                    // and cleared for another entry.
                    if (!selection.isEmpty())
                        getActivity().finish();
                } else
                    Toast.makeText(getActivity(), "Must provide date", Toast.LENGTH_SHORT).show();
            }
        });

        if (mDeworm != null) {
            // The edited record is matched to a cow by name. If none is found, a Cow with that
            // name and an empty category is built, so the date pickers unlock and the next date is
            // proposed with the non-calf step.
            cow = db.getCowByName(mDeworm.getName());
            if (cow == null) {
                cow = new Cow();
                cow.setName(mDeworm.getName());
                cow.setCategory("");
            }
            //load data
            name.setText(mDeworm.getName());
            dewormer.setText(mDeworm.getDewormer());
            date.setText(new MDate(mDeworm.getDate()).getMisc());
            date2.setText(new MDate(mDeworm.getDate2()).getMisc());
            cost.setText(mDeworm.getCost());
            add.setText("EDIT");
        }

        Calendar day = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent picker = new Intent(getActivity(), CowPicker.class).putExtra("multiple", true);
                // The "multiple" extra lets CowPicker return several cows; request code 99 routes
                // the result to onActivityResult.
                startActivityForResult(picker, 99);
            }
        });
        return view;
    }

    private void save(Cow cow_) {
        Deworm deworm = null;
        // Each record takes the given cow's name but shares the form's dates, dewormer and cost;
        // the last argument is the edited record's id, or "none".
        deworm = new Deworm(cow_.getName(), date.getText().toString(),
                dewormer.getText().toString(), cost.getText().toString(), date2.getText().toString(), "unsent", mDeworm == null ? "none" : mDeworm.getId());
        if (mDeworm != null)//delete if previous existed
            db.deleteDewo(mDeworm.getName(), mDeworm.getDate());
        // add the deworming record
        db.addDeworm(deworm);
        // mDeworm is cleared after the first save. In a loop over three selected cows, only the
        // first replaces the edited record and carries its id, while the other two are added with
        // "none".
        mDeworm = null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                String code = data.getStringExtra("code");
                final String[] codes = data.getStringArrayExtra("codes");
                String[] cows = data.getStringArrayExtra("cows");
                String names = data.getStringExtra("names");
                // A single "code" result replaces any earlier group selection. A cow marked
                // C.unsent is refused with a message and cleared, so validation and the date
                // pickers wait for another pick.
                if (code != null) {
                    selection.clear();
                    cow = db.getCowByCode(code);
                    if (cow != null) {
                        if (cow.getStatus().equals(C.unsent)) {
                            C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                            //set cow to null since its not yet online
                            cow = null;
                            name.setText("");
                        } else
                            name.setText(cow.getName());
                    }
                } else if (codes != null) {
                    selection.clear();
                    name.setText(names);
                    // Each returned code is looked up, and codes with no matching cow are skipped;
                    // the "names" text is shown as given, and this path does not check the cows'
                    // status.
                    for (String gcode_ : codes) {
                        Cow gcow = db.getCowByCode(gcode_);
                        if (gcow != null) {
                            selection.add(gcow);
                        }
                    }
                    if (!selection.isEmpty()) {
                        // The first selected cow becomes cow, which unlocks the date pickers; its
                        // category decides the proposed next date for the whole group.
                        cow = selection.get(0);
                    }
                }
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                // Request code 11 carries a product chosen through ProductPicker, and its stock
                // name goes into the dewormer field.
                result = ProductPicker.Companion.asStock(data);
                dewormer.setText(result.getName());
            }
        }
    }


    public boolean formValidated() {
        // All three checks run, so several errors can show at once; dewormer and cost may be left
        // empty.
        boolean valid = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            valid = false;
            name.setError("Required");
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            valid = false;
            date.setError("Required**");
        }
        if (TextUtils.isEmpty(date2.getText().toString())) {
            valid = false;
            date2.setError("Required**");
        }
        return valid;
    }

    // index 1 sets the deworming date and proposes the next one; index 2 sets the next date
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so monthOfYear 0 is written as month 1.
            int m = monthOfYear + 1;
            if (index == 1) {
                date.setText(dayOfMonth + "/" + m + "/" + year);
                if (cow != null) {
                    MDate mdate = new MDate(dayOfMonth + "/" + m + "/" + year);
                    // A CALF cow gets its next date from MDate.add(30) and any other category from
                    // MDate.add(90); choosing the first date again overwrites a next date that was
                    // picked by hand.
                    if ("CALF".equals(cow.getCategory())) {
                        date2.setText(mdate.add(30).getMisc());
                    } else {
                        date2.setText(mdate.add(90).getMisc());
                    }
                }
            } else
                date2.setText(dayOfMonth + "/" + m + "/" + year);

        }
    };
}
