/*
 * Drives the milk sales screen opened from Home through its four tabs: client (0), sale (1),
 * consumption (2) and payment (3). Each record is checked three ways: on the tab's list, in the
 * local database read through DbHandler, and in the server's download feed. The private helpers
 * fill and submit a tab's add form and return to the sales screen, so each test calls open() first
 * and then chains them. Payments find their client by typed suggestion, so a client is added
 * before any payment. Names come back in upper case, which is why lookups use "MARY NJERI".
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.ClientDetail;
import com.apps.intersofteagles.myherd.Activity.v2.sales.MilkSalesActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Milk sales: clients, sales, consumption, payments and their upload, from the Home "sales" button. */
public class SalesTest extends RecordScreens {
    /**
     * The screen every helper works on; each form helper returns to it before the next step.
     */
    private MilkSalesActivity sales;
    /**
     * Built on the sales activity after open(), so the assertions read the same local database
     * that the screens write.
     */
    private DbHandler db;

    private void open() {
        sales = home(R.id.sales, MilkSalesActivity.class);
        db = new DbHandler(sales);
    }

    /** Registers a client (type 0) or consumer (1) through the Client tab's form. */
    private void addClient(String name, String price, int type) {
        // Clients and consumers are both added from tab 0; only the categories spinner index tells
        // them apart.
        tab(sales, 0);
        AddActivity add = add(sales);
        View form = form(add);
        set(form, R.id.name, name);
        set(form, R.id.contact, "0722000111");
        set(form, R.id.location, "Kiambu");
        set(form, R.id.unit_price, price);
        ((Spinner) form.findViewById(R.id.categories)).setSelection(type);
        // Submitting and then going back leaves the sales screen on top, as each later helper
        // expects.
        click(form, R.id.submit);
        back(add, sales);
    }

    /** Records a sale (tab 1) or consumption (tab 2) of litres on 5 March 2024, AM, for the first name offered. */
    private void addSale(int tab, String litres) {
        // The sale and consumption tabs share one form layout, so the same field ids serve both.
        tab(sales, tab);
        AddActivity add = add(sales);
        View form = form(add);
        // Opens the name list and takes its first entry, which is the client when only one of the
        // tab's kind exists.
        click(form, R.id.milksale_name);
        pick(0);
        // Month index 2 is March, which gives the 2024-03-05 date that the download checks look
        // for.
        pickDate(add, form.findViewById(R.id.milksale_date), 2024, 2, 5);
        click(form, R.id.period);
        pick(0);
        set(form, R.id.litres, litres);
        click(form, R.id.add_milksale);
        // Any toast other than "Added" fails the helper at once, before the test goes on.
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, sales);
    }

    private void addPayment(String client, String amount) {
        tab(sales, 3);
        AddActivity add = add(sales);
        View form = form(add);
        // Typing the first three letters, "MAR" for "MARY NJERI", brings up the client as a
        // suggestion.
        suggest(form.findViewById(R.id.client), client.substring(0, 3));
        ((Spinner) form.findViewById(R.id.payment_mode)).setSelection(1);
        set(form, R.id.cost, amount);
        set(form, R.id.transaction_no, "QX12");
        // 6 March 2024, the day after the sale added by addSale.
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 6);
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, sales);
    }

    @Test
    public void clientIsRegistered() {
        open();
        addClient("Mary Njeri", "50", 0);
        // The name typed as "Mary Njeri" is listed in upper case.
        waitFor(() -> visible(page(sales, 0)).contains("MARY NJERI"));
        assertEquals("50", db.getClient("MARY NJERI").getUnit_price());
        uploaded("clients");
        // These contains checks match exact JSON text, so the order of fields in the feed matters.
        assertTrue(download("android_clients").contains("\"name\":\"MARY NJERI\""));
    }

    @Test
    public void milkSaleIsRecorded() {
        open();
        addClient("Mary Njeri", "50", 0);
        addSale(1, "4");
        // 4 litres at the client's unit price of 50 gives 200 KES.
        waitFor(() -> visible(page(sales, 1)).contains("200 KES"));
        uploaded("milk_sales");
        assertTrue(download("android_milk_sales").contains("\"name\":\"MARY NJERI\",\"qty\":4"));
    }

    @Test
    public void milkConsumptionIsRecorded() {
        open();
        addClient("Mary Njeri", "50", 0);
        addClient("Home", "40", 1);
        // Tab 2 offers the consumer "Home", added with type 1, as its first name.
        addSale(2, "3");
        // Consumption rows are read through the same call as sales; the last argument false
        // selects them, and exactly one is expected.
        assertEquals(1, db.getMilk_sales("ALL", null, 0, false).size());
        waitFor(() -> visible(page(sales, 2)).contains("HOME"));
        uploaded("milk_consumption_records");
        // Consumption comes back through the sales feed under consumption_data, dated 2024-03-05,
        // in the AM period taken by pick(0).
        assertTrue(download("android_milk_sales").contains("\"consumption_data\":[{\"date\":\"2024-03-05\",\"period\":\"AM\""));
    }

    @Test
    public void milkPaymentIsRecorded() {
        open();
        addClient("Mary Njeri", "50", 0);
        uploaded("clients");
        addPayment("MARY NJERI", "150");
        waitFor(() -> visible(page(sales, 3)).contains("150"));
        uploaded("milk_payments");
        // Payment mode spinner index 1 is sent as "MPESA", and the amount is sent as a string.
        assertTrue(download("android_milk_payments").contains("\"amount\":\"150\",\"payment_mode\":\"MPESA\""));
    }

    @Test
    public void clientAccountShowsSalesPaymentsAndDebt() {
        open();
        addClient("Mary Njeri", "50", 0);
        uploaded("clients");
        addSale(1, "4");
        addPayment("MARY NJERI", "150");
        tab(sales, 0);
        onScreen(row(page(sales, 0), "MARY NJERI")).performClick();
        ClientDetail detail = open(sales, ClientDetail.class);
        View d = screen(detail);
        // Sales are 4 L × 50 = 200 and payments 150, so the debt is 200 − 150 = 50; the total is
        // the 4 litres sold.
        assertEquals("200 Ksh", text(d, R.id.sales));
        assertEquals("150 Ksh", text(d, R.id.payments));
        assertEquals("50 Ksh", text(d, R.id.debt));
        assertEquals("4 lts", text(d, R.id.total));

        // The edit button opens a dialog whose "up" field takes the new unit price, 60.
        click(d, R.id.edit);
        set(dialog(), R.id.up, "60");
        confirm();
        click(d, R.id.edit_no);
        // The contact dialog opens filled with the number typed at registration, before that
        // number is replaced.
        assertEquals("0722000111", text(dialog(), R.id.up));
        set(dialog(), R.id.up, "0733000222");
        confirm();
        assertEquals("60", text(d, R.id.unit));
        assertEquals("0733000222", text(d, R.id.contact));
        // The edits reach the stored client row as well as the detail screen.
        assertEquals("60", db.getClient("MARY NJERI").getUnit_price());
        assertEquals("0733000222", db.getClient("MARY NJERI").getContact());
        back(detail, sales);
        uploaded("clients");
        // The new price goes to the server under the key "unitcost", placed after contact and
        // location.
        assertTrue(download("android_clients").contains("\"contact\":\"0733000222\",\"location\":\"Kiambu\",\"unitcost\":\"60\""));
    }

    @Test
    public void salesRecordsUploadAndComeBack() {
        open();
        addClient("Mary Njeri", "50", 0);
        addClient("Home", "40", 1);
        addSale(1, "4");
        addSale(2, "3");
        addPayment("MARY NJERI", "150");
        for (String t : new String[]{"clients", "milk_sales", "milk_consumption_records", "milk_payments"}) uploaded(t);
        // Once the upload has gone through, the sale's status reads "sent".
        assertEquals("sent", db.getMilksale("MARY NJERI", "2024-03-05", true).getStatus());

        // Wiping the local database leaves the server as the only copy, so the counts below can
        // come only from downloads.
        db.clearDB();
        // Each tab is shown and refreshed in turn, so that all four record kinds are downloaded
        // again.
        for (int t = 0; t < 4; t++) {
            tab(sales, t);
            refresh(sales, t);
        }
        // Expects both clients, the one payment, the one sale (flag true) and the one consumption
        // (flag false).
        waitFor(() -> db.getClients().size() == 2 && db.getMilk_payments("ALL", null, 0).size() == 1
                && db.getMilk_sales("ALL", null, 0, true).size() == 1 && db.getMilk_sales("ALL", null, 0, false).size() == 1);
        // The sale's cost comes back as 200.0, that is 4 L at 50.
        assertEquals("200.0", db.getMilksale("MARY NJERI", "2024-03-05", true).getCost());
        assertEquals("HOME", db.getMilk_sales("ALL", null, 0, false).get(0).getName());
        // The payment total is read as text with ".0" stripped, so 150.0 compares equal to 150.
        assertEquals("150", db.getMilk_paymentForClient(db.getClient("MARY NJERI").getId()).replace(".0", ""));
        for (String t : new String[]{"clients", "milk_sales", "milk_consumption_records", "milk_payments"}) uploaded(t);
        // After the reload, each upload is waited on again before the payments list must show the
        // client.
        waitFor(() -> visible(page(sales, 3)).contains("MARY NJERI"));
    }

    @Test
    public void clientEditAndDelete() {
        open();
        addClient("Mary Njeri", "50", 0);
        // The duplicate check ignores case: "mary njeri" is refused, and the toast shows the name
        // as it was typed.
        addClient("mary njeri", "70", 0);
        assertEquals("mary njeri Already exists", ShadowToast.getTextOfLatestToast());
        // A form with a name but no unit price is refused with the required-fields toast.
        AddActivity add = add(sales);
        set(form(add), R.id.name, "Peter");
        click(form(add), R.id.submit);
        assertEquals("Name and unit price are required", ShadowToast.getTextOfLatestToast());
        back(add, sales);
        uploaded("clients");
        // The id is kept to prove that the edit updates the same row instead of adding a new one.
        String id = db.getClient("MARY NJERI").getId();

        onRow(sales, 0, "MARY NJERI", R.id.edit);
        add = open(sales, AddActivity.class);
        // The edit form opens with the stored price, 50.
        assertEquals("50", ((TextView) form(add).findViewById(R.id.unit_price)).getText().toString());
        set(form(add), R.id.unit_price, "55");
        click(form(add), R.id.submit);
        // A valid edit closes the form by itself.
        assertTrue(add.isFinishing());
        back(add, sales);
        uploaded("clients");
        assertEquals(id, db.getClient("MARY NJERI").getId());
        // The server row carries the local id as row_id, which ties the two copies together.
        assertTrue(download("android_clients").contains("\"unit_price\":\"55\",\"category\":\"Client\",\"type\":\"Client\",\"row_id\":\"" + id));

        // After confirming, the delete empties both the local clients and the server's clientsdata
        // list.
        onRow(sales, 0, "MARY NJERI", R.id.delete);
        confirm();
        settle();
        assertEquals(0, db.getClients().size());
        assertEquals("{\"success\":1,\"clientsdata\":[]}", download("android_clients"));
    }

    @Test
    public void saleEditAndDelete() {
        open();
        addClient("Mary Njeri", "50", 0);
        addSale(1, "4");
        uploaded("milk_sales");
        String id = db.getMilksale("MARY NJERI", "2024-03-05", true).getId();

        onRow(sales, 1, "MARY NJERI", R.id.edit);
        AddActivity add = open(sales, AddActivity.class);
        View form = form(add);
        // The form shows the stored cost, 4 × 50 = 200.0, and recomputes it as the litres change:
        // 6 × 50 = 300.0.
        assertEquals("200.0", ((TextView) form.findViewById(R.id.cost)).getText().toString());
        set(form, R.id.litres, "6");
        assertEquals("300.0", ((TextView) form.findViewById(R.id.cost)).getText().toString());
        click(form, R.id.add_milksale);
        back(add, sales);
        uploaded("milk_sales");
        assertEquals(1, db.getMilk_sales("ALL", null, 0, true).size());
        assertEquals(id, db.getMilksale("MARY NJERI", "2024-03-05", true).getId());
        // The client's litre total is now 6, so the edit replaced the 4 litres rather than adding
        // to them.
        assertEquals("6", db.getMilk_salesForClient("MARY NJERI", "L").replace(".0", ""));
        // On the server, qty is a number while quantity is a string.
        assertTrue(download("android_milk_sales").contains("\"qty\":6,\"quantity\":\"6\",\"cost\":300,\"row_id\":\"" + id));

        onRow(sales, 1, "MARY NJERI", R.id.delete);
        confirm();
        settle();
        assertEquals(0, db.getMilk_sales("ALL", null, 0, true).size());
        // With the only sale deleted, the summary's cow figure drops to 0.
        assertEquals("0", db.getMilk_sales_summary("ALL", null).getCow().replace(".0", ""));
        assertTrue(download("android_milk_sales").contains("\"sales_data\":[]"));
    }

    @Test
    public void paymentEditAndDelete() {
        open();
        addClient("Mary Njeri", "50", 0);
        uploaded("clients");
        addPayment("MARY NJERI", "150");
        uploaded("milk_payments");
        String id = db.getMilk_payments("ALL", null, 0).get(0).getId();

        onRow(sales, 3, "MARY NJERI", R.id.edit);
        AddActivity add = open(sales, AddActivity.class);
        View form = form(add);
        // The edit form opens with the amount 150.
        assertEquals("150", ((TextView) form.findViewById(R.id.cost)).getText().toString());
        set(form, R.id.cost, "180");
        click(form, R.id.add);
        back(add, sales);
        uploaded("milk_payments");
        assertEquals(1, db.getMilk_payments("ALL", null, 0).size());
        assertEquals(id, db.getMilk_payments("ALL", null, 0).get(0).getId());
        // The transaction number QX12 from the first entry survives the change of amount.
        assertTrue(download("android_milk_payments").contains("\"amount\":\"180\",\"payment_mode\":\"MPESA\",\"transaction_no\":\"QX12\""));

        onRow(sales, 3, "MARY NJERI", R.id.delete);
        confirm();
        settle();
        // Refreshing after the delete shows that a new download does not bring the payment back.
        refresh(sales, 3);
        settle();
        assertEquals(0, db.getMilk_payments("ALL", null, 0).size());
        assertEquals("{\"success\":1,\"payments_data\":[]}", download("android_milk_payments"));
    }
}
