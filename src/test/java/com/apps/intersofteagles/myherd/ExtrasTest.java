package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.v2.extras.CalendarActivity;
import com.apps.intersofteagles.myherd.Activity.v2.extras.OtherIncomeActivity;
import com.apps.intersofteagles.myherd.Activity.v2.extras.StaffActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Other income, employees and their advances, and the farm calendar (Home "Other Income", "Employees", "My Calendar"). */
public class ExtrasTest extends RecordScreens {
    @Test
    public void otherIncomeIsRecorded() {
        OtherIncomeActivity income = home("Other Income", OtherIncomeActivity.class);
        AddActivity add = add(income);
        View form = form(add);
        click(form, R.id.name);
        pick(0);
        set(form, R.id.cost, "2500");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, income);
        waitFor(() -> visible(page(income, 0)).contains("Manure"));
        uploaded("income");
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
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, calendar);
        waitFor(() -> visible(page(calendar, 0)).contains("Vaccination day"));
        uploaded("calendar");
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
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, staff);
        waitFor(() -> visible(page(staff, 0)).contains("OTIENO JUMA"));
        uploaded("staff");
        assertTrue(download("android_staff").contains("{\"name\":\"OTIENO JUMA\",\"contact\":\"0711222333\",\"id\":\"22334455\",\"date\":\"2024-01-15\",\"dept\":\"Milking\",\"salary\":\"12000\""));

        row(page(staff, 0), "OTIENO JUMA").performClick();
        idle();
        assertEquals("[OTIENO JUMA, 22334455, Milking, 12,000, 0711222333, 15 Jan 2024]", visible(dialog()));
        ShadowDialog.getLatestDialog().dismiss();

        tab(staff, 1);
        add = add(staff);
        form = form(add);
        suggest(form.findViewById(R.id.name), "OTI");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.amount, "3000");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, staff);
        waitFor(() -> visible(page(staff, 1)).contains("OTIENO JUMA"));
        uploaded("advances");
        assertTrue(download("android_employee_advances").contains("{\"name\":\"OTIENO JUMA\",\"employee_id\":\"" + new DbHandler(staff).getStaffByName("OTIENO JUMA").getIdd() + "\",\"amount\":\"3000\",\"date\":\"2024-03-05\""));
    }
}
