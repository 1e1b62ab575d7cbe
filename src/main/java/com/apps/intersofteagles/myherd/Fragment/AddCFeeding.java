/*
 * Records or edits a calf feeding entry made of a calf picked through CowPicker, a date from a
 * material date picker, a quantity and a stock item from a spinner. An existing entry, looked up
 * by the "name" and "date" arguments, prefills the form and switches the button to EDIT. The
 * chosen calf and stock item are held in calf and stock, which onActivityResult and the spinner
 * listener set. A valid submit deletes any old row, adds the new CFeeding with status "unsent" and
 * clears the edit state.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.CowPicker;
import com.apps.intersofteagles.myherd.Activity.FeedingActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.CFeeding;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;

public class AddCFeeding extends BaseFragment {

    TextView date;
    EditText quantity;
    Button add;
    /**
     * Overwritten by the lookup in onCreateView; null there means add mode.
     */
    CFeeding cFeeding = new CFeeding();
    Cow calf;
    Spinner item;
    private String calf_id;
    FragmentManager manager;
    DatePickerDialog dpd;
    DbHandler db;
    EditText name;
    Stock stock;


    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, hence the +1 when building the day/month/year text.
            date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_cfeeding, container, false);
        db = new DbHandler(getActivity());
        cFeeding = db.getCFeeding(getArguments().getString("name"), getArguments().getString("date"));
        manager = getActivity().getSupportFragmentManager();

        date = view.findViewById(R.id.date);
        quantity = view.findViewById(R.id.quantity);
        add = view.findViewById(R.id.add);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show(manager, "sd");
            }
        });

        name=view.findViewById(R.id.name);
        item=view.findViewById(R.id.item);
        // Not focusable, so the field cannot be typed into. A tap opens CowPicker with the C.CALF
        // category, and the result returns to onActivityResult under request code 99.
        name.setFocusable(false);


        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CowPicker.class).putExtra("cat", C.CALF);
                startActivityForResult(intent,99);
            }
        });
        showEmptyMessage(db.getCows(),"cow","cow");
        List<Stock> stock1 = db.getStock();
        showEmptyMessage(stock1,"stock","stock");
        // A placeholder goes at index 0 so the spinner starts on "Select Item"; formValidated
        // rejects position 0, and the prefill loop below starts at 1 to skip it.
        stock1.add(0,new Stock("Select Item","","","","","","",""));


        final ArrayAdapter<Stock> adapter=new ArrayAdapter<Stock>(getActivity(),R.layout.spinner_item,stock1);
        item.setAdapter(adapter);
        item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                stock= adapter.getItem(i);
                // A stock item whose status is "unsent" is passed to C.showMessage with
                // FeedingActivity, and the spinner is reset to the placeholder, which validation
                // rejects.
                if(stock.getStatus().equals("unsent")){
                    C.showMessage(stock.getName(), FeedingActivity.class,getActivity());
                    item.setSelection(0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    // The calf is identified by its id, and an edit reuses the old idd.
                    CFeeding cFeeding1 = new CFeeding(
                            null,
                            calf.getId(),
                            C.t(date),
                            C.t(quantity),
                            "unsent",
                            cFeeding == null ? null : cFeeding.getIdd(),
                            stock.getItem_id()
                    );
                    // In edit mode the old row in calf_feeding, matched on its calf id, date and
                    // idd, is deleted before the new one is added.
                    if (cFeeding != null)
                        db.delete("id", "date", cFeeding.getCalf_id(), cFeeding.getDate(), "calf_feeding", cFeeding.getIdd());
                    db.addCFeeding(cFeeding1);
                    // Clearing cFeeding ends edit mode, so the next submit adds a new record with
                    // a null idd.
                    cFeeding = null;
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    name.setText("");
                    date.setText("");
                    quantity.setText("");

                } else {
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (cFeeding != null) {
            // The calf is loaded by id so the edited entry can be submitted without picking the
            // cow again.
            calf=db.getCowById(cFeeding.getCalf_id());
            name.setText(calf.getName());
            date.setText(new MDate(cFeeding.getDate()).getMisc());
            quantity.setText(cFeeding.getQuantity());
            // If several stock rows share the item id, the last match is selected.
            for (int i = 1; i < stock1.size(); i++)
                if (stock1.get(i).getItem_id().equals(cFeeding.getItem_id())) item.setSelection(i);
            add.setText("EDIT");
        }
        Calendar calendar = Calendar.getInstance();
        // Created after the listeners, which read dpd only when clicked; it opens on the current
        // date.
        dpd = DatePickerDialog.newInstance(listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 99 with RESULT_OK and a non-null "code" extra changes the
        // calf; a cancelled pick leaves the current choice.
        if(requestCode==99){
            if(resultCode==Activity.RESULT_OK){
                String code=data.getStringExtra("code");
                if(code!=null){
                    calf=db.getCowByCode(code);
                    if(calf!=null){
                        // A cow whose status equals C.unsent is passed to C.showMessage with
                        // HerdActivity and rejected, which clears both calf and the name text.
                        if(calf.getStatus().equals(C.unsent)){
                            C.showMessage(calf.toString(),HerdActivity.class,getActivity());
                            calf=null;
                            name.setText("");
                        }else {
                            name.setText(calf.getName());
                        }
                    }

                }
            }
        }
    }
    /**
     * The calf check is an else branch of the empty-name check. An empty name gives only the field
     * error, while a filled name with no calf shows both toasts, and every other check still runs.
     */
    public boolean formValidated() {
        boolean v = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Required");
            v = false;
        }
        else if (calf==null) {
            v = false;
            Toast.makeText(getActivity(),"Please select a registered cow",Toast.LENGTH_LONG).show();
            Toast.makeText(getActivity(),"Ensure you have added a cow in cow records before trying to use it",Toast.LENGTH_LONG).show();
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            v = false;
        }
        if (TextUtils.isEmpty(quantity.getText().toString())) {
            quantity.setError("Required**");
            v = false;
        }
        if (item.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Select an item", Toast.LENGTH_SHORT).show();
            v = false;
        }
        return v;
    }

}
