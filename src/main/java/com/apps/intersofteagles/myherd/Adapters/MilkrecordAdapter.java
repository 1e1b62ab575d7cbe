/*
 * Shows milk records in a RecyclerView, one row per record, with a day header above the first row
 * of each date. The rows come from the local database through DbHandler. LoadAllProducts fetches
 * records from the server in the background, stores each one locally, and stores a total for each
 * day. When it finishes it reloads the list from the database. The retrieve flag and the
 * date1/date2 fields choose between the whole history and a date range, for both the server
 * request and the local query. Rows can be selected, and whole-list changes are animated through
 * add, remove and move notifications. The hosting Context must implement ClickListener,
 * EmptyListener and OnMilkListChanged.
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
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.POJOs.Milk_summary;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilkrecordAdapter extends RecyclerView.Adapter<MilkrecordAdapter.Holder> {

    /**
     * Interface for listening for clicks on each row
     */
    public interface ClickListener{
        /**
         * Both callbacks receive holder.getAdapterPosition() at the moment of the click, so the
         * position still holds after rows have moved since binding.
         */
        void onMilk_recordClicked(Milk_record record, int position);
        void onMilk_recordLongClicked(Milk_record record, int position);
    }

    /**
     * Interface for listening to emptiness within the recyclerview
     */
    public interface EmptyListener{
        /**
         * getItemCount calls isEmpty or isPopulated every time the RecyclerView asks for the
         * count. onLoading(true) and onLoading(false) bracket each download.
         */
        void isEmpty();
        void isPopulated();
        void onLoading(boolean loading);
    }

    public interface SummaryListener{
        void updateSummary(Milk_summary summary);
    }

    public interface SelectionListener{
        void inSelection(int position);
        void outSelection();
    }

    /**
     * onChange fires after every database reload in refreshFromDatabase and filterDate, after the
     * list has been replaced.
     */
    public interface OnMilkListChanged {
        void onChange();
    }

    /**
     * Shared by all adapters. When it equals PLACEHOLDER, onPreExecute shows the progress dialog;
     * any other value downloads without showing it, although the dialog is still built and later
     * dismissed.
     */
    public static int venue;

    public static final int PLACEHOLDER = 0;
    public static final int NORMAL = 1;


    LayoutInflater inflater;
    ClickListener clickListener;
    EmptyListener emptyListener;
    public OnMilkListChanged milkListChanged;
    DbHandler db;
    Context context;
    String[] name = {"cow cow","merry cow","Black cow","yellow cpw","Smat cow","brilly cow"};
    String[] AM = {"AM: 20","AM: 24","AM: 30","AM: 34","AM: 23","AM: 18"};
    String[] PM = {"AM: 20","AM: 24","AM: 30","AM: 34","AM: 23","AM: 18"};

    /**
     * Holds the number of distinct dates found by the last call to retrieve.
     */
    private int DAYS = 0;

    /**
     * These static values are shared across all instances and are filled from the top-level fields
     * of a server response. They stay at zero and "" until a response parses. The parse sets them
     * in order and stops at the first missing key, so later fields keep their earlier values.
     */
    private static double TOTAL_ = 0;
    private static Integer HIGHEST_ = 0;
    private static Integer LOWEST_ = 0;
    private static Integer AVERAGE_ = 0;
    private static Integer NO_OF_COWS_ = 0;
    private static String DATE_ = "";

    // url to get all products list

    private static String url_all_products = "https://www-dot-"
            + MainActivity.URL + ".appspot.com/android_milk_production";
    /**
     * Used instead of url_all_products when retrieve is set; in that case the date1 and date2
     * parameters are added to the request.
     */
    public static String url_range = "https://www-dot-"
            + MainActivity.URL + ".appspot.com/android_milk_production";
    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_CODE = "code";

    private static final String TAG_COW = "cow";


    private static final String TAG_DATE = "date";
    private static final String TAG_PID = "date";
    private static final String TAG_MILKDATA = "milkdata";


    private static final String TOTAL = "total";
    private static final String HIGHEST = "highest";
    private static final String LOWEST = "lowest";
    private static final String AVERAGE = "average";
    private static final String NO_OF_COWS = "no_of_cows";

    private static final String M1 = "m1";
    private static final String M2 = "m2";
    private static final String M3 = "m3";

    // products JSONArray
    JSONArray products = null;

    /**
     * Created anew by each LoadAllProducts run in onPreExecute and dismissed in onPostExecute or
     * onCancelled.
     */
    private ProgressDialog pDialog;

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();

    // The date in question
    private String theDate = "ALL";

    //Items to be replaced in the recyclerview
    List<Milk_record> populator = new ArrayList<Milk_record>();
    /**
     * Records currently picked by the user. onBindViewHolder shows the selected overlay for any
     * record in this list, so changes must be followed by a notify call.
     */
    List<Milk_record> selection = new ArrayList<Milk_record>();

    /**
     * Running sums that onBindViewHolder increases on each bind.
     */
    double amTotal = 0,noonTotal = 0,pmTotal = 0,totalTotal = 0;

    /**
     * The range last passed to retrieve. It is read both by refreshFromDatabase and by the
     * background request while retrieve is true.
     */
    private String date1 = "";
    private String date2 = "";

    /**
     * When true, database loads and the server request use date1/date2; when false, they use
     * theDate with "all". redefine sets it back to false after its reload.
     */
    private boolean retrieve = false;


    /**
     * Casts the context to the three listener interfaces; a context that lacks any of them throws
     * ClassCastException here.
     */
    public MilkrecordAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.clickListener = (ClickListener) context;
        this.emptyListener = (EmptyListener) context;
        this.milkListChanged = (OnMilkListChanged) context;
        this.db = new DbHandler(context);
    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.milk_row, parent, false);
        return new Holder(view);
    }

    /**
     * Fades the view in from fully transparent to fully opaque over 500 ms.
     */
    public void animate(View v) {
        final AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(500);
        v.startAnimation(animation1);
    }


    @Override
    public void onBindViewHolder(final Holder holder,final int position)
    {
        // The letter stays "#" when the name has no first character, because the charAt failure is
        // swallowed.
        final Milk_record milking = populator.get(position);

        String name = milking.getName();
        String letter = "#";

        try {
            letter = String.valueOf(name.charAt(0));
        } catch (Exception e){

        }

        // Adds this row's AM, noon, PM and total values to the adapter's running sums.
        amTotal += milking.getAM();
        noonTotal += milking.getNoon();
        pmTotal += milking.getPM();
        totalTotal += milking.getTotal();


        holder.name.setText(""+name);






        holder.letter.setText(letter.toUpperCase());
        holder.am.setText("AM: "+d(milking.getAM()));
        holder.pm.setText("PM: "+d(milking.getPM()));
        holder.noon.setText("Noon: "+d(milking.getNoon()));

        holder.date.setText(milking.getDate());
        holder.total.setText(d(milking.getTotal()));

        // smartDate throws if the stored date is not in yyyy-MM-dd form; catching that leaves the
        // month label with its previous text.
        try {
            holder.month.setText(smartDate(milking.getDate()));
        } catch (Exception e){

        }

        // The "unsent" status gets the second icon; any other status, such as "sent" from a
        // download, gets the normal one.
        if(milking.getStatus().equals("unsent")) {
            holder.icon.setImageResource(R.drawable.letter_holder2);
        } else {
            holder.icon.setImageResource(R.drawable.letter_holder);
        }

        // Shows the day header only when this row's date differs from the row above it. This
        // groups rows only when the list is ordered by date. The first row always shows its
        // header.
        if(position != 0)
        {
            Milk_record record = populator.get(position - 1);

            if(milking.getDate().equals(record.getDate()))
                holder.month.setVisibility(View.GONE);
            else
                holder.month.setVisibility(View.VISIBLE);

        }
        else
            holder.month.setVisibility(View.VISIBLE);


        holder.selected.setVisibility(selection.contains(milking)?View.VISIBLE:View.GONE);


        // The holder and the record are stored as tags, so code that only has the view can get
        // back to them.
        holder.layout.setTag(R.id.holder, holder);
        holder.itemView.setTag(R.id.object, milking);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onMilk_recordClicked(milking, holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clickListener.onMilk_recordLongClicked(milking, holder.getAdapterPosition());
                return true;
            }
        });
    }

    /**
     * Always prints two decimals and groups thousands. For example, 1234.5 becomes "1,234.50", and
     * 0.5 becomes ".50" with no leading zero.
     */
    public String d(Double amount){
        return new DecimalFormat("#,###.00").format(amount);
    }

    /**
     * Parses yyyy-MM-dd and prints the full weekday name, a comma, two spaces, the short month
     * name and the day without padding. On a parse error dateStored stays null, and format then
     * throws to the caller.
     */
    public String smartDate(String date)
    {
        // Here is the date string we need to process.
        String dateString = date;

        Date dateStored = null;
        try {
            dateStored = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return new SimpleDateFormat("EEEE,  MMM d").format(dateStored);
    }

    @Override
    public int getItemCount() {

        // Notifies the empty listener on every count query, so the empty and populated state
        // follows each layout pass.
        if(populator.size() == 0)
            emptyListener.isEmpty();
        else{
            emptyListener.isPopulated();
        }

        return populator.size();


    }


    /**
     * Method to redifine the contents of a list
     */
    public void redefine()
    {
        // refresh the recycler view
        notifyDataSetChanged();

        // Reloads from the database, which also sends its own notifyDataSetChanged and onChange.
        // This runs before retrieve is cleared, so a range download reloads that same range once
        // before later loads fall back to all dates.
        refreshFromDatabase(true);

        if(retrieve)
            retrieve = false;
    }

    public void refresh()
    {

        // Flags MainActivity that data has changed.
        MainActivity.modified = true;

        // The download runs in the background and only writes to the database, so populator is
        // still empty here. The database load below therefore runs and shows local records while
        // the download proceeds.
        populator.clear();
        // loading products in background thread
        new LoadAllProducts().execute();


        if(populator.size() == 0)
        {
            refreshFromDatabase(true);
        }

        selection.clear();
    }

    /**
     * Fills populator from the database using either the stored range or theDate/"all", depending
     * on retrieve. It returns the number of distinct dates among the loaded records. When refresh
     * is false, the list changes but no notify call is made, while onChange still fires.
     */
    public int refreshFromDatabase(final boolean refresh)
    {
        populator.clear();

        List<String> dates = new ArrayList<>();

        final String date1 = (retrieve)?MilkrecordAdapter.this.date1:theDate;
        final String date2 = (retrieve)?MilkrecordAdapter.this.date2:"all";

        List<Milk_record> records = db.getMilkrecords(date1,date2);

        for (int i = 0; i < records.size(); i++)
        {
            Milk_record milk_record = records.get(i);

            populator.add(milk_record);

            // Uses a linear contains check, so the date count costs quadratic time in the number
            // of records.
            if(!dates.contains(milk_record.getDate()))
                dates.add(milk_record.getDate());
        }

        if(refresh)
            refine();

        milkListChanged.onChange();

        return dates.size();
    }

    public void refine()
    {
        // refresh the recycler view
        notifyDataSetChanged();
    }



    /**
     * Shows the local records for the range first and keeps the distinct-day count in DAYS. It
     * then starts a download with the same range. When the download completes, redefine reloads
     * the range and clears the flag.
     */
    public void retrieve(String date1, String date2)
    {
        MainActivity.modified = true;

        this.date1 = date1;
        this.date2 = date2;
        this.retrieve = true;

        this.DAYS = refreshFromDatabase(true);


        Log.e("DIFFERENCE IN DAYS",""+DbHandler.getDays(date1,date2)+", Days from DB," + this.DAYS);
        Log.e("DIFFERENCE IN DATESS",""+date1+", ," + date2);

        new LoadAllProducts().execute();
    }

    /**
     * Loads a range straight from the database without touching retrieve or calling onChange. A
     * null date2 makes it a single-day range, date1 to date1.
     */
    public void retrieveLocal(String date1, String date2)
    {
        populator.clear();


        if(date2 == null)
            date2 = date1;

        List<Milk_record> records = db.getMilkrecords(date1,date2);

        populator.addAll(records);

        notifyDataSetChanged();

    }

    /**
     * Makes later loads and downloads use theDate instead of the stored range.
     */
    public void notRetrieve()
    {
        retrieve = false;
    }



    /**
     * Returns the live list, so changes made by the caller affect which rows show as selected.
     */
    public List<Milk_record> getSelection()
    {
        return selection;
    }


    /* Filtering functomality */
    public void filterDate(final String date1, final String date2)
    {
        // Like refreshFromDatabase, but for an explicit range. It leaves retrieve and the stored
        // range alone and always notifies.
        populator.clear();

        List<Milk_record> records = db.getMilkrecords(date1,date2);

        for (int i = 0; i < records.size(); i++)
        {
            Milk_record milk_record = records.get(i);

            populator.add(milk_record);
        }

        notifyDataSetChanged();

        milkListChanged.onChange();
    }

    class Holder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        TextView name, date,noon, am, letter,pm, label,total,month;

        ImageView icon;

        View selected;

        RelativeLayout layout;

        public Holder(View itemView) {
            super(itemView);

            letter  = (TextView)itemView.findViewById(R.id.record_letter);

            name  = (TextView)itemView.findViewById(R.id.record_name);
            date   = (TextView)itemView.findViewById(R.id.record_date);
            total  = (TextView)itemView.findViewById(R.id.record_total);
            am   = (TextView)itemView.findViewById(R.id.record_am);
            pm   = (TextView)itemView.findViewById(R.id.record_pm);
            noon   = (TextView)itemView.findViewById(R.id.record_noon);
            month  = (TextView)itemView.findViewById(R.id.month);
            label  = (TextView)itemView.findViewById(R.id.litres_label);

            icon  = (ImageView)itemView.findViewById(R.id.record_icon);

            selected = itemView.findViewById(R.id.selected);

            layout= (RelativeLayout)itemView.findViewById(R.id.layout);

        }
    }


    /**
     * Background Async Task to Load all product by making HTTP Request
     * */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            // The Cancel button cancels this task with interruption. The loop checks isCancelled
            // and stops, and then onCancelled runs instead of onPostExecute.
            final LoadAllProducts task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });

            emptyListener.onLoading(true);

            if(venue == PLACEHOLDER)
                pDialog.show();
        }

        /**
         * getting All products from url
         * */
        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // The farmer id is always sent; the date range is added only for a retrieve request.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            if(retrieve) {
                params.add(new BasicNameValuePair("date1", date1));
                params.add(new BasicNameValuePair("date2", date2));
            }
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest((retrieve) ? url_range : url_all_products, "GET", params);

            // Check your log cat for JSON reponse

            if(json != null) {

                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e){

                }

                // products found

                try {
                    // A missing success key throws JSONException and skips the whole response. The
                    // summary fields are read even when success is not 1.
                    int success = json.getInt(TAG_SUCCESS);

                    try {
                        DATE_ = json.getString(TAG_DATE);
                        // TOTAL_ keeps the total from the response. The per-day sums below use
                        // their own running variable.
                        TOTAL_ = json.getInt(TOTAL);
                        HIGHEST_ = json.getInt(HIGHEST);
                        LOWEST_ = json.getInt(LOWEST);
                        AVERAGE_ = json.getInt(AVERAGE);
                        NO_OF_COWS_ = json.getInt(NO_OF_COWS);
                    } catch(Exception e)
                    {

                    }

                    try {
                        Log.i("All Products: ", json.toString());
                    } catch (Exception e){

                    }

                    // Checking for SUCCESS TAG
                    if (success == 1) {
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_MILKDATA);
                        List<Milk_record> downloaded = new ArrayList<Milk_record>();
                        double dayTotal = 0;

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);

                            // Checked before the row is read, so breaking here keeps the rows
                            // loaded so far.
                            if(isCancelled())
                            break;
                            // Storing each json item in variable

                            String id = "";

                            try {
                                // A row without a code keeps an empty id, and a row without row_id
                                // below keeps "none".
                                id = c.getString(TAG_CODE);
                            } catch (Exception e){

                            }

                            String date = c.getString(TAG_DATE);
                            String cow = c.getString(TAG_COW).toUpperCase();

                            String m1 = c.getString(M1);
                            String m2 = c.getString(M2);
                            String m3 = c.getString(M3);

                            String row_id = "none";

                            try {
                                row_id = c.getString("row_id");
                            } catch(Exception e){

                            }

                            // creating new record
                            Milk_record milk_record;
                            try {
                                // A row whose m1, m2 or m3 is not a number is skipped entirely; it
                                // is neither stored nor counted.
                                milk_record = new Milk_record(id,cow,Double.parseDouble(m1),Double.parseDouble(m2),Double.parseDouble(m3),total(m1, m2, m3),date,"sent",row_id);
                            } catch (NumberFormatException e) {
                                continue;
                            }

                            downloaded.add(milk_record);

                            // Each downloaded record is written to the database with status
                            // "sent", and updateStatus then marks its id as "sent".
                            db.addMilk_record(milk_record);

                            db.updateStatus("milk_records", "id", id, "sent");

                            publishProgress(i);

                            // Adds up totals for consecutive rows that share a date and writes a
                            // day's sum when the date changes, then once more for the last row.
                            // For example, rows with dates A, A, B and totals 10, 5, 7 go as
                            // follows. At i=0 dayTotal is 10. At i=1 it becomes 15. At i=2 "15.0"
                            // is stored for A and dayTotal resets to 7, and as the last row "7.0"
                            // is stored for B.
                            try {
                                if (i != 0) {
                                    String date2 = downloaded.get(i - 1).getDate();

                                    if (milk_record.getDate().equals(date2)) {
                                        // same date
                                        dayTotal += milk_record.getTotal();
                                    } else {
                                        // milkproduction

                                        db.addMilkproduction("" + dayTotal, downloaded.get(i - 1).getDate());

                                        dayTotal = 0;
                                        dayTotal += milk_record.getTotal();
                                    }
                                } else {
                                    dayTotal = 0;
                                    dayTotal += milk_record.getTotal();

                                }

                                if (i == products.length() - 1) {
                                    // last
                                    // add the milkproduction
                                    db.addMilkproduction("" + dayTotal, downloaded.get(i).getDate());
                                }
                            } catch(Exception e){

                            }


                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Runs on the UI thread after a finished download. It stops the loading state and the
            // activity's swipe indicator, then reloads the list from the database.
            emptyListener.onLoading(false);

            try {
                MilkActivity.refresh.setRefreshing(false);
            } catch(Exception e){

            }
            // updating UI
            redefine();

        }

        /**
         * This method updates the progressbar as values come in.
         * */
        @Override
        protected void onProgressUpdate(Integer... prog) {

            pDialog.setMessage("Downloading records...");
            // prog[0] is the latest i we were on
            // products.length () is the length of products we are
            // looking through
            // So prog[0] / products.length gives the percentage of progress

            try {
                // Converts the row index into a percent of all rows. For example, index 4 of 10
                // rows gives 40.
                double product = Double.valueOf(prog[0]), length = Double.valueOf(products.length ());

                double progy = (product / length) * 100;


                pDialog.setProgress((int) progy);
            } catch(Exception e){

            }

        }

        @Override
        protected void onCancelled(String s) {
            // Records stored before the cancel stay in the database, and redefine shows them.
            try{
                pDialog.dismiss();
                emptyListener.onLoading(false);
            } catch(Exception e){

            }
            // updating UI
            redefine();
        }

        // converting strings to doubles so we can take the sum

        public double total(String m1, String m2, String m3)
        {
            // Both the record fields and this sum parse the same strings, so a bad value has
            // already been skipped by the NumberFormatException check in the caller.
            return (Double.parseDouble(m1) + Double.parseDouble(m2) + Double.parseDouble(m3));
        }
    }


    public Milk_summary getSummary()
    {
        // Builds the summary from the static values of the last parsed response. The cast drops
        // the fractional part of the total.
        return new Milk_summary(DATE_,NO_OF_COWS_,AVERAGE_,HIGHEST_,LOWEST_,(int) TOTAL_);
    }

    /**
     * These single-item helpers change populator and send the matching fine-grained notification,
     * so the RecyclerView animates the change.
     */
    public Milk_record removeItem(int position) {
        Milk_record milk_record = populator.remove(position);
        notifyItemRemoved(position);
        return milk_record;
    }

    public void replaceItems(List<Milk_record> list)
    {
        populator.clear();
        populator.addAll(list);
        notifyDataSetChanged();
    }

    public void addItem(int position, Milk_record milk_record) {
        populator.add(position, milk_record);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Milk_record milk_record = populator.remove(fromPosition);
        populator.add(toPosition, milk_record);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Walks from the end so that removing an item does not shift the indexes of items not yet
     * checked.
     */
    private void applyRemovals(List<Milk_record> newPlaces) {
        for (int i = populator.size() - 1; i >= 0; i--) {
            final Milk_record milk_record = populator.get(i);
            if (!newPlaces.contains(milk_record)) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserts each missing record at its index in the target list. This relies on the removals
     * having run first so that earlier positions already match.
     */
    public void applyAdditions(List<Milk_record> newPlaces) {
        for (int i = 0, count = newPlaces.size(); i < count; i++) {

            final Milk_record milk_record = newPlaces.get(i);
            if (!populator.contains(milk_record)) {

                addItem(i, milk_record);
            }
        }
    }

    /**
     * Moves each record to its target index, working from the end. Records already in place are
     * left alone.
     */
    public void applyMovements(List<Milk_record> newPlaces) {
        for (int toPosition = newPlaces.size() - 1; toPosition >= 0; toPosition--) {
            final Milk_record milk_record = newPlaces.get(toPosition);
            final int fromPosition = populator.indexOf(milk_record);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * The order of removals, then additions, then movements brings populator into line with the
     * target list. Any exception stops the sequence midway and is only logged.
     */
    public void animateTo(List<Milk_record> milk_records) {

        try {
            applyRemovals(milk_records);
            applyAdditions(milk_records);
            applyMovements(milk_records);
        } catch(Exception e){
            Log.e("Filtering:::",e.getMessage());
        }
    }

    public List<Milk_record> getList()
    {
        return populator;
    }


    /**
     * New methods about selection
     * **/


    public void toggleSelection(Milk_record record, int position)
    {
        // Adds the record if absent or removes it if present, then redraws just that row so its
        // selected overlay updates.
        if(selection.contains(record)){
            selection.remove(record);
        } else{
            selection.add(record);
        }

        notifyItemChanged(position);
    }

    public void clearSelection()
    {
        selection.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection with every record now displayed.
     */
    public void selectAll()
    {
        selection.clear();

        selection.addAll(populator);
        notifyDataSetChanged();
    }

    public void deleteSelection()
    {
        // Removes the selected records from the displayed list only. The selection list and the
        // database stay as they are.
        for (Iterator<Milk_record> iterator = selection.iterator(); iterator.hasNext(); ) {
            Milk_record value = iterator.next();
            populator.remove(value);
        }

        // refresh the recycler view
        notifyDataSetChanged();
    }



    public boolean allSelected() {
        // Compares sizes only, so an empty list with an empty selection counts as all selected.
        return selection.size() == (populator.size());
    }


}
