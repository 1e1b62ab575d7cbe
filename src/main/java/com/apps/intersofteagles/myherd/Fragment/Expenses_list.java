/*
 * Lists stored expenses in a RecyclerView through Expense_Adapter and supports filtering by
 * category, multi-selection and deletion. Most public methods pass straight through to the
 * adapter, which holds both the list and the selection. The category dialog replaces the adapter's
 * content with the expenses for the chosen category. deleteSelected removes each selected record
 * from the database, logs a deletion entry for it and drops it from the list, while summarise
 * totals the listed costs.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Expense_Adapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class Expenses_list extends Fragment {

    private String mParam1;
    private String mParam2;
    Expense_Adapter adapter;
    DbHandler db;
    /**
     * Static, so it holds the placeholder of the most recently created view of any instance.
     */
    public static View placeholder;
    TextView total;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public Expenses_list() {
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
        View view = inflater.inflate(R.layout.fragment_expenses_list, container, false);
        placeholder = view.findViewById(R.id.placeholder);
        adapter = new Expense_Adapter(getActivity());
        RecyclerView rv = view.findViewById(R.id.expense_recycler);
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        total = view.findViewById(R.id.left_c);
        TextView filter_text = view.findViewById(R.id.filter_text);
        View filter = view.findViewById(R.id.filter);
        // Uses the same category list as Expenses_add, so the filter names match the categories
        // stored on expenses.
        String[] options = Expenses_add.expenseCategories.split(", ");
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = options[which];

                        // Shows the chosen category followed by a colon, for example "Rent:".
                        filter_text.setText(String.format("%s:", selected));
                        adapter.addAll(db.getExpenses(selected, null, 1020));
                    }
                })
                .create();

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        return view;
    }

    int deletedCount = 0;

    /**
     * Each selected expense is deleted by its item and date, and its id is recorded through
     * addDelete under "expense_records". A selected expense that is no longer in the list is still
     * deleted and counted but removes no row. The message uses "items" only for counts above one.
     */
    public void deleteSelected() {
        deletedCount = 0;
        for (int i = 0; i < adapter.getSelection().size(); i++) {
            Expense expense = adapter.getSelection().get(i);
            db.deleteExpense(expense.getItem(), expense.getDate());
            db.addDelete(expense.getId(), "expense_records");
            int index = adapter.getList().indexOf(expense);
            if (index >= 0) {
                adapter.getList().remove(index);
                // Each removal is reported on its own, and later indexOf calls see the shortened
                // list, so the indexes stay correct.
                adapter.notifyItemRemoved(index);
            }
            deletedCount++;
        }
        // The selection is cleared only after the loop, because the loop reads it by index on
        // every pass.
        adapter.getSelection().clear();
        Toast.makeText(getActivity(), deletedCount + " " + (deletedCount > 1 ? "items" : "item") + " deleted", Toast.LENGTH_SHORT).show();
    }

    public void toggleSelection(Expense expense, int index) {
        adapter.toggleSelection(expense, index);
    }

    public List<Expense> getSelection() {
        return adapter.getSelection();
    }

    public boolean allSelected() {
        return adapter.allSelected();
    }

    public void selectAll() {
        adapter.selectAll();
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    public void retrieve(String from, String to) {
        adapter.retrieve(from, to);
    }

    public void refreshAdapter() {
        adapter.refresh();
    }

    public void filterDate(String dat) {
        adapter.filterDate(dat);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Unlike the loops in Expenses, nothing here catches a parse failure, so one non-numeric cost
     * stops the sum. The total is printed without grouping, so 1500 shows as "KES 1500.0".
     */
    public void summarise() {
        double sum = 0;
        for (Expense e : adapter.getList()) {
            sum += getCalculable(e.getCost());
        }
        total.setText(String.format("KES %s", sum));
    }

    /**
     * Strips commas before parsing, as Expenses.getCalculable does.
     */
    public Double getCalculable(String val) {
        return Double.parseDouble(val.replaceAll(",", ""));
    }
}
