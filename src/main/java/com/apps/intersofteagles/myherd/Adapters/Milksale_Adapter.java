/*
 * Lists milk sale or milk consumption records in a RecyclerView, with the type flag choosing the
 * row layout, the local query, the server array and the table that gets marked as sent. Rows are
 * read from the local DbHandler into populator. refresh and retrieve can start LoadAllProducts,
 * which downloads records, stores each one, writes per-date litre and cost totals, and then calls
 * redefine to reload the list from the database. The hosting Context must implement all three
 * listener interfaces. Fields such as type, retrieve, date1 and date2 are read by the background
 * task, so they must be set before it is executed.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.sales.MilkSalesActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Calving;
import com.apps.intersofteagles.myherd.POJOs.Client;
import com.apps.intersofteagles.myherd.POJOs.Milk_sale;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Milksale_Adapter extends RecyclerView.Adapter<Milksale_Adapter.Holder> {

    String[] name = {"Dark knight", "Man of steel", "Barry allen", "Harley Queen", "Peter parker", "Dark knight", "Man of steel", "Barry allen"};
    String[] contact = {"449", "364", "445", "3454", "345", "445", "3454", "345"}, litres = {"44 litres", "34 litres", "45 litres", "34 litres", "45 litres", "45 litres", "34 litres", "45 litres"};

    Context context;

    LayoutInflater inflater;
    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();

    /**
     * Static and built when the class loads, so both strings hold whatever MainActivity.URL was at
     * that moment; type picks which one is requested.
     */
    private static String url_all_sales = "http://www." + MainActivity.URL + ".appspot.com/android_milk_sales";
    private static String url_all_cons = "http://www." + MainActivity.URL + ".appspot.com/android_milk_sales";

    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    /**
     * Array read from the response when type is true; TAG_TABLE2 is read when type is false.
     */
    private static final String TAG_TABLE = "sales_data";
    private static final String TOTAL_MILK = "total_milk";
    private static final String TOTAL_COST = "total_cost";
    private static final String AMOUNT = "qty";
    private static final String COST = "cost";
    private static final String TAG_TABLE2 = "consumption_data";
    private static final String TAG_NAME = "name";
    private static final String TAG_DATE = "date";

    /**
     * Static, so these totals are shared by every adapter instance; redefine passes them to
     * updateSummary in cost-then-milk order.
     */
    private static double TOTAL_MILK_ = 0, TOTAL_COST_ = 0;

    EmptyListener emptyListener;
    ClickListener clickListener;

    private static String theDate = "";
    /**
     * Static switch read by LoadAllProducts: its progress dialog is shown only when this is 0.
     */
    public static int venue = 0;

    private ProgressDialog pDialog;

    /**
     * Date range used only while retrieve is true, both by the local query in refreshFromDatabase
     * and by the request parameters in doInBackground.
     */
    private String date1 = "", date2 = "";
    private boolean retrieve = false;
    JSONArray products = null;

    /**
     * populator backs the visible rows, while selection holds items taken from it; contains and
     * remove on both lists depend on Milk_sale equality.
     */
    List<Milk_sale> populator = new ArrayList<Milk_sale>();
    List<Milk_sale> selection = new ArrayList<Milk_sale>();

    DbHandler db;

    /**
     * true selects sales and false selects consumption; it is read at view creation, in the
     * database queries and in the background download.
     */
    private boolean type = true;

    private int count = name.length;

    List<Client> clients = new ArrayList<Client>();
    private SummaryListener summaryListener;

    /**
     * The context is cast to EmptyListener, ClickListener and SummaryListener, so a host that
     * lacks any of them throws ClassCastException here.
     */
    public Milksale_Adapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        emptyListener = (EmptyListener) context;
        clickListener = (ClickListener) context;
        db = new DbHandler(context);
        summaryListener = (SummaryListener) context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup container, int i) {
        // The view type argument is ignored; the layout depends only on the type flag at the
        // moment a holder is created.
        View view = type ? inflater.inflate(R.layout.sales_row, container, false) :
                inflater.inflate(R.layout.milk_cons_row, container, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        final Milk_sale sale = populator.get(i);

        String Letter;
        try {
            // An empty or null name throws here and the badge falls back to "#".
            Letter = String.valueOf(sale.getName().charAt(0));
        } catch (Exception e) {
            Letter = "#";
        }
        holder.name.setText(sale.getName());
        holder.letter.setText(Letter.toUpperCase());
        // The cost is shown only for users who are not limited; Double.parseDouble throws on a
        // non-numeric cost string.
        if (!MainActivity.limited_user)
            holder.total.setText(getNumber(Double.parseDouble(sale.getCost())));
        holder.litres.setText(sale.getAmount() + " lts");
        holder.date.setText(DbHandler.displayDate(sale.getDate()));
        holder.period.setText(sale.getPeriod());
        // The period label is hidden when the period is "ALL", compared ignoring case.
        holder.period.setVisibility("ALL".equalsIgnoreCase(sale.getPeriod()) ? View.GONE : View.VISIBLE);
        if (type) {

            holder.icon.setImageResource(R.drawable.orange_circle);

            // A status of "sent" keeps the first drawable, and any other status switches to the
            // alternate one.
            if (sale.getStatus().equals("sent"))
                holder.icon.setImageResource(R.drawable.orange_circle);
            else
                holder.icon.setImageResource(R.drawable.orange_circle2);
        } else {
            holder.icon.setImageResource(R.drawable.letter_holder2);
            if (sale.getStatus().equals("sent"))
                holder.icon.setImageResource(R.drawable.letter_holder2);
            else
                holder.icon.setImageResource(R.drawable.letter_holder);
        }
        holder.selected.setVisibility(selection.contains(sale) ? View.VISIBLE : View.GONE);

        // The holder and the sale are stored as view tags, so code that holds only the row view
        // can reach both.
        holder.layout.setTag(R.id.holder, holder);
        holder.layout.setTag(R.id.object, sale);

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time rather than using i, because rows can
                // move after binding; it can be RecyclerView.NO_POSITION while a row is being
                // removed.
                clickListener.onMilk_saleClicked(sale, holder.getAdapterPosition());
            }
        });
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clickListener.onMilk_saleLongClicked(sale, holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Every call also notifies EmptyListener, so the host is told again each time RecyclerView
        // asks for the count.
        if (populator.size() == 0)
            emptyListener.isEmpty();
        else
            emptyListener.isPopulated();
        return populator.size();
    }

    public List<Milk_sale> getSelection() {
        return selection;
    }

    /**
     * Refreshes rows, pushes the static totals, reloads from the database using the current
     * retrieve range, and only then clears retrieve so the next reload reads "ALL".
     */
    public void redefine() {
        notifyDataSetChanged();
        summaryListener.updateSummary(TOTAL_COST_, TOTAL_MILK_);
        refreshFromDatabase();
        if (retrieve)
            retrieve = false;
    }

    /**
     * The selection is cleared at once on the calling thread, while the download runs
     * asynchronously and calls redefine when it finishes.
     */
    public void refresh(boolean type) {
        MainActivity.modified = true;
        this.type = type;
        new LoadAllProducts().execute();
        selection.clear();
    }

    /**
     * In retrieve mode it queries date1 to date2 with 111; otherwise it queries "ALL" with null
     * and 0. It returns the count of distinct dates, so rows dated A, A and B give 2. Exceptions
     * are swallowed, leaving whatever rows were added before the failure.
     */
    public int refreshFromDatabase() {
        populator.clear();
        List<String> dates = new ArrayList<>();
        try {
            List<Milk_sale> sales = db.getMilk_sales(retrieve ? date1 : "ALL", retrieve ? date2 : null, retrieve ? 111 : 0, type);
            for (Milk_sale sale : sales) {
                populator.add(sale);
                if (!dates.contains(sale.getDate()))
                    dates.add(sale.getDate());
            }
        } catch (Exception e) {
        }
        emptyListener.onListChange();
        notifyDataSetChanged();
        return dates.size();
    }

    public void retrieveLocal(String fromDate, String toDate) {
        populator.clear();
        // A null toDate narrows the query to the single day fromDate; this query always passes
        // true and reads sales.
        populator.addAll(db.getMilk_sales(fromDate, toDate == null ? fromDate : toDate, 111, true));
        notifyDataSetChanged();
    }

    /**
     * Only notifies the RecyclerView; the caller must already have removed the item from
     * populator.
     */
    public void remove(int position) {
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public List<Milk_sale> getList() {
        return populator;
    }

    /**
     * The items are copied into populator, so later changes to the caller's list do not reach the
     * adapter.
     */
    public void replaceItems(List<Milk_sale> items) {
        populator.clear();
        populator.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Downloads only when the local data covers fewer distinct dates than the range has days; for
     * example, a 7-day range with 5 stored dates starts LoadAllProducts, while 7 stored dates just
     * clear the flag.
     */
    public void retrieve(String date1, String date2) {
        MainActivity.modified = true;
        this.date1 = date1;
        this.date2 = date2;
        retrieve = true;
        if (refreshFromDatabase() < DbHandler.getDays(date1, date2))
            new LoadAllProducts().execute();
        else if (retrieve)
            retrieve = false;
    }

    public void notRetrieve() {
        retrieve = false;
    }

    public void setTrue() {
        this.type = true;
    }

    public void setFalse() {
        this.type = false;
    }

    /**
     * Uses isSale instead of the type field. The summary's getCow value is passed as the total
     * cost and its getDate value as the total milk; a parse failure is only logged.
     */
    public void filterDate(String fromDate, String toDate, boolean isSale) {
        populator.clear();
        List<Milk_sale> myProducts = db.getMilk_sales(fromDate, toDate, 111, isSale);
        populator.addAll(myProducts);
        notifyDataSetChanged();
        theDate = fromDate;
        try {
            Calving summary = db.getMilk_sales_summary(fromDate, toDate);
            summaryListener.updateSummary(Double.parseDouble(summary.getCow()), Double.parseDouble(summary.getDate()));
        } catch (Exception e) {
            Log.e("Update summary:::::: ", e.getMessage());
        }
    }

    public String getNumber(Double d) {
        // Groups thousands and keeps at most two decimals, so 1234.5 gives "1,234.5" and 1234.567
        // gives "1,234.57".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
        return decimalFormat.format(d);
    }

    public void toggleSelection(Milk_sale milk_sale, int position) {
        if (selection.contains(milk_sale))
            selection.remove(milk_sale);
        else
            selection.add(milk_sale);
        // Only the touched row is rebound, and it shows or hides its selected marker according to
        // the updated list.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes the selected items from the displayed list only; selection itself is left as it is
     * and the database is not touched.
     */
    public void deleteSelection() {
        for (Milk_sale sale : selection) {
            populator.remove(sale);
        }
        notifyDataSetChanged();
    }

    /**
     * Compares sizes only, so an empty list with an empty selection counts as all selected.
     */
    public boolean allSelected() {
        return selection.size() == populator.size();
    }

    /**
     * Caches row views; the cost and currency views are hidden according to
     * MainActivity.limited_user as read when the holder is built.
     */
    class Holder extends RecyclerView.ViewHolder {

        ImageView icon;
        View selected;
        TextView name, date, letter, litres, period, total, currency;
        RelativeLayout layout;

        public Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.sales_image);
            selected = view.findViewById(R.id.selected);
            name = view.findViewById(R.id.sales_name);
            date = view.findViewById(R.id.sales_date);
            letter = view.findViewById(R.id.sales_letter);
            litres = view.findViewById(R.id.sales_litres);
            period = view.findViewById(R.id.period);
            total = view.findViewById(R.id.sales_cost);
            currency = view.findViewById(R.id.textView4);
            layout = view.findViewById(R.id.layout);
            total.setVisibility(MainActivity.limited_user ? View.GONE : View.VISIBLE);
            currency.setVisibility(MainActivity.limited_user ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * isEmpty and isPopulated come from getItemCount, onListChange comes after each database
     * reload, and onLoading brackets the download.
     */
    public interface EmptyListener {
        public void isEmpty();

        public void isPopulated();

        public void onListChange();

        public void onLoading(boolean b);
    }

    public interface ClickListener {
        public void onMilk_saleClicked(Milk_sale sale, int position);

        public void onMilk_saleLongClicked(Milk_sale sale, int position);
    }

    public interface SummaryListener {
        public void updateSummary(double TOTAL_COST, double TOTAL_MILK);
    }

    /**
     * Runs the server download off the UI thread, while its dialog and list updates run on the UI
     * thread before and after it.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            // The task is captured so the dialog's Cancel button can cancel it with interruption;
            // setCancelable(false) leaves that button as the only way to close the dialog.
            final LoadAllProducts task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            pDialog.setCancelable(false);
            emptyListener.onLoading(true);
            // The dialog is built every time but shown only when venue is 0; the later dismiss
            // calls still run either way.
            if (venue == 0) pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The farmer ID is always sent, and the date range is added only in retrieve mode.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            if (retrieve) {
                params.add(new BasicNameValuePair("date1", date1));
                params.add(new BasicNameValuePair("date2", date2));
            }
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(type ? url_all_sales : url_all_cons, "GET", params);

            // A null response stores nothing, but onPostExecute still runs and reloads from the
            // database.
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }

                try {
                    int success = json.getInt(TAG_SUCCESS);
                    // Records are processed only when success equals 1; any other value skips them
                    // silently.
                    if (success == 1) {
                        Log.e("URRRRLLLL,", type ? url_all_sales : url_all_cons);
                        if (type)
                            products = json.getJSONArray(TAG_TABLE);
                        else
                            products = json.getJSONArray(TAG_TABLE2);

                        List<Milk_sale> downloaded = new ArrayList<Milk_sale>();

                        double myLiters = 0;
                        double myCost = 0;

                        String myDate = "";
                        String thedate, thename, theamount, thevalue, querystatus, rowID, thePeriod;
                        JSONObject c;
                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            c = products.getJSONObject(i);
                            // Cancellation is checked before each item. Outside retrieve mode, the
                            // totals gathered so far are written under the last date seen before
                            // returning.
                            if (isCancelled()) {
                                if (type && !retrieve) {
                                    db.addMilksale_litres(myDate, String.valueOf(myLiters));
                                    db.addMilksale_sold(myDate, String.valueOf(myCost));
                                }

                                return null;
                            }
                            thedate = c.getString(TAG_DATE);
                            myDate = thedate;
                            thename = c.getString(TAG_NAME);
                            // Numbers go through getDouble, so a quantity of 5 is stored as "5.0";
                            // getDouble throws if the key is missing.
                            theamount = String.valueOf(c.getDouble(AMOUNT));
                            thevalue = String.valueOf(c.getDouble(COST));
                            // row_id and period are optional in the response and default to "none"
                            // and "AM".
                            rowID = "none";
                            querystatus = "sent";
                            try {
                                rowID = c.getString("row_id");
                            } catch (Exception ignored) {
                            }
                            // Outside retrieve mode every item adds to a single running total,
                            // which is written after the loop under the last date seen; for
                            // example, A with 3 L and B with 4 L store 7 L under B.
                            if (!retrieve) {
                                myLiters += c.getDouble(AMOUNT);
                                myCost += c.getDouble(COST);
                            }

                            thePeriod = "AM";

                            try {
                                thePeriod = c.getString("period");
                            } catch (Exception e) {
                            }
                            Milk_sale milk_sale = new Milk_sale(thename, thedate, theamount, thevalue, querystatus, rowID, thePeriod);
                            downloaded.add(milk_sale);
                            // Each downloaded record is saved locally and then marked "sent" in
                            // the table that matches type.
                            db.addMilksale(milk_sale, type);
                            db.updateStatus(type ? "milk_sales" : "milk_consumption_records", "name", thename, "date", thedate, "sent");

                            // Check sales data
                            try {
                                // In retrieve mode, adjacent items with the same date are summed;
                                // when the date changes, the previous date's totals are written
                                // and the counters restart. For A 2 L, A 3 L and B 4 L the code
                                // writes 5 L for A, then 4 L for B on the last item, so the
                                // grouping depends on the server's order.
                                if (retrieve) {
                                    publishProgress(i);
                                    if (i != 0) {
                                        if (milk_sale.getDate().equals(downloaded.get(i - 1).getDate())) {
                                            try {
                                                Log.e("RETRIEVE", milk_sale.getDate() + "(" + i + ")  >>>  " + myCost + " + " + milk_sale.getCost() + " = " + (myCost + Double.parseDouble(milk_sale.getCost())));
                                                myLiters += Double.parseDouble(milk_sale.getAmount());
                                                myCost += Double.parseDouble(milk_sale.getCost());
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            Log.e("RETRIEVE", downloaded.get(i - 1).getDate() + "(" + i + ")  >>>  Adding to db >> " + String.valueOf(myCost));
                                            db.addMilksale_litres(downloaded.get(i - 1).getDate(), String.valueOf(myLiters));
                                            db.addMilksale_sold(downloaded.get(i - 1).getDate(), String.valueOf(myCost));
                                            myLiters = 0;
                                            myCost = 0;
                                            try {
                                                myLiters += Double.parseDouble(milk_sale.getAmount());
                                                myCost += Double.parseDouble(milk_sale.getCost());
                                            } catch (Exception e) {
                                                myCost = 0;
                                            }
                                        }
                                    } else {
                                        // Both counters are still zero at the first item, because
                                        // the accumulation above is skipped in retrieve mode.
                                        myLiters = 0;
                                        try {
                                            myLiters += Double.parseDouble(milk_sale.getAmount());
                                            myCost += Double.parseDouble(milk_sale.getCost());
                                        } catch (Exception e) {
                                            myCost = 0;
                                        }
                                    }
                                    try {
                                        if (i == products.length() - 1) {
                                            db.addMilksale_litres(downloaded.get(i).getDate(), String.valueOf(myLiters));
                                            db.addMilksale_sold(downloaded.get(i).getDate(), String.valueOf(myCost));
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Written only for sales outside retrieve mode; retrieve mode has already
                        // written its per-date totals inside the loop.
                        if (type && !retrieve) {
                            db.addMilksale_litres(myDate, String.valueOf(myLiters));
                            db.addMilksale_sold(myDate, String.valueOf(myCost));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                pDialog.setMessage("Downloading sales records...");
                // The percentage is the item index over the array length, so item 5 of 20 shows 25
                // and the last item of 20 shows 95.
                pDialog.setProgress((int) ((progress[0] / (double) products.length()) * 100));
            } catch (Exception e) {
            }

        }

        @Override
        protected void onCancelled(String file_url) {
            try {
                pDialog.dismiss();
                emptyListener.onLoading(false);
            } catch (Exception e) {
            }
            redefine();
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Also stops the swipe-refresh indicator held by MilkSalesActivity before reloading
            // rows from the database.
            pDialog.dismiss();
            emptyListener.onLoading(false);
            MilkSalesActivity.refresh.setRefreshing(false);
            redefine();
        }

    }
}
