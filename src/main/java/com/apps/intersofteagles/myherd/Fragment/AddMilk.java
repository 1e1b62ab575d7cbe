/*
 * Records a cow's milk yield for one date in up to three periods (am, pm, noon). A cow is chosen
 * through CowPicker, which is started for a result with request code 99 and limited to C.MILKER.
 * The returned code is resolved to a Cow, and cows whose status is C.unsent are rejected. Whenever
 * both a cow and a date are set, the period hints show amounts already recorded for that pair.
 * Saving writes one milk record and one production entry for each filled period, sets
 * MainActivity.modified, marks that cow's rows for the date "unsent" and resets the form. The
 * shared state linking these steps is the cow field, which stays null until a valid pick.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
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
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DecimalFormat;
import java.util.Calendar;

public class AddMilk extends BaseFragment {
    /**
     * Selected cow; null until the picker returns a cow that exists and is not unsent, and it is
     * reset after each save.
     */
    Cow cow;
    DbHandler db;
    DatePickerDialog dpd;
    TextView date,select_cow;
    Button add;
     EditText am, pm, noon;

    /**
     * Holds the three period inputs so validation can loop over them.
     */
    EditText[] periods;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_milk, container, false);
        db = new DbHandler(getActivity());

        select_cow = (TextView) v.findViewById(R.id.select_cow);
        date = (TextView) v.findViewById(R.id.date);

        am = (EditText) v.findViewById(R.id.am);
        pm = (EditText) v.findViewById(R.id.pm);
        noon = (EditText) v.findViewById(R.id.noon);
        add = (Button) v.findViewById(R.id.add);

        periods = new EditText[]{am, pm, noon};

        date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dpd.show(getActivity().getSupportFragmentManager(), "sd");
            }
        });
        select_cow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CowPicker.class).putExtra("cat", C.MILKER);
                startActivityForResult(i, 99);
            }
        });

        // Passes the full cow list to the base fragment's empty-list message.
        showEmptyMessage(db.getCows(),"cow","cow");

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failed validation needs no toast here, since formValidated shows its own
                // messages and error markers.
                if(formValidated()){

                    // Only filled periods are written, and each one's text must parse as a number,
                    // since Double.valueOf throws otherwise. A yield of 4.5 in am alone gives one
                    // record labelled "am" and one production entry of "4.5".
                    if(!TextUtils.isEmpty(am.getText().toString())) {
                        db.insertMilk_record(cow.getCowcode(), cow.getName(), date.getText().toString(), "am", Double.valueOf(am.getText().toString()));
                        db.insertMilkproduction(am.getText().toString(), date.getText().toString());
                    }
                    if(!TextUtils.isEmpty(pm.getText().toString())) {
                        db.insertMilk_record(cow.getCowcode(),cow.getName(), date.getText().toString(), "pm", Double.valueOf(pm.getText().toString()));
                        db.insertMilkproduction(pm.getText().toString(), date.getText().toString());
                    }
                    if(!TextUtils.isEmpty(noon.getText().toString())) {
                        db.insertMilk_record(cow.getCowcode(),cow.getName(), date.getText().toString(), "noon", Double.valueOf(noon.getText().toString()));
                        db.insertMilkproduction(noon.getText().toString(), date.getText().toString());
                    }

                    MainActivity.modified=true;
                    // After the inserts, the cow's rows in milk_records for this date are set to
                    // "unsent", with the displayed date converted through DbHandler.getDate.
                    db.updateStatus("milk_records","id",cow.getCowcode(),"date",DbHandler.getDate(date.getText().toString()),"unsent");
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    am.setText("");
                    pm.setText("");
                    noon.setText("");
                    select_cow.setText("");
                    // Clearing the cow and the picker text forces a new pick for the next entry,
                    // and the hints go back to 0.
                    cow= null;
                    resetHints();
                }
            }
        });

        final Calendar cal = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            String code = data.getStringExtra("code");
            // A result with no code, or a code that matches no cow, leaves the earlier selection
            // untouched.
            if(code==null)
                return;
            cow=db.getCowByCode(code);
            if(cow==null)
                return;
            // A cow still marked unsent is refused, and a message tied to HerdActivity is shown;
            // only a cow with another status is kept and its existing yields are loaded.
            if(cow.getStatus().equals(C.unsent)){
                C.showMessage(cow.toString(),HerdActivity.class,getActivity());
                cow=null;
                select_cow.setText("");
            }else{
                select_cow.setText(cow.getName());
                findExistingRecords();
            }
        }
    }

    /**
     * Checks run without returning early. The period loop stops at the first filled input, since
     * one is enough, and a non-empty label with a null cow still fails.
     */
    public boolean formValidated() {
        boolean v= true;
        if (TextUtils.isEmpty(select_cow.getText().toString())) {
            select_cow.setError("Required");
            v= false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            v= false;
        }
        boolean atleastOneItem=false;
        for(EditText e:periods){
            if(!TextUtils.isEmpty(e.getText().toString())){
                atleastOneItem=true;
                break;
            }
        }
        if(!atleastOneItem){
            Toast.makeText(getActivity(), "Fill in at least one record e.g AM", Toast.LENGTH_LONG).show();
            v=false;
        }
        if(cow==null){
            Toast.makeText(getActivity(), "Select a cow that exists",Toast.LENGTH_SHORT).show();

            Toast.makeText(getActivity(),"Ensure you have added a cow in cow records before trying to use it",Toast.LENGTH_LONG).show();
            v=false;
        }

        return v;
    }

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so 0 becomes 1. Picking a date also refreshes the hints
            // for the selected cow.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            findExistingRecords();
        }
    };

    /**
     * Every hint shows getNumber(0.0), which is "0 lts".
     */
    public void resetHints(){
        am.setHint(String.format("%s lts",getNumber(0.0)));
        pm.setHint(String.format("%s lts",getNumber(0.0)));
        noon.setHint(String.format("%s lts",getNumber(0.0)));
    }
    /**
     * Runs after both a cow pick and a date pick, so the hints appear once both are known,
     * whatever the order. Hints are reset first so values from a previous cow or date don't
     * linger. The lookup is by cow name and MDate's getDBdate form, and only amounts above zero
     * replace the "0 lts" hint.
     */
    public void findExistingRecords(){
        if(cow!=null && !TextUtils.isEmpty(date.getText().toString())){
            resetHints();
            Milk_record milk_record= db.getMilkrecord(cow.getName(),new MDate(date.getText().toString()).getDBdate());
            if(milk_record!=null){
                if(milk_record.getAM()>0)
                    am.setHint(String.format("%s lts",getNumber(milk_record.getAM())));
                if(milk_record.getPM()>0)
                    pm.setHint(String.format("%s lts",getNumber(milk_record.getPM())));
                if(milk_record.getNoon()>0)
                    noon.setHint(String.format("%s lts",getNumber(milk_record.getNoon())));
            }

        }else
            resetHints();
    }
    /**
     * Groups thousands and keeps at most one decimal, so 1234.56 gives "1,234.6", 12.0 gives "12"
     * and 0.0 gives "0".
     */
    public String getNumber(Double number){
        DecimalFormat df = new DecimalFormat("#,###.#");
        return df.format(number);
    }

}
