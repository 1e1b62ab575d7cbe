/*
 * Shows a farmer's repeat breeding records in a RecyclerView list backed by the local database.
 * refresh starts LoadAllProducts, which fetches the records from the server on a worker thread and
 * writes each one into the database through DbHandler. Back on the main thread it reloads the list
 * from the database and redraws it. The hosting Context must implement both EmptyListener and
 * ClickListener: the adapter reports empty, filled and loading state to it, and passes row taps
 * and long presses back so the host can drive the selection methods. The shown list and the
 * selection are separate lists, and items in them are matched by Repeat's equals.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Repeat;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Repeats_Adapter extends RecyclerView.Adapter<Repeats_Adapter.MyViewHolder> {

    Context context;
    LayoutInflater inflater;
    EmptyListener emptyListener;

    /**
     * Created anew in each onPreExecute and dismissed in onPostExecute or onCancelled;
     * onProgressUpdate writes to it on the main thread.
     */
    private ProgressDialog pDialog;

    String[] name = {"Green cow", "Yellow cow", "Cow That", "Cowcow", "Many cow", "Lazy cow", "Huge cow", "Smart cow",
            "Samantha cow", "Ashley cow", "cow cow cow"};

    String[] details = {"A very green cow", "found in kamba land", "which one?", "a very funny cow", "oh the numbers",
            "sleeps all day", "size is everything", "can code C#", "it has a nice smile", "good lookin cow",
            "and a very cow christmass"};

    JSONParser jParser = new JSONParser();
    DbHandler db;

    private boolean hintShown = false;

    /**
     * The last downloaded JSON array, set on the worker thread and read by onProgressUpdate as the
     * denominator of the percentage.
     */
    JSONArray products = null;
    /**
     * Rows currently shown; the position given to onBindViewHolder indexes into it, and
     * refreshRepeats refills it from the database.
     */
    List<Repeat> populator = new ArrayList<>();
    private static String url_all_products = "https://" + MainActivity.URL + ".appspot.com/android_read_breeding";
    private static final String TAG_REPEATS = "repeats_data";
    private static final String TAG_DATE = "service_date";
    private static final String TAG_NAME = "cow";
    private static final String BULL = "bull";
    private static final String COST = "cost";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_BREEDING = "breedingdata";
    private static final String TAG_CODE = "code";
    ClickListener clickListener;
    List<Repeat> selection = new ArrayList<>();

    /**
     * Once retrieve has been called this stays true, so every later refreshRepeats, including the
     * one after a server load, passes the saved dates.
     */
    private boolean retrieve = false;

    public Repeats_Adapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Both casts use the same Context, so a Context that does not implement EmptyListener and
        // ClickListener fails here with a ClassCastException.
        this.emptyListener = (EmptyListener)context;
        clickListener = (ClickListener)context;
        db = new DbHandler(context);
        populator.clear();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.breeding_row,viewGroup,false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
        final Repeat breeding = populator.get(position);
        myViewHolder.name.setText(breeding.getName());
        // The bull name is upper-cased after a "bull: " prefix, the date goes through
        // DbHandler.displayDate, and the cost goes through number, so "12500" shows as "Ksh
        // 12,500".
        myViewHolder.bull.setText("bull: "+ breeding.getBull().toUpperCase());
        myViewHolder.date.setText(DbHandler.displayDate(breeding.getDate()));
        myViewHolder.cost.setText("Ksh "+number(breeding.getCost()));

        // Stores the holder and the Repeat on the card view, so code that only has the view can
        // get back to both.
        myViewHolder.root.setTag(R.id.holder,myViewHolder);
        myViewHolder.root.setTag(R.id.object,breeding);
        myViewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at bind time, so
                // it reflects any changes since the row was bound.
                clickListener.onRepeatClicked(breeding,myViewHolder.getAdapterPosition());
            }
        });
        myViewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clickListener.onRepeatLongClicked(breeding, myViewHolder.getAdapterPosition());
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire for it.
                return true;
            }
        });

        // Rows stored from the server carry the status "sent" and get the repeats icon; any other
        // status gets repeats2.
        if(breeding.getStatus().equals("sent"))
        {
            myViewHolder.icon.setImageResource(R.drawable.repeats);
        }
        else
        {
            myViewHolder.icon.setImageResource(R.drawable.repeats2);
        }

        // The overlay only changes on rebinding, which is why each selection method ends with a
        // notify call.
        myViewHolder.selected.setVisibility(selection.contains(breeding)?View.VISIBLE:View.GONE);
    }

    public List<Repeat> getSelection()
    {
        return selection;
    }

    @Override
    public int getItemCount() {

        // This runs every time RecyclerView asks for the count, not only when the list changes, so
        // the host's isEmpty and isPopulated are called repeatedly.
        if(populator.size() == 0)
        {
            emptyListener.isEmpty();
        }
        else
        {
            emptyListener.isPopulated();
        }

        return populator.size();
    }

    public void redefine()
    {
        refreshRepeats();
        notifyDataSetChanged();
    }

    public void refresh()
    {
        // The selection is cleared at once, before the download finishes; redefine reloads the
        // rows when the task ends.
        new LoadAllProducts().execute();
        selection.clear();
    }

    public void refreshRepeats()
    {
        populator.clear();
        // Before retrieve is called this asks for "ALL" with a null second date; after that, the
        // two saved dates are passed instead.
        for(Repeat b:db.getRepeats(retrieve?date1:"ALL",retrieve?date2:null))
        {
            populator.add(b);
        }
        notifyDataSetChanged();
    }

    private String date1;
    private String date2;

    public void retrieve(String date1,String date2)
    {
        this.date1 = date1;
        this.date2 = date2;
        retrieve = true;
        refreshRepeats();
    }

    public List<Repeat> getList()
    {
        return populator;
    }

    /**
     * Groups thousands and drops decimals: "12500" gives "12,500" and "12500.6" rounds to
     * "12,501". For input that does not parse, such as "abc", or for null, Double.valueOf throws,
     * and the input is returned unchanged.
     */
    public String number(String number)
    {
        try {
            NumberFormat formatter = new DecimalFormat("#,###");

            double myNumber = Double.valueOf(number);
            number = formatter.format(myNumber);
        }
        catch(Exception e)
        {}

        return number;
    }

    /**
     * Holds the views of one breeding_row card; the icon starts as repeats, and onBindViewHolder
     * then sets it by status.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView name,bull,date,cost;
        CardView root;
        ImageView icon;
        View selected;
        FrameLayout frame;
        RelativeLayout layout;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.cow);
            bull = (TextView)itemView.findViewById(R.id.bull);
            date = (TextView)itemView.findViewById(R.id.date);
            cost = (TextView)itemView.findViewById(R.id.cost);
            layout = (RelativeLayout)itemView.findViewById(R.id.layout);
            root = (CardView)itemView.findViewById(R.id.root);
            icon = (ImageView)itemView.findViewById(R.id.breeding_icon);

            selected = (View)itemView.findViewById(R.id.selected);
            frame = (FrameLayout)itemView.findViewById(R.id.frame);


            icon.setImageResource(R.drawable.repeats);

        }


    }



    /**
     * Adds the item if absent or removes it if present, then rebinds only that row so its overlay
     * updates.
     */
    public void toggleSelection(Repeat repeat, int position)
    {
        if(selection.contains(repeat))
        {
            selection.remove(repeat);
        }
        else
        {
            selection.add(repeat);
        }
        notifyItemChanged(position);
    }

    public void clearSelection()
    {
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll()
    {
        // Clearing first keeps the selection free of duplicates when every item is added.
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes the selected items from the shown list only; the database is not touched, and the
     * selection keeps its entries until clearSelection or refresh empties it.
     */
    public void deleteSelection()
    {
        for(Repeat b:selection)
        {
            populator.remove(b);
        }
        notifyDataSetChanged();
    }

    public boolean allSelected()
    {
        // Compares counts only: 3 rows with 3 selected gives true, and an empty list with an empty
        // selection also gives true.
        return selection.size() == populator.size();
    }

    /**
     * onLoading(true) is sent as a download starts, and onLoading(false) when it finishes or is
     * cancelled.
     */
    public interface EmptyListener
    {
        public void isEmpty();
        public void isPopulated();
        public void onLoading(boolean mode);
    }

    public interface ClickListener
    {
        public void onRepeatClicked(Repeat repeat, int position);
        public void onRepeatLongClicked(Repeat repeat, int position);
    }

    /**
     * onPreExecute and the progress, cancel and finish callbacks run on the main thread;
     * doInBackground runs on a worker thread.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Loading Repeat. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Inside the anonymous listener, this would mean the listener, so the task is kept in
            // a final local; cancel(true) also interrupts the worker thread.
            final AsyncTask task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            task.cancel(true);
                        }
                    });

            // In incognito mode the dialog is built but not shown, so the later dismiss calls
            // still have a dialog to act on.
            if(!BreedingActivity.incognito) {
                pDialog.show();
            }
            emptyListener.onLoading(true);
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The request carries one parameter: the user id under the key C.farmerID.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);
            DbHandler db = new DbHandler(context);

            // Check your log cat for JSON reponse
            if(json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                }
                catch (Exception e)
                {}

                try {
                    int success = json.getInt(TAG_SUCCESS);

                    // On any other success value, or on a null response, nothing is stored; the
                    // task still returns null, and onPostExecute reloads from the database as
                    // usual.
                    if (success == 1) {

                        // products found
                        // Getting Array of products
                        products = json.getJSONArray(TAG_REPEATS);

                        // looping through All products
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.

                        // Cancellation is checked once per element. Rows handled before a cancel
                        // stay in the database.
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);

                            if (isCancelled()) {
                                break;
                            }


                            // Storing each json item in variable
                            String name = c.getString(TAG_NAME);
                            // getString throws JSONException when a key is missing; the outer
                            // catch then ends the whole loop, and rows stored before it stay
                            // stored.
                            String bull = c.getString(BULL);
                            String cost = c.getString(COST);
                            String date = c.getString("date");
                            // "idd" is optional; when it is absent the row is stored with "none".
                            String idd = "none";
                            try
                            {
                                idd = c.getString("idd");
                            }
                            catch(Exception e)
                            {
                            }

                            Repeat p = new Repeat(name,date,cost,bull,"sent",idd);
                            db.addRepeats(p);



                            // Passes the zero-based index, so with 10 elements the bar shows 0,
                            // 10, … 90 before the dialog is dismissed.
                            publishProgress(i);



                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }



                return null;
            }

            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(Integer... progress) {
            // Index 4 of 10 elements gives (4 / 10) * 100 = 40; any exception while updating the
            // bar is ignored.
            try {
                // setting progress percentage
                pDialog.setProgress((int)(((double)progress[0]/(double) products.length()) * 100));
            }catch (Exception e){
            }
        }

        /**
         * Dismiss the progress dialog when the task is cancelled
         */
        protected void onCancelled(String file_url) {
            // After cancel(true), AsyncTask calls this instead of onPostExecute; the list is still
            // reloaded, so rows stored before the cancel appear.
            try{
                pDialog.dismiss();
                emptyListener.onLoading(false);
            }catch (Exception e){}
            redefine();
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            emptyListener.onLoading(false);
            // Reloads the list from the database, which now holds the downloaded rows, and redraws
            // it.
            redefine();
        }

    }
}
