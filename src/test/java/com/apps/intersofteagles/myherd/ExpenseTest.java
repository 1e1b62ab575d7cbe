/*
 * Records an expense through the add form, then checks the list and the server's download. A
 * second test edits the expense, confirms the same record was changed, restores it from the server
 * after clearing the local table, and deletes it.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.v2.expenses.ExpenseActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import org.junit.Test;

/** Expenses (Home "Expenses"). */
public class ExpenseTest extends RecordScreens {
    @Test
    public void expenseIsRecorded() {
        ExpenseActivity expenses = home("Expenses", ExpenseActivity.class);
        AddActivity add = add(expenses);
        View form = form(add);
        // The category is chosen from a dialog list rather than typed.
        click(form, R.id.category);
        onScreen(row(dialog(), "Casual Labour")).performClick();
        idle();
        set(form, R.id.item, "Weeding");
        set(form, R.id.cost, "800");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        click(form, R.id.add_expense);
        // After saving, the item field is blank, so the form stays open for another entry and the
        // test leaves it with back().
        assertEquals("", text(form, R.id.item));
        back(add, expenses);
        // Item names are shown and sent upper-cased, so "Weeding" appears as WEEDING.
        waitFor(() -> visible(page(expenses, 0)).contains("WEEDING"));
        uploaded("expense_records");
        // The date picked as 2024, 2, 5 is sent as 2024-03-05 because the month is zero-based.
        assertTrue(download("android_expenses").contains("\"item\":\"WEEDING\",\"date\":\"2024-03-05\",\"cost\":\"800\",\"category\":\"Casual Labour\""));
    }

    @Test
    public void expenseEditDeleteAndDownload() {
        ExpenseActivity expenses = home("Expenses", ExpenseActivity.class);
        DbHandler db = new DbHandler(expenses);
        AddActivity add = add(expenses);
        set(form(add), R.id.item, "Weeding");
        set(form(add), R.id.cost, "800");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 5);
        click(form(add), R.id.add_expense);
        back(add, expenses);
        uploaded("expense_records");
        // The local id is kept so that the edit can be shown to update this record rather than add
        // one.
        String id = db.getExpenses("ALL", null, 0).get(0).getId();

        row(page(expenses, 0), "WEEDING").performLongClick();
        idle();
        control(expenses, R.id.edit);
        add = open(expenses, AddActivity.class);
        assertEquals("800", text(form(add), R.id.cost));
        set(form(add), R.id.item, "Weeding maize");
        set(form(add), R.id.cost, "900");
        click(form(add), R.id.add_expense);
        back(add, expenses);
        uploaded("expense_records");
        assertEquals(1, db.getExpenses("ALL", null, 0).size());
        // One row with the same id means the edit replaced the expense in place.
        assertEquals(id, db.getExpenses("ALL", null, 0).get(0).getId());
        assertTrue(download("android_expenses").contains("{\"item\":\"WEEDING MAIZE\",\"date\":\"2024-03-05\",\"cost\":\"900\""));

        // Clearing the local table means the refresh can only bring the expense back from the
        // server, where it then carries the status "sent".
        db.clear("expense_records");
        refresh(expenses, 0);
        waitFor(() -> db.getExpenses("ALL", null, 0).size() == 1);
        assertEquals("sent", db.getExpenses("ALL", null, 0).get(0).getStatus());
        row(page(expenses, 0), "WEEDING MAIZE").performLongClick();
        idle();
        control(expenses, R.id.delete);
        confirm();
        settle();
        assertEquals(0, db.getExpenses("ALL", null, 0).size());
        // The server's expense list is empty once the delete is confirmed.
        assertTrue(download("android_expenses").contains("\"expenses_data\":[]"));
    }
}
