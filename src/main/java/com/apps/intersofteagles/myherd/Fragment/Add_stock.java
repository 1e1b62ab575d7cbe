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

import com.apps.intersofteagles.myherd.Activity.ProductPicker;
import com.apps.intersofteagles.myherd.Commoners.BaseFragment;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;

/**
 * Adds a feed stock item picked from the feeds catalog, or edits the one named by the "name"
 * argument (the item itself is then fixed).
 */
public class Add_stock extends BaseFragment {
    TextView name, unit;
    EditText qty, unitPrice, reorder;
    Button add;
    DbHandler db;
    Stock stock, item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_stock, container, false);
        db = new DbHandler(getActivity());
        Bundle bundle = getArguments();
        stock = bundle.getString("name") == null ? null : db.getSingleStock(bundle.getString("name"));

        name = v.findViewById(R.id.name);
        unit = v.findViewById(R.id.unit);
        qty = v.findViewById(R.id.qty);
        unitPrice = v.findViewById(R.id.unit_price);
        reorder = v.findViewById(R.id.reorder);
        add = v.findViewById(R.id.add);

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), ProductPicker.class), 11);
            }
        });

        if (stock != null) {
            item = stock;
            name.setText(stock.getName());
            name.setEnabled(false);
            unit.setText(stock.getUnit());
            qty.setText(stock.getQty());
            unitPrice.setText(stock.getUnitPrice());
            reorder.setText(stock.getReoder());
            add.setText("EDIT");
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (formValidated()) {
                    Stock s = new Stock(item.getName(), qty.getText().toString(), item.getUnit(),
                            unitPrice.getText().toString(), reorder.getText().toString(), "unsent",
                            stock == null ? "none" : stock.getId(), item.getCategory(), item.getItem_id());
                    db.addStock(s);
                    Toast.makeText(getActivity(), "Added", Toast.LENGTH_SHORT).show();
                    if (stock != null) {
                        getActivity().finish();
                    } else {
                        item = null;
                        name.setText("");
                        unit.setText("");
                        qty.setText("");
                        unitPrice.setText("");
                        reorder.setText("");
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            item = ProductPicker.Companion.asStock(data);
            name.setText(item.getName());
            name.setError(null);
            unit.setText(item.getUnit());
            unitPrice.setText(item.getUnitPrice());
        }
    }

    public boolean formValidated() {
        boolean valid = true;
        if (item == null) {
            name.setError("Select an item");
            valid = false;
        }
        if (TextUtils.isEmpty(qty.getText().toString())) {
            qty.setError("Required");
            valid = false;
        }
        if (TextUtils.isEmpty(unitPrice.getText().toString())) {
            unitPrice.setError("Required");
            valid = false;
        }
        if (TextUtils.isEmpty(reorder.getText().toString())) {
            reorder.setError("Required");
            valid = false;
        }
        return valid;
    }
}
