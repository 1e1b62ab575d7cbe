package com.apps.intersofteagles.myherd.Fragment;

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

import androidx.fragment.app.FragmentManager;

import com.apps.intersofteagles.myherd.Activity.FeedingActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Order;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;

/**
 * Adds a purchase of a stock item, or edits the order named by the "name" (item id) and "date"
 * arguments. A new purchase adds its quantity to the stock; an edit replaces the old purchase (and
 * its quantity) with the new.
 */
public class Add_order extends BaseFragment {
    Spinner name;
    TextView date;
    EditText qty, cost, supplier;
    Button add;
    DbHandler db;
    DatePickerDialog dpd;
    FragmentManager manager;
    Order order;
    Stock stock;
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            date.setText(dayOfMonth + "/" + (1 + monthOfYear) + "/" + year);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_order, container, false);
        db = new DbHandler(getActivity());
        manager = getActivity().getSupportFragmentManager();
        Bundle bundle = getArguments();
        String orderName = bundle.getString("name"), orderDate = bundle.getString("date");
        if (orderName != null) {
            for (Order o : db.getOrders("ALL", null)) {
                if (orderName.equals(o.getName()) && (orderDate == null || orderDate.equals(o.getDate()))) {
                    order = o;
                    break;
                }
            }
        }

        name = v.findViewById(R.id.name);
        date = v.findViewById(R.id.date);
        qty = v.findViewById(R.id.qty);
        cost = v.findViewById(R.id.cost);
        supplier = v.findViewById(R.id.supplier);
        add = v.findViewById(R.id.add);

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show(manager, "Select date");
            }
        });

        final List<Stock> stockList = db.getStock();
        showEmptyMessage(stockList, "stock", "stock");
        stockList.add(0, new Stock("Select Item", "", "", "", "", "", "", ""));
        final ArrayAdapter<Stock> stockAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, stockList);
        name.setAdapter(stockAdapter);
        name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stock = position == 0 ? null : stockAdapter.getItem(position);
                if (stock != null && stock.getStatus().equals(C.unsent)) {
                    C.showMessage(stock.getName(), FeedingActivity.class, getActivity());
                    stock = null;
                    name.setSelection(0);
                } else if (stock != null && order == null) {
                    cost.setText(stock.getUnitPrice());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (order != null) {
            for (int i = 1; i < stockList.size(); i++) {
                Stock st = stockList.get(i);
                if (order.getName().equals(st.getItem_id()) || order.getName().equals(st.getId())) {
                    stock = st;
                    name.setSelection(i);
                    break;
                }
            }
            name.setEnabled(false);
            date.setText(new MDate(order.getDate()).getMisc());
            qty.setText(order.getAmount());
            cost.setText(order.getCost());
            supplier.setText(order.getSupplier());
            add.setText("EDIT");
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    if (order != null) {
                        db.deleteOrder(order.getName(), order.getDate());
                    }
                    Order o = new Order(order != null ? order.getName() : stock.getItem_id(), date.getText().toString(),
                            qty.getText().toString(), cost.getText().toString(), supplier.getText().toString(), "unsent",
                            order == null ? "none" : order.getId(), order == null ? "" : order.getSupplier_id());
                    db.addOrder(o, false);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    if (order != null) {
                        getActivity().finish();
                    } else {
                        qty.setText("");
                        name.setSelection(0);
                    }
                }
            }
        });

        Calendar now = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(listener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return v;
    }

    public boolean formValidated() {
        boolean valid = true;
        if (stock == null && order == null) {
            Toast.makeText(getActivity(), "Select an item", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        if (TextUtils.isEmpty(date.getText().toString())) {
            date.setError("Required");
            valid = false;
        }
        if (TextUtils.isEmpty(qty.getText().toString())) {
            qty.setError("Required");
            valid = false;
        }
        if (TextUtils.isEmpty(cost.getText().toString())) {
            cost.setError("Required");
            valid = false;
        }
        if (TextUtils.isEmpty(supplier.getText().toString())) {
            supplier.setError("Required");
            valid = false;
        }
        return valid;
    }
}
