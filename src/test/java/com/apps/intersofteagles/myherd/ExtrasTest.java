/*
 * Drives the Other Income, My Calendar and Employees screens through the helpers inherited from
 * RecordScreens. Each test opens a screen from the home dashboard, fills the add form, saves it,
 * and then checks the local table through DbHandler and the server copy that download returns. The
 * later tests edit and delete through long-press controls. They also post records straight to the
 * server and call refresh, then poll with waitFor until the local table agrees. Because each step
 * relies on the state left by the one before, the steps within a test only work in the order
 * written.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.v2.extras.CalendarActivity;
import com.apps.intersofteagles.myherd.Activity.v2.extras.OtherIncomeActivity;
import com.apps.intersofteagles.myherd.Activity.v2.extras.StaffActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Other income, employees and their advances, and the farm calendar (Home "Other Income", "Employees", "My Calendar"). */
public class ExtrasTest extends RecordScreens {
    @Test
    public void otherIncomeIsRecorded() {
        OtherIncomeActivity income = home("Other Income", OtherIncomeActivity.class);
        AddActivity add = add(income);
        View form = form(add);
        click(form, R.id.name);
        // pick(0) takes the first entry of the list that clicking the name field opens; the
        // assertions below expect that entry to be Manure.
        pick(0);
        set(form, R.id.cost, "2500");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        saved(form, add, income, 0, "Manure", "income");
        // Picking (2024, 2, 5) comes back as 2024-03-05, so the picker month is zero-based. The
        // fragment also fixes the key order as item, cost, date.
        assertTrue(download("android_other_income").contains("{\"item\":\"Manure\",\"cost\":\"2500\",\"date\":\"2024-03-05\""));
    }

    @Test
    public void calendarEventIsAdded() {
        CalendarActivity calendar = home("My Calendar", CalendarActivity.class);
        AddActivity add = add(calendar);
        View form = form(add);
        set(form, R.id.event, "Vaccination day");
        set(form, R.id.desc, "FMD for all cows");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        saved(form, add, calendar, 0, "Vaccination day", "calendar");
        assertTrue(download("android_farm_calendar").contains("{\"event\":\"Vaccination day\",\"desc\":\"FMD for all cows\",\"date\":\"2024-03-05\""));
    }

    @Test
    public void employeeAndAdvanceAreRecorded() {
        StaffActivity staff = home("Employees", StaffActivity.class);
        AddActivity add = add(staff);
        View form = form(add);
        set(form, R.id.name, "Otieno Juma");
        set(form, R.id.id, "22334455");
        set(form, R.id.dept, "Milking");
        set(form, R.id.salary, "12000");
        set(form, R.id.contact, "0711222333");
        pickDate(add, form.findViewById(R.id.date), 2024, 0, 15);
        // The name is typed in mixed case but is expected upper-cased, both in the list row and in
        // the uploaded record.
        saved(form, add, staff, 0, "OTIENO JUMA", "staff");
        assertTrue(download("android_staff").contains("{\"name\":\"OTIENO JUMA\",\"contact\":\"0711222333\",\"id\":\"22334455\",\"date\":\"2024-01-15\",\"dept\":\"Milking\",\"salary\":\"12000\""));

        onScreen(row(page(staff, 0), "OTIENO JUMA")).performClick();
        idle();
        // The detail dialog formats the salary with a separator (12000 becomes 12,000) and the
        // date as 15 Jan 2024, while the uploaded record keeps 12000 and 2024-01-15.
        assertEquals("[OTIENO JUMA, ID number, 22334455, Department, Milking, Salary, 12,000, Contact, 0711222333, Employed on, 15 Jan 2024]", visible(dialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Tab 1 holds advances. Its form finds the employee through name suggestions for OTI, so
        // the employee saved above must already exist.
        tab(staff, 1);
        add = add(staff);
        form = form(add);
        suggest(form.findViewById(R.id.name), "OTI");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.amount, "3000");
        saved(form, add, staff, 1, "OTIENO JUMA", "advances");
        // The expected employee_id is read back from the local database, so the check holds
        // whatever id the staff record was given.
        assertTrue(download("android_employee_advances").contains("{\"name\":\"OTIENO JUMA\",\"employee_id\":\"" + new DbHandler(staff).getStaffByName("OTIENO JUMA").getIdd() + "\",\"amount\":\"3000\",\"date\":\"2024-03-05\""));
    }

    @Test
    public void employeeEditAdvanceEditAndDeletes() {
        StaffActivity staff = home("Employees", StaffActivity.class);
        DbHandler db = new DbHandler(staff);
        AddActivity add = add(staff);
        set(form(add), R.id.name, "Otieno Juma");
        set(form(add), R.id.salary, "12000");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 0, 15);
        click(form(add), R.id.add);
        back(add, staff);
        tab(staff, 1);
        add = add(staff);
        suggest(form(add).findViewById(R.id.name), "OTI");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 5);
        set(form(add), R.id.amount, "3000");
        click(form(add), R.id.add);
        back(add, staff);
        // Both records have to reach the server before the edits below, because the download
        // checks after them compare against the server copy.
        uploaded("staff");
        uploaded("advances");

        tab(staff, 0);
        row(page(staff, 0), "OTIENO JUMA").performLongClick();
        idle();
        // Staff edits happen in a dialog over the list screen, whereas advance edits further down
        // open AddActivity with the saved amount filled in.
        control(staff, R.id.edit);
        set(dialog(), R.id.salary, "15000");
        set(dialog(), R.id.dept, "Feeding");
        confirm();
        settle();
        assertEquals("15000", db.getStaffByName("OTIENO JUMA").getSalary());
        uploaded("staff");
        assertTrue(download("android_staff").contains("\"dept\":\"Feeding\",\"salary\":\"15000\""));

        tab(staff, 1);
        row(page(staff, 1), "OTIENO JUMA").performLongClick();
        idle();
        control(staff, R.id.edit);
        add = open(staff, AddActivity.class);
        assertEquals("3000", text(form(add), R.id.amount));
        set(form(add), R.id.amount, "3500");
        click(form(add), R.id.add);
        back(add, staff);
        uploaded("advances");
        // Index 0 holding 3500 shows that the edit replaced the existing advance rather than
        // adding a second one.
        assertEquals("3500", db.getAdvances("ALL", null).get(0).getAmount());
        assertTrue(download("android_employee_advances").contains("\"amount\":\"3500\""));
        // The server record is posted with a day/month/year date. refresh on tab 1 has to pull it
        // into the local table before the waitFor can see two advances.
        post("dairy/advances", "employee_id", db.getStaffByName("OTIENO JUMA").getIdd(), "amount", "1000", "date", "10/3/2024");
        refresh(staff, 1);
        waitFor(() -> db.getAdvances("ALL", null).size() == 2);

        // Both advances belong to the same employee, so the row to delete is found by its shown
        // date, which is the form-entered one.
        row(page(staff, 1), "5 Mar 2024").performLongClick();
        idle();
        control(staff, R.id.delete);
        confirm();
        settle();
        // Only the posted 1000 advance is left locally, and the server copy no longer holds 3500.
        assertEquals("1000", db.getAdvances("ALL", null).get(0).getAmount());
        assertFalse(download("android_employee_advances").contains("3500"));

        tab(staff, 0);
        row(page(staff, 0), "OTIENO JUMA").performLongClick();
        idle();
        control(staff, R.id.delete);
        confirm();
        settle();
        assertEquals(0, db.getStaff().size());
        // Deleting the last employee leaves the server reply with an empty staff_data array, which
        // is compared as the whole string.
        assertEquals("{\"success\":1,\"staff_data\":[]}", download("android_staff"));
    }

    @Test
    public void incomeAndEventEditDeleteAndDownload() {
        OtherIncomeActivity income = home("Other Income", OtherIncomeActivity.class);
        DbHandler db = new DbHandler(income);
        AddActivity add = add(income);
        click(form(add), R.id.name);
        pick(0);
        set(form(add), R.id.cost, "2500");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 5);
        click(form(add), R.id.add);
        back(add, income);
        uploaded("income");
        row(page(income, 0), "Manure").performLongClick();
        idle();
        control(income, R.id.edit);
        add = open(income, AddActivity.class);
        assertEquals("2500", text(form(add), R.id.cost));
        set(form(add), R.id.cost, "2700");
        click(form(add), R.id.add);
        back(add, income);
        uploaded("income");
        // Still one row: saving the edit form replaced the income record instead of adding one.
        assertEquals(1, db.getOtherIncoms(null, null).size());
        assertTrue(download("android_other_income").contains("{\"item\":\"Manure\",\"cost\":\"2700\""));
        // Wiping the local income table means refresh can only restore the record from the server,
        // which proves the edit was uploaded as 2700.
        db.clear("income");
        refresh(income, 0);
        waitFor(() -> db.getOtherIncoms(null, null).size() == 1);
        assertEquals("2700", db.getOtherIncoms(null, null).get(0).getCost());
        post("dairy/income", "item", "Manure", "cost", "1000", "date", "10/3/2024");
        refresh(income, 0);
        waitFor(() -> db.getOtherIncoms(null, null).size() == 2);
        // 5 Mar 2024 is the record entered in the form; the posted 10/3/2024 shows as 10 Mar 2024,
        // so posted dates put the day first.
        row(page(income, 0), "5 Mar 2024").performLongClick();
        idle();
        control(income, R.id.delete);
        confirm();
        settle();
        // The check waits on the page text rather than the database, because the list redraws
        // after the delete has settled.
        waitFor(() -> !texts(page(income, 0)).contains("5 Mar 2024"));
        assertTrue(visible(page(income, 0)), texts(page(income, 0)).contains("10 Mar 2024"));
        row(page(income, 0), "Manure").performLongClick();
        idle();
        control(income, R.id.delete);
        confirm();
        settle();
        assertEquals("{\"success\":1,\"income_data\":[]}", download("android_other_income"));
        // Going back to the dashboard lets home open the next tile.
        back(income, dash);

        CalendarActivity calendar = home("My Calendar", CalendarActivity.class);
        add = add(calendar);
        set(form(add), R.id.event, "Vaccination day");
        set(form(add), R.id.desc, "All cows");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 5);
        click(form(add), R.id.add);
        back(add, calendar);
        uploaded("calendar");
        row(page(calendar, 0), "Vaccination day").performLongClick();
        idle();
        control(calendar, R.id.edit);
        add = open(calendar, AddActivity.class);
        set(form(add), R.id.desc, "FMD");
        click(form(add), R.id.add);
        back(add, calendar);
        uploaded("calendar");
        assertEquals(1, db.getCalendars().size());
        assertTrue(download("android_farm_calendar").contains("{\"event\":\"Vaccination day\",\"desc\":\"FMD\""));
        // The same clear-and-refresh check as for income: the edited event has to come back from
        // the server.
        db.clear("calendar");
        refresh(calendar, 0);
        waitFor(() -> db.getCalendars().size() == 1);

        // A second event is deleted; the list reloads as a form closes, and a search then finds only what is left.
        add = add(calendar);
        set(form(add), R.id.event, "Dipping day");
        set(form(add), R.id.desc, "All cows");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 6);
        saved(form(add), add, calendar, 0, "Dipping day", "calendar");
        row(page(calendar, 0), "Dipping day").performLongClick();
        idle();
        control(calendar, R.id.delete);
        confirm();
        settle();
        back(add(calendar), calendar);
        search(calendar, "day");
        assertEquals(1, ((RecyclerView) page(calendar, 0).findViewById(R.id.recycler)).getAdapter().getItemCount());
        row(page(calendar, 0), "Vaccination day").performLongClick();
        idle();
        control(calendar, R.id.delete);
        confirm();
        settle();
        // Deleting the last event leaves the server reply with an empty calendar_data array.
        assertEquals("{\"success\":1,\"calendar_data\":[]}", download("android_farm_calendar"));
    }
}
