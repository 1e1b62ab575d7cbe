/*
 * Records or edits a payment from a registered client for milk. The "date" and "name" arguments
 * fetch an existing Milk_payment. The client comes from an autocomplete of registered clients, and
 * clients still "unsent" are refused. The payment mode comes from a fixed spinner list. On save in
 * edit mode, the old row is deleted with db.delete and a new payment is added under the old id. If
 * the client of an edited payment cannot be found, the activity closes with a message. After a
 * save the form stays open and reverts to add mode.
 */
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.ClientActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Client;
import com.apps.intersofteagles.myherd.POJOs.Milk_payment;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class Add_milk_payment extends BaseFragment {

    public Add_milk_payment() {
    }

    Button add;
    EditText cost, transaction_no;
    AutoCompleteTextView client;
    TextView date;
    DbHandler db;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            // The month from the picker is zero-based, so day 9 with month index 11 is written as
            // "9/12/" followed by the year.
            date.setText(dayOfMonth + "/" + ++monthOfYear + "/" + year);
        }
    };
    /**
     * Assigned near the end of onCreateView. The date click listener reads it only when tapped,
     * which happens after the view has been returned.
     */
    public DatePickerDialog dpd;
    /**
     * The client picked from the suggestions, or the one loaded for an edited payment.
     * formValidated refuses to save while the client text is filled in but this is null.
     */
    Client mClient;
    Milk_payment payment;
    Spinner payment_mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_milkpay, container, false);
        db = new DbHandler(getActivity());

        Bundle bundle = getArguments();

        // A null result means add mode. A non-null result switches the form to edit mode further
        // down.
        payment=db.getMilkPayment(bundle.getString("date"),bundle.getString("name"));

        cost = (EditText) v.findViewById(R.id.cost);
        transaction_no = (EditText) v.findViewById(R.id.transaction_no);
        payment_mode = (Spinner) v.findViewById(R.id.payment_mode);
        client = (AutoCompleteTextView) v.findViewById(R.id.client);
        date = (TextView) v.findViewById(R.id.date);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show(getActivity().getSupportFragmentManager(), "Select date");
            }
        });

        // The edit-mode search below matches the stored mode against these exact strings. The save
        // reads the selected string back through getSelectedItem().toString().
        ArrayAdapter<String> payment_options = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{"CASH", "MPESA", "AIRTEL MONEY", "INTERNET BANKING", "CHEQUE", "DIRECT DEPOSIT", "OTHER"});
        payment_mode.setAdapter(payment_options);

        add = (Button) v.findViewById(R.id.add);
        showEmptyMessage(db.getClients(),"client","client");

        // The list suggests all clients, starting after one typed character.
        final ArrayAdapter<Client> adapter=new ArrayAdapter<>(getActivity(),R.layout.spinner_item,db.getClients());
        client.setAdapter(adapter);
        client.setThreshold(1);
        client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mClient=adapter.getItem(position);
                // Calling equals on the literal means a client whose status is null is accepted
                // without an exception.
                if("unsent".equals(mClient.getStatus())){
                    C.showMessage(mClient.toString(), ClientActivity.class,getActivity());
                    mClient=null;
                    client.setText("");
                }
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {
                    // The client id and name both come from mClient, not from the typed text. The
                    // date and cost text go through C.t. The status is always "unsent".
                    Milk_payment payment1 = new Milk_payment(mClient.getId(), mClient.getName(), C.t(date), C.t(cost)
                            , payment==null?"none":payment.getId(),payment_mode.getSelectedItem().toString(),transaction_no.getText().toString(),"unsent");
                    // In edit mode the old payment is removed first, using its client id, date,
                    // the "milk_payments" table and its id. The edited payment is then stored by
                    // the add that follows.
                    if(payment!=null)
                        db.delete("client","date",payment.getClient_id(),payment.getDate(),"milk_payments",payment.getId());
                    db.addMilkpayment(payment1);

                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();

                    // Only client, cost and date are cleared. The transaction number and payment
                    // mode carry over into the next entry. Setting payment to null makes later
                    // saves new records.
                    client.setText("");
                    cost.setText("");
                    date.setText("");
                    mClient = null;
                    payment = null;

                } else {
                    // Shown after any failed check, including a missing cost.
                    Toast.makeText(getActivity(), "Must provide name & date", Toast.LENGTH_SHORT).show();
                }
            }
        });

        int i=0;
        if(payment!=null){
            // If the stored client id has no match, the fragment closes and returns early. It then
            // skips filling the fields and never creates the date picker.
            mClient=db.getClientById(payment.getClient_id());
            if(mClient==null){
                Toast.makeText(getActivity(),"Failed, client in this record was not found",Toast.LENGTH_LONG).show();
                Toast.makeText(getActivity(),"Try refreshing clients list first",Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return v;
            }
            try {
                // Selects the first spinner entry whose text equals the stored mode. If nothing
                // matches, or the search throws, the spinner stays on its first entry, "CASH".
                for (; i < payment_options.getCount(); i++) {
                    if (payment_options.getItem(i).equals(payment.getPayment_mode())) {
                        payment_mode.setSelection(i);
                        break;
                    }
                }
            }catch (Exception e){}
            client.setText(mClient.getName());
            cost.setText(payment.getAmount());
            transaction_no.setText(payment.getTransaction_no());
            // The stored date is converted through MDate.getMisc before it is shown.
            date.setText(new MDate(payment.getDate()).getMisc());
            add.setText("EDIT");
        }
        Calendar now = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        return v;
    }

    /**
     * For the client, empty text gives "Required". Text that was typed without picking a
     * suggestion, leaving mClient null, gives the registration error. The date and cost are
     * checked separately, so all errors appear together.
     */
    public boolean formValidated() {
        boolean result=true;
        if (TextUtils.isEmpty(client.getText().toString())) {
            result = false;
            client.setError("Required");
        }else if (mClient==null) {
            result = false;
            client.setError("Make sure this client is registered");
        }

        if (TextUtils.isEmpty(date.getText().toString())) {
            result = false;
            date.setError("Required**");
        }
        if (TextUtils.isEmpty(cost.getText().toString())) {
            result = false;
            cost.setError("Required**");
        }
        return result;
    }
}
