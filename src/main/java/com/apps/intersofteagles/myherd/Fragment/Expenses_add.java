/*
 * Form for adding a single expense, or replacing one, from a date, an item, a cost and a category.
 * onCreateView binds the views and looks up an existing expense from the "name" and "date"
 * arguments. It also wires the date picker and the category options, fills item suggestions from
 * stored expenses, and calls edit when a record is found. On save, onClickListener deletes the
 * loaded record when editing and then adds a new Expense marked "unsent". The edit flag and the
 * expense field together decide whether a save replaces a record or only adds one.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Expenses_add extends Fragment {


    AutoCompleteTextView item;
    TextView date, cost;
    Button add;
    DbHandler db;
    FragmentManager manager;
    DatePickerDialog dpd;
    /**
     * True only while a loaded expense is shown; onClickListener checks it to delete the original
     * before adding.
     */
    boolean edit = false;
    Expense expense;
    EditText category;

    /**
     * Entries are separated by a comma and a space and split on ", " here and in Expenses_list, so
     * a new entry must keep that separator. "Cleaning& Waste Disposal" has no ", " inside it, so
     * it stays one entry.
     */
    public static String expenseCategories = "Salaries, Casual Labour, NHIF, Protective Clothing, Staff Amenities, Staff Meals, Training & Development, Repair & Maintenance, Irrigation, Vehicle Servicing, Vehicle Insurance, Fuel Expenses, Consultants, Computer Expenses, Internet Costs, Legal Fees, Printing & Stationary, Subscriptions, Telephone, Cleaning& Waste Disposal, Security Fees, Dog Keeping, Farm Insurance, Freight & Logistics, Equipment Hiring, Taxes, Land Lease, Other Leases, Loan Repayment, Water Bills, Electricity Bills, Livestock Purchases, Rent, Other Expenses";

    public Expenses_add() {
    }

    /**
     * Writes to the views, so it can run only after onCreateView has bound them. Setting edit
     * makes the next save replace this record.
     */
    public void edit(Expense expense) {
        this.expense = expense;
        date.setText(new MDate(expense.getDate()).getMisc());
        cost.setText(expense.getCost());
        item.setText(expense.getItem());
        category.setText(expense.getCategory());

        edit = true;
    }

    /**
     * Category is left as it is; only item, date and cost are cleared.
     */
    public void reset() {
        expense = null;
        edit = false;
        item.setText("");
        date.setText("");
        cost.setText("");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expenses_add, container, false);
        db = new DbHandler(getActivity());
        edit = false;
        expense = null;
        // The empty Bundle fallback means getString returns null for both keys instead of failing
        // when no arguments were passed.
        Bundle bundle = getArguments() == null ? new Bundle() : getArguments();
        // Without arguments, or when no expense matches name and date, expense stays null and the
        // form starts empty.
        expense = db.getExpense(bundle.getString("name"), bundle.getString("date"));
        manager = getActivity().getSupportFragmentManager();
        Calendar c = Calendar.getInstance();

        // The picker opens on the current day.
        dpd = DatePickerDialog.newInstance(
                dateSetListener,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        item = view.findViewById(R.id.item);

        category = view.findViewById(R.id.category);
        date = view.findViewById(R.id.date);
        cost = view.findViewById(R.id.cost);
        add = view.findViewById(R.id.add_expense);
        add.setOnClickListener(onClickListener);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpd.show(manager, "Select date");
            }
        });


        // The Runnable passed here does nothing.
        C.setOptions(getActivity(), category, new Runnable() {
            @Override
            public void run() {
            }
        }, expenseCategories.split(", "));

        // Suggestions use the item of each expense returned, in order, and duplicates are kept.
        List<Expense> yy = db.getExpenses("ALL", null, 0);
        ArrayList<String> strings = new ArrayList<>();
        for (Expense ys : yy) {
            strings.add(ys.getItem());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, strings);
        item.setAdapter(adapter);

        if (expense != null) {
            edit(expense);
        }
        return view;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Date, item and cost must all be non-empty; category may be left blank.
            if (date.getText().length() != 0 && item.getText().length() != 0 && cost.getText().length() != 0) {
                // The item is stored in upper case and the cost is kept as typed, commas included.
                // The id field carries the loaded expense's id when one is loaded, otherwise
                // "none".
                Expense expense = new Expense(date.getText().toString()
                        , item.getText().toString().toUpperCase()
                        , cost.getText().toString()
                        , "unsent",
                        Expenses_add.this.expense == null ? "none" : Expenses_add.this.expense.getId(),
                        category.getText().toString().trim()
                );
                if (edit) {
                    // Matches on the item and date of the loaded expense, so the original is
                    // removed even when those fields were changed.
                    db.deleteExpense(Expenses_add.this.expense.getItem(), Expenses_add.this.expense.getDate());
                }
                db.addExpense(expense);
                // Date and category stay filled for the next entry. Clearing edit and the loaded
                // expense makes the next save an add.
                item.setText("");
                cost.setText("");
                edit = false;
                Expenses_add.this.expense = null;
            } else {
                Toast.makeText(getActivity(), "Must provide date,name and cost", Toast.LENGTH_LONG).show();
            }
        }
    };

    public interface ExpenseAddListener {
        void onItemAdded();
    }


    public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
            // The picker's month counts from zero, hence the +1: day 7 with month 0 gives "7/1/"
            // followed by the year.
            date.setText("" + dayOfMonth + "/" + (month + 1) + "/" + year);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
