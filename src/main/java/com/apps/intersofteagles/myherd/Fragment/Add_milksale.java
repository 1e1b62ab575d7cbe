/*
 * Records or edits a milk sale to either a client or a consumer. The boolean "type" argument
 * chooses which list is loaded (true for "Client", false for "Consumer"), and is passed to both
 * the lookup and addMilksale. The name is picked through C.setOptions from that list. Typing
 * litres fills in the cost from the client's unit price. On save in edit mode, the old sale is
 * deleted by name, date and period before the new one is added. Client sales also update the
 * litres and amount figures for that date. Every successful save sets MainActivity.modified.
 */
package com.apps.intersofteagles.myherd.Fragment;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Client;
import com.apps.intersofteagles.myherd.POJOs.Milk_sale;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Add_milksale extends BaseFragment {

    public Add_milksale() {
    }

    FragmentManager manager;

    Button add;
    DbHandler db;
    TextView name;
    TextView date;
    EditText litres, cost,period;
    public DatePickerDialog dpd;
    Milk_sale milk_sale;
    private boolean  type;
    /**
     * Attached to the litres field, so every edit recomputes the cost. For example, litres "10" at
     * unit price "45" gives 450.0, shown as "450.0". Text that does not parse, or a missing unit
     * price, throws into the catch and shows the unit-cost toast. Emptying the litres clears the
     * cost.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0 && name.getText() != null) {
                // A failed lookup is treated the same as an unregistered name: the name turns the
                // error colour and the cost is left unchanged.
                Client client = null;
                try {
                     client = db.getClient(name.getText().toString());
                } catch (Exception ex) {

                }
                try {
                    if (client != null) {
                        name.setTextColor(getResources().getColor(R.color.normal));
                        double total = Double.valueOf(s.toString()) * Double.valueOf(client.getUnit_price());
                        cost.setText(total + "");
                    } else {
                        name.setTextColor(getResources().getColor(R.color.error));
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Please add unit cost for this client", Toast.LENGTH_LONG).show();
                }
            } else if (s.length() == 0) {
                cost.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Colours the name by whether db.getClient finds it, without touching the cost. The one
     * exception is an emptied name, which clears the cost.
     */
    TextWatcher namewatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                Client client = null;
                try {
                    client = db.getClient(s.toString());
                } catch (Exception ex) {

                }
                if (client != null) {
                    name.setTextColor(getResources().getColor(R.color.normal));
                } else {
                    name.setTextColor(getResources().getColor(R.color.error));
                }
            } else if (s.length() == 0) {
                cost.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Writes day/month/year with the zero-based picker month moved to one-based.
     */
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            date.setText(dayOfMonth + "/" + (++monthOfYear) + "/" + year);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        manager=getActivity().getSupportFragmentManager();
        db=new DbHandler(getActivity());
        Bundle bundle=getArguments();

        // Bundle.getBoolean returns false when the key is missing, so a missing "type" means a
        // consumer sale.
        type=bundle.getBoolean("type");
        // A null result means add mode. Otherwise the fields are filled in at the end of
        // onCreateView.
        milk_sale=db.getMilksale(bundle.getString("name"),bundle.getString("date"),type);

        View v = inflater.inflate(R.layout.add_milksale, container, false);

        date = (TextView) v.findViewById(R.id.milksale_date);
        add= (Button) v.findViewById(R.id.add_milksale);
        litres = (EditText) v.findViewById(R.id.litres);
        cost = (EditText) v.findViewById(R.id.cost);
        period = (EditText) v.findViewById(R.id.period);

        date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dpd.show(manager, "Select date");
            }
        });
        name = (TextView) v.findViewById(R.id.milksale_name);
        final List<String> names=new ArrayList<>();
        final List<Client> clients=new ArrayList<>();
        names.clear();
        // names and clients are filled in the same order. This lets the index passed to onSelected
        // pick the matching Client.
        if(type==true) {
            for (Client client: db.getClientssss("Client")) {
                names.add(client.getName());
                clients.add(client);
            }
        }else{
            for (Client client: db.getClientssss("Consumer")) {
                names.add(client.getName());
                clients.add(client);
            }
        }
        String suggestions[]=names.toArray(new String[names.size()]);
        C.setOptions(name, new C.Selector() {
            @Override
            public void onSelected(int position) {
                // The selector position indexes into clients. That only works because suggestions
                // was built from names in that same order.
                name.setText(clients.get(position).getName());
            }
        },suggestions);
        showEmptyMessage(names,"client",type==true?"client":"consumer");
        // Gives the period field three choices. Leaving it blank saves "ALL" through getPeriod.
        C.setOptions(period,"AM","NOON","PM");

        litres.addTextChangedListener(watcher);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(formValidated()) {
                    // The date text is saved as typed, in day/month/year. The id is the old sale's
                    // id when editing and "none" otherwise. The status is always "unsent".
                    Milk_sale milk_sale1 = new Milk_sale(name.getText().toString(), date.getText().toString(), litres.getText().toString(),
                            cost.getText().toString(), "unsent",milk_sale==null?"none":milk_sale.getId(),getPeriod());
                    // The old sale is deleted by its stored name, date and period before the add.
                    // The edited sale then replaces it even if any of those three values changed.
                    if(milk_sale!=null)
                        db.deleteMilksale(milk_sale.getName(),milk_sale.getDate(),milk_sale.getPeriod());
                    db.addMilksale(milk_sale1,type);
                    // Clearing milk_sale sends later saves down the add path and skips the delete
                    // step.
                    milk_sale=null;
                    if(type==true){
                        // Only client sales (type true) also pass the litres and the cost, with
                        // the date, to insertMilk_saleLitres and insertMilk_saleSold.
                        db.insertMilk_saleLitres(litres.getText().toString(),date.getText().toString());
                        db.insertMilk_saleSold(cost.getText().toString(),date.getText().toString());
                    }
                    MainActivity.modified=true;
                    // The date and period are kept, so several sales for the same day and period
                    // can be entered one after another.
                    name.setText("");
                    cost.setText("");
                    litres.setText("");
                    Toast.makeText(getActivity(),"Added",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(),"Must provide name & date",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The litres are set before the cost. The watcher recomputes the cost from the litres
        // first, and the stored cost then overwrites that computed value.
        if(milk_sale!=null){
            date.setText(new MDate(milk_sale.getDate()).getMisc());
            name.setText(milk_sale.getName());
            litres.setText(milk_sale.getAmount());
            cost.setText(milk_sale.getCost());
            period.setText(milk_sale.getPeriod());
            add.setText("EDIT");
        }
        Calendar now = Calendar.getInstance();
        // The picker always starts on today's date, even when an existing sale is being edited.
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));

        return v;
    }

    /**
     * A blank period is saved as "ALL". Any other text is saved exactly as shown.
     */
    private String getPeriod() {
        if(TextUtils.isEmpty(period.getText().toString()))
            return "ALL";
        else
            return period.getText().toString();
    }


    /**
     * Name, cost, litres and registration are checked in an else-if chain, so only the first
     * failure among them is flagged. The date is checked separately and can fail at the same time.
     * The registration check looks the client up by name only, whatever the type.
     */
    public boolean formValidated(){
        boolean result=true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            result=false;
            name.setError("Required");
        } else if (TextUtils.isEmpty(cost.getText().toString())) {
            result=false;
            cost.setError("Required");
        } else if (TextUtils.isEmpty(litres.getText().toString())) {
            result=false;
            litres.setError("Required");
        }else if(db.getClient(name.getText().toString())==null){
            result=false;
            // The wording follows type: "client" for client sales and "consumer" otherwise.
            name.setError("Make sure this "+(type==true?"client":"consumer") + " is registered");
        }

        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            result=false;
        }
        return result;
    }

}
