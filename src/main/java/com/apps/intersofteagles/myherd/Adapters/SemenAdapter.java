/*
 * Shows the semen catalog in a RecyclerView list backed by the local database. refresh starts
 * LoadAllProducts, which downloads the catalog on a worker thread, stores each entry through
 * DbHandler and sets its status to sent. Back on the main thread it reloads the whole list from
 * the database and redraws it. The hosting Context must implement EmptyListener and ClickListener:
 * it is told whether the list is empty, and it receives taps and long presses that it can feed
 * into the selection methods. animateTo and its three helpers reshape the shown list in place
 * toward a given list, with per-item notifications so RecyclerView can animate each change.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Semen;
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

public class SemenAdapter extends RecyclerView.Adapter<SemenAdapter.MyViewHolder> {

    Context context;
    LayoutInflater inflater;
    EmptyListener emptyListener;

    private ProgressDialog pDialog;

    String[] name = {"Green cow", "Yellow cow", "Cow That", "Cowcow", "Many cow", "Lazy cow", "Huge cow", "Smart cow",
            "Samantha cow", "Ashley cow", "cow cow cow"};

    String[] details = {"A very green cow", "found in kamba land", "which one?", "a very funny cow", "oh the numbers",
            "sleeps all day", "size is everything", "can code C#", "it has a nice smile", "good lookin cow",
            "and a very cow christmass"};

    JSONParser jParser = new JSONParser();

    private boolean hintShown = false;

    /**
     * The last downloaded array, set on the worker thread and read by onProgressUpdate for the
     * percentage.
     */
    JSONArray products = null;
    /**
     * Rows currently shown; refreshFromDatabase refills it from db.getSemen(), and animateTo
     * reshapes it in place.
     */
    List<Semen> populator = new ArrayList<>();
    private static String url_all_products = "https://" + MainActivity.URL + ".appspot.com/android_breeding";
    private static String TAG_TABLE = "semen_data";
    private static final String TAG_SUCCESS = "success";
    private static final String BULL = "bull_name";
    private static final String COST = "cost";
    DbHandler db;
    ClickListener clickListener;
    /**
     * Items the user has marked, matched by Semen's equals; a row shows its selected overlay when
     * its item is in this list.
     */
    List<Semen> selection = new ArrayList<>();
    private static final String STRAWS = "straws";
    private static final String BREED = "breed";
    private static final String BULL_CODE = "bull_code";


    private boolean retrieve = false;

    public SemenAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Both casts use the same Context, so one that lacks EmptyListener or ClickListener fails
        // here with a ClassCastException.
        this.emptyListener = (EmptyListener)context;
        clickListener = (ClickListener)context;
        db = new DbHandler(context);
        populator.clear();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.semen_catalog_row,viewGroup,false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, final int position) {
        final Semen semen = populator.get(position);
        myViewHolder.name.setText(semen.getBull_name());
        // The bull code is upper-cased, breed and straws get text prefixes, and the cost goes
        // through number, so "3000" shows as "Ksh 3,000".
        myViewHolder.code.setText(semen.getBull_code().toUpperCase());
        myViewHolder.breed.setText("Breed: "+semen.getBreed());
        myViewHolder.cost.setText("Ksh "+number(semen.getCost()));
        myViewHolder.straws.setText("Straws: "+semen.getStraws());

        // Lets code that only has the row view recover its holder and its Semen.
        myViewHolder.root.setTag(R.id.holder,myViewHolder);
        myViewHolder.root.setTag(R.id.object,semen);
        myViewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. NO_POSITION means the row is gone or the
                // layout has not caught up with a change, so the tap is dropped instead of passing
                // -1 to the host.
                int current = myViewHolder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                clickListener.onSemenClicked(semen,current);
            }
        });

        myViewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int current = myViewHolder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    // A dropped long press is still consumed, so it does not fall through to the
                    // click listener.
                    return true;
                }
                clickListener.onSemenLongClicked(semen, current);
                return true;
            }
        });

        // Entries stored from the server get status "sent" and the sent icon; any other status
        // shows double_tick.
        if(semen.getStatus().equals("sent"))
        {
            myViewHolder.icon.setImageResource(R.drawable.sent);
        }
        else
        {
            myViewHolder.icon.setImageResource(R.drawable.double_tick);
        }

        myViewHolder.selected.setVisibility(selection.contains(semen)?View.VISIBLE:View.GONE);
    }

    public List<Semen> getSelection()
    {
        return selection;
    }

    @Override
    public int getItemCount() {

        // Runs on every count query, so the host hears isEmpty or isPopulated repeatedly, not only
        // on changes.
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
        refreshFromDatabase();
        notifyDataSetChanged();
    }

    public void refresh()
    {
        // The selection is cleared at once; redefine refills the list when the task ends or is
        // cancelled.
        new LoadAllProducts().execute();
        selection.clear();
    }

    public void refreshFromDatabase()
    {
        populator.clear();
        // Copies every row that getSemen returns, in its order.
        for(Semen b:db.getSemen())
        {
            populator.add(b);
        }
        notifyDataSetChanged();
    }

    private String date1;
    private String date2;

    /**
     * Stores the two dates and reloads the full list through refreshFromDatabase; the retrieve
     * flag is set and then cleared before returning, so it is false afterwards.
     */
    public void retrieve(String date1,String date2)
    {
        this.date1 = date1;
        this.date2 = date2;
        retrieve = true;
        refreshFromDatabase();

        if(retrieve)
        {
            retrieve =false;
        }

    }

    /**
     * Notifies only the removed position so RecyclerView can animate it; a position out of range
     * makes List.remove throw IndexOutOfBoundsException.
     */
    public Semen removeItem(int position) {
        final Semen model = populator.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    /**
     * The position may be at most the current size, or List.add throws.
     */
    public void addItem(int position, Semen model) {
        populator.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Remove, then insert: moving 0 to 2 in [A, B, C] gives [B, C, A], the same change
     * notifyItemMoved reports.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final Semen model = populator.remove(fromPosition);
        populator.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Has no loading callback, so the host is not told when a download starts or ends.
     */
    public interface EmptyListener
    {
        public void isEmpty();
        public void isPopulated();
    }

    private void applyRemovals(List<Semen> myModels) {
        // Walks from the end so that each removal does not shift the indexes still to be visited.
        for (int i = populator.size() - 1; i >= 0; i--) {
            final Semen model = populator.get(i);
            if (!myModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    public void applyAdditions(List<Semen> myModels) {
        // Inserts each model that is missing, by equals, at the index it has in the target list.
        for (int i = 0, count = myModels.size(); i < count; i++) {
            final Semen model = myModels.get(i);
            if (!populator.contains(model)) {
                addItem(i, model);
            }
        }
    }

    public void applyMovements(List<Semen> myModels) {
        // Walks target positions from the end, moving each model found at another index to its
        // target index.
        for (int toPosition = myModels.size() - 1; toPosition >= 0; toPosition--) {
            final Semen model = myModels.get(toPosition);
            final int fromPosition = populator.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Order matters. From [A, B, C] to [C, A, D]: removal drops B, giving [A, C]; addition puts D
     * at 2, giving [A, C, D]; movement moves A from 0 to 1, giving [C, A, D].
     */
    public void animateTo(List<Semen> myModels) {
        applyRemovals(myModels);
        applyAdditions(myModels);
        applyMovements(myModels);
    }

    public List<Semen> getList()
    {
        return populator;
    }

    /**
     * Groups thousands and drops decimals: "3000" gives "3,000" and "2999.7" rounds to "3,000".
     * Input that does not parse, or null, makes Double.valueOf throw, and the input comes back
     * unchanged.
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
     * Holds the views of one semen_catalog_row; onBindViewHolder sets the icon by status.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView name,code,breed,cost,straws;
        ImageView icon;
        View root,selected;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.name);
            code = (TextView)itemView.findViewById(R.id.code);
            breed = (TextView)itemView.findViewById(R.id.breed);
            cost = (TextView)itemView.findViewById(R.id.cost);
            straws = (TextView)itemView.findViewById(R.id.straws);
            root = itemView.findViewById(R.id.root);

            selected = (View)itemView.findViewById(R.id.selected);

            icon = (ImageView)itemView.findViewById(R.id.icon);

        }


    }


    /**
     * Adds the item if absent or removes it if present, then rebinds just that row so its overlay
     * updates.
     */
    public void toggleSelection(Semen semen, int position)
    {
        if(selection.contains(semen))
        {
            selection.remove(semen);
        }
        else
        {
            selection.add(semen);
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
        // Clearing first keeps the selection free of duplicates.
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes the selected items from the shown list only; the database is not touched, and the
     * selection keeps its entries until it is cleared.
     */
    public void deleteSelection()
    {
        for(Semen s:selection)
        {
            populator.remove(s);
        }
        notifyDataSetChanged();
    }

    public boolean allSelected()
    {
        // Compares counts only: 5 rows with 5 selected gives true, as does an empty list with an
        // empty selection.
        return selection.size() == populator.size();
    }

    public interface ClickListener
    {
        public void onSemenClicked(Semen semen, int position);
        public void onSemenLongClicked(Semen semen, int position);
    }

    /**
     * The dialog and the progress, cancel and finish callbacks run on the main thread, and the
     * download and database writes run in doInBackground on a worker thread.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Loading Semen Catalog. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Inside the anonymous listener, this would mean the listener, so the task is kept in
            // a final local; cancel(true) also interrupts the worker.
            final AsyncTask task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            task.cancel(true);
                        }
                    });

            // In incognito mode the dialog exists but is not shown, so the later dismiss calls
            // still have a dialog to act on.
            if(!BreedingActivity.incognito) {
                pDialog.show();
            }
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The only request parameter is the user id, under the key C.farmerID.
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

                    // On any other success value, or on a null response, nothing is stored, and
                    // onPostExecute still reloads the list from the database.
                    if (success == 1) {

                        // products found
                        // Getting Array of products
                        products = json.getJSONArray(TAG_TABLE);

                        // looping through All products
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);

                            // Cancellation is checked before each element, so entries stored
                            // before a cancel stay in the database.
                            if (isCancelled()) {
                                break;
                            }

                            // Logs every element at error level before it is parsed.
                            Log.e("One Products: ", c.toString()+"\n\n");

                            // Storing each json item in variable
                            String bull = c.getString("bullname");
                            // getString throws JSONException when a key is missing; the outer
                            // catch then ends the loop, and earlier entries stay stored.
                            String code = c.getString("bullcode");
                            String straws = c.getString(STRAWS);
                            String cost = c.getString(COST);
                            String breed = c.getString(BREED);
                            // "row_id" is optional; when it is absent the entry is stored with
                            // "none".
                            String idd = "none";
                            try
                            {
                                idd = c.getString("row_id");
                            }
                            catch(Exception e)
                            {
                            }


                            Semen p = new Semen(bull,code,breed,straws,cost,"sent",idd);
                            db.addSemen(p);
                            // After storing the entry with status "sent", this also calls
                            // updateStatus with semen_records, the idd column, this entry's idd
                            // and "sent".
                            db.updateStatus("semen_records","idd",idd,"sent");


                            // Passes the zero-based index, so with 4 elements the bar shows 0, 25,
                            // 50 and 75.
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
            // Index 2 of 4 elements gives (2 / 4) * 100 = 50; any exception while updating the bar
            // is ignored.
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
            // reloaded, so entries stored before the cancel appear.
            try{
                pDialog.dismiss();
            }catch (Exception e){}
            redefine();
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Reloads the list from the database, which now holds the downloaded entries, and
            // redraws it.
            redefine();
        }

    }

}
