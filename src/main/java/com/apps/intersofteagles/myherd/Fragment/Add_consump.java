/*
 * Fragment form that records the consumption of a stock item on a date, either for a cow category
 * group or, in stores mode, with no group. Arguments name an existing consumption by name and
 * date. When one is found the form opens in edit mode with item and date prefilled and locked. On
 * submit the fields are checked and the quantity is compared against stock. When editing, the old
 * record is deleted and written again. Otherwise the quantity is merged into an existing record
 * for the same item and date, or a new record is written with cow count, quantity per head and
 * cost worked out.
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
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;

public class Add_consump extends BaseFragment {
    TextView date;
    Spinner group, name;
    DatePickerDialog dpd;
    Button add;
    FragmentManager manager;
    DbHandler db;
    EditText qty;
    /**
     * The record being edited, loaded once in onCreateView; null means the form creates a new
     * entry.
     */
    Consumption consumption;
    EditText select_cow;
    Cow cow;
    /**
     * Read from the "bool" argument; when true the group spinner is hidden and records get an
     * empty group and zero cows.
     */
    boolean isStores=false;
    /**
     * Item currently chosen in the name spinner; null until the spinner reports a selection, which
     * formValidated rejects.
     */
    Stock stock;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, as is the Calendar.MONTH used to build dpd, so 1 is
            // added; the text reads day/month/year.
            date.setText(dayOfMonth+"/"+(1+monthOfYear)+"/"+year);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db= new DbHandler(getActivity());
        Bundle bundle=getArguments();
        // Arguments are read without a null check, so the fragment expects a bundle carrying
        // "name" and "date".
        consumption=db.getOneConsumption(bundle.getString("name"),bundle.getString("date"));
        manager=getActivity().getSupportFragmentManager();
        isStores=bundle.getBoolean("bool",false);
        View v=inflater.inflate(R.layout.add_consump,container,false);
        group=v.findViewById(R.id.group);
        name=v.findViewById(R.id.name);
        date=v.findViewById(R.id.date);
        add=v.findViewById(R.id.add);
        qty=v.findViewById(R.id.qty);
        select_cow=v.findViewById(R.id.select_cow);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dpd is only assigned near the end of onCreateView, but clicks can only arrive
                // after the view is returned, so it is set by then.
                dpd.show(manager,"select a date");
            }
        });
        if(isStores){
            group.setVisibility(View.GONE);
        }
        // Shares the category list of Add_cow, whose index 0 is the "Select Category" placeholder
        // that formValidated rejects.
        ArrayAdapter<String> groupAdapter=new ArrayAdapter<String>(getActivity(),R.layout.spinner_item,Add_cow.cats);
        group.setAdapter(groupAdapter);
        select_cow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(getActivity(), CowPicker.class);
                // Request code 99 is the one onActivityResult waits for.
                startActivityForResult(i,99);
            }
        });
        final List<Stock> stockList=db.getStock();

        showEmptyMessage(stockList,"stock","stock");
        // The placeholder goes in after the empty check, so only real items are counted there;
        // position 0 then means "nothing chosen" for formValidated and the resets.
        stockList.add(0, new Stock("Select Item","","","","","","",""));
        final ArrayAdapter<Stock> stockAdapter= new ArrayAdapter<Stock>(getActivity(),R.layout.spinner_item,stockList);
        name.setAdapter(stockAdapter);
        name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stock= stockAdapter.getItem(position);
                // An item whose status is "unsent" is refused: a message tied to FeedingActivity
                // is shown and the spinner goes back to the placeholder.
                if(stock.getStatus().equals("unsent")){
                    C.showMessage(stock.getName(),FeedingActivity.class,getActivity());
                    name.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidated()) {

                    // formValidated only checks that the text is non-empty, so text parseDouble
                    // cannot read is rejected here.
                    double qt;
                    try {
                        qt=Double.parseDouble(qty.getText().toString());
                    }catch (NumberFormatException e){
                        qty.setError("Required");
                        return;
                    }
                    // Any record already stored for this item and date, looked up before the
                    // edited record is deleted.
                    Consumption consumption1 = db.getConsump(stock.getItem_id(),date.getText().toString());
                    // Stock must be strictly greater than the quantity: 10 in stock and a quantity
                    // of 10 gives "Item not available in stock". An edited record's own quantity
                    // goes back into stock first, so it counts as available.
                    if(db.getOneStock(stock.getName())+(consumption==null?0:C.d(consumption.getTotal_quantity()))>qt){
                        // In edit mode the old record is removed and then written again through
                        // addConsumption in the else branch, carrying its id as the link field.
                        if(consumption!=null){
                            db.deleteConsump(consumption);
                        }
                        // When a record already exists for this item and date (and the form is not
                        // in edit mode) the quantity is added to it, carrying over its cow count
                        // (its quantity per head and cost grow with the total); otherwise a new
                        // record is written.
                        if(consumption1!=null&&consumption==null)
                        {
                            Consumption cons =new Consumption(stock.getItem_id(),date.getText().toString(),qty.getText().toString(),isStores?"":group.getSelectedItem().toString(),"unsent",consumption==null?"none":consumption.getId(),consumption1.getNo_of_cows(),consumption1.getQuantity_per_head(),consumption1.getCost());
                            db.updateConsumption(cons,consumption1.getTotal_quantity());
                        }
                        else{
                            String grp=isStores?"":group.getSelectedItem().toString();
                            // The cow count is the number of cows in the chosen group, or 0 in
                            // stores mode.
                            int cows=isStores?0:db.getCows(grp).size();
                            // Per head is quantity over cows, with 0 when there are no cows: 30
                            // over 6 cows gives 5.0. Cost is quantity times unit price: 30 at 12
                            // gives 360.0.
                            db.addConsumption(new Consumption(stock.getItem_id(),date.getText().toString(),qty.getText().toString(),grp,"unsent",consumption==null?"none":consumption.getId(),String.valueOf(cows),String.valueOf(cows==0?0:qt/cows),String.valueOf(qt*C.d(stock.getUnitPrice()))),false);
                        }

                        // The date and group keep their values so several items can be entered for
                        // the same day and group.
                        qty.setText("");
                        select_cow.setText("");
                        name.setSelection(0);
                        Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();;
                    }
                    else{
                        Toast.makeText(getActivity(), "Item not available in stock", Toast.LENGTH_LONG).show();;
                    }

                }
                else
                    Toast.makeText(getActivity(),"Must have a date and quantity",Toast.LENGTH_SHORT).show();
            }
        });
        if(consumption!=null){
            // A consumption's name holds the item id it was created with, so the stock is looked
            // up by id.
            stock= db.getSingleStockById(consumption.getName());
            // If the lookup gives no stock, reading its name throws and the user is told to
            // re-enter the item.
            try {
                for(Stock st: stockList){
                    if(st.getName().equals(stock.getName())){
                        // stockList includes the placeholder, so its index matches the spinner
                        // position. The spinner is then locked so an edit cannot change the item.
                        name.setSelection(stockList.indexOf(st));
                        name.setEnabled(false);
                        break;
                    }

                }
            }catch (Exception e){
                Toast.makeText(getActivity(),"Reenter item",Toast.LENGTH_SHORT).show();
            }
            // The group is matched by exact text; with no match the placeholder stays selected.
            for(int i=0;i< Add_cow.cats.length;i++){
                if(Add_cow.cats[i].equals(consumption.getGroup())){
                    group.setSelection(i);
                    break;
                }
            }
            date.setText(new MDate(consumption.getDate()).getMisc());
            // Locking the date keeps an edit on the record's own day.
            date.setEnabled(false);
            add.setText("EDIT");
            qty.setText(consumption.getTotal_quantity());

        }
        final Calendar calendar=Calendar.getInstance();
        // The picker opens on today's date.
        dpd=DatePickerDialog.newInstance(listener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

        return v;
    }
    /**
     * Every check runs rather than stopping at the first failure, so all problems are flagged
     * together; returns true only if none failed.
     */
    public boolean formValidated() {
        boolean valid = true;
        if (name.getSelectedItemPosition()==0) {
            Toast.makeText(getActivity(),"Select an item",Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required**");
            valid = false;
        }
        if (TextUtils.isEmpty(qty.getText().toString())) {
            qty.setError("Required");
            valid = false;
        }
        // The group check is skipped in stores mode, where the spinner is hidden.
        if(!isStores)
            if(group.getSelectedItemPosition()==0){
                Toast.makeText(getActivity(),"Select a category", Toast.LENGTH_SHORT).show();
                valid=false;
            }
        if(stock==null){
            Toast.makeText(getActivity(),"Select stock from suggestions", Toast.LENGTH_SHORT).show();
            valid=false;
        }
        return valid;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the cow picker is used. A cow whose status equals C.unsent
        // is refused with a message tied to HerdActivity and the field is cleared; otherwise its
        // name is shown.
        if(requestCode==99&&resultCode==Activity.RESULT_OK){
            String code=data.getStringExtra("code");
            if(code!=null) {
                cow=db.getCowByCode(code);
                if (cow != null) {
                    if (cow.getStatus().equals(C.unsent)) {
                        C.showMessage(cow.toString(), HerdActivity.class, getActivity());
                        cow = null;
                        select_cow.setText("");
                    } else {
                        select_cow.setText(cow.getName());
                    }
                }
            }
        }
    }
}
