package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.v2.expenses.ExpenseActivity;

import org.junit.Test;

/** Expenses (Home "Expenses"). */
public class ExpenseTest extends RecordScreens {
    @Test
    public void expenseIsRecorded() {
        ExpenseActivity expenses = home("Expenses", ExpenseActivity.class);
        AddActivity add = add(expenses);
        View form = form(add);
        click(form, R.id.category);
        row(dialog(), "Casual Labour").performClick();
        idle();
        set(form, R.id.item, "Weeding");
        set(form, R.id.cost, "800");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        click(form, R.id.add_expense);
        assertEquals("", text(form, R.id.item));
        back(add, expenses);
        waitFor(() -> visible(page(expenses, 0)).contains("WEEDING"));
        uploaded("expense_records");
        assertTrue(download("android_expenses").contains("\"item\":\"WEEDING\",\"date\":\"2024-03-05\",\"cost\":\"800\",\"category\":\"Casual Labour\""));
    }
}
