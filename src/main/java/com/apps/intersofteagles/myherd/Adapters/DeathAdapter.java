/*
 * Shows death records in a RecyclerView with click, long-click and multi-select support. Events
 * and the empty state go to the context, which must implement Interactor. Rows come either
 * directly from the local database through refreshDB or through LoadAllProducts. That task
 * downloads the farmer's death records over HTTP on a background thread and saves each one to the
 * database with status "sent". When it finishes, the list is reread from the database on the main
 * thread. A progress dialog tracks the download and offers a Cancel button.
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
import com.apps.intersofteagles.myherd.Activity.v2.mortality.WeightActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeathAdapter extends RecyclerView.Adapter<DeathAdapter.Holder> {
    List<Death> populator = new ArrayList<>();
    Context context;
    DbHandler db;
    LayoutInflater inflater;
    Interactor interactor;
    ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();
    JSONArray products;
    List<Death> selection = new ArrayList<>();

    /**
     * The context must implement Interactor, or the cast throws ClassCastException.
     */
    public DeathAdapter(Context context) {
        this.context = context;
        db = new DbHandler(context);
        inflater = LayoutInflater.from(context);
        interactor = (Interactor) context;
    }
    /**
     * Appends in memory only and redraws the whole list.
     */
    public void add(Death death){
        populator.add(death);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Death death = populator.get(position);

        holder.cause.setText(death.getCause());
        holder.name.setText(death.getName());
        holder.date.setText(DbHandler.displayDate(death.getDate()));
        // A status of exactly "sent" shows the sent icon and anything else shows the double tick.
        // A null status throws here.
        if (death.getStatus().equals("sent")) {
            holder.icon.setImageResource(R.drawable.sent);

        } else {
            holder.icon.setImageResource(R.drawable.double_tick);

        }
        // Uses List.contains, so selection is matched by Death equality.
        holder.selected.setVisibility(selection.contains(death) ? View.VISIBLE:View.GONE);
        // New listeners are attached on every bind so that each one captures the record now shown
        // in this recycled row.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(death);
            }
        });
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                interactor.onItemLongClicked(death);
                // Returning true consumes the long press, so the ordinary click does not also
                // fire.
                return true;
            }
        });
        if (death.getStatus().equals("sent")) {
            ((ImageView)holder.itemView.findViewById(R.id.status)).setImageResource(R.drawable.sent);

        } else {
            ((ImageView)holder.itemView.findViewById(R.id.status)).setImageResource(R.drawable.double_tick);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.death_row, parent, false));
    }

    @Override
    public int getItemCount() {
        // Reports emptiness with state 0 each time the RecyclerView queries the count.
        interactor.emptyChecker(populator.isEmpty(), 0);
        return populator.size();
    }
    public void remove(int pos){

    }
    /**
     * The row to redraw is found with indexOf on the displayed list rather than taken from pos.
     */
    public void toggleSelection(Death death, int pos) {
        if (selection.contains(death))
            selection.remove(death);
        else
            selection.add(death);
        notifyItemChanged(populator.indexOf(death));
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    /**
     * Clearing first keeps the selection free of duplicates when it already held some records.
     */
    public void selectAll() {
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes the selected records from the displayed list only. The selection list and the
     * database keep them.
     */
    public void deleteSelection() {
        for (Death death : selection)
            populator.remove(death);
        notifyDataSetChanged();
    }

    /**
     * Compares sizes only, so it is also true when both lists are empty.
     */
    public boolean allSelected() {
        return selection.size() == populator.size();
    }


    public void retrieve(String start, String end) {

    }

    /**
     * refresh and load both start a fresh download task each time they are called.
     */
    public void refresh() {
        new LoadAllProducts().execute();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView date, name, cause;
        ImageView icon;
        View selected;
        RelativeLayout layout;

        public Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            date = (TextView) itemView.findViewById(R.id.date);
            cause = (TextView) itemView.findViewById(R.id.cause);
            icon = (ImageView) itemView.findViewById(R.id.status);
            selected = itemView.findViewById(R.id.selected);
            layout = (RelativeLayout) itemView.findViewById(R.id.cow_press);
        }

    }
    public List<Death> getSelection() {
        return selection;
    }

    /**
     * Replaces the displayed list with every death stored in the database and redraws it.
     */
    public void refreshDB() {
        populator.clear();
        populator.addAll(db.getDeaths());
        notifyDataSetChanged();
    }

    public interface Interactor {
        void emptyChecker(boolean empty, int state);
        void onItemLongClicked(Death death);
        void onItemClicked(Death death);
    }
    public void load() {
        new LoadAllProducts().execute();
    }
    /**
     * Runs its UI callbacks on the main thread and its network and database work in
     * doInBackground. It shares the adapter's pDialog and products fields between the two.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is always created, even when it is not shown, so the later dismiss calls
            // have an object to act on.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            final AsyncTask<String, Integer, String> task = this;
            // Cancel calls cancel(true), which can interrupt the background thread. Records
            // already saved stay in the database.
            pDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            // When WeightActivity.incognito is set, the download runs without a visible dialog.
            if (!WeightActivity
                    .incognito)
                pDialog.show();
        }

        /**
         * getting All products from url
         */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The request is scoped to the current farmer by sending MainActivity.USER_ID under
            // the key held in C.farmerID.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest("http://www." + MainActivity.URL + ".appspot.com/android_cow_health", "GET", params);

            // The background thread uses its own DbHandler instance for its writes.
            DbHandler dbHandler = new DbHandler(context);

            // Check your log cat for JSON reponse
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }

                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt("success");
                    // Only a success value of 1 is processed. Any other value leaves the database
                    // untouched and the task still completes normally.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray("deaths");


                        // The list shows them once onPostExecute reads them back from the
                        // database, on the main thread.
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);

                            // Cancellation is checked once per record, so a cancel stops the loop
                            // between records.
                            if (isCancelled())
                                break;

                            // Storing each json item in variable
                            String date = c.getString("date");
                            String cause = c.getString("cause");
                            String name = c.getString("cow");
                            String row_id = c.getString("row_id");
                            // The "code" entry is optional. When it is absent, the record is
                            // stored with a null id.
                            String id = null;
                            try {
                            id = c.getString("code");}
                            catch (Exception e)
                            {}

                            Death death = new Death(date, name, cause, id,
                                    "sent", row_id);

                                // The record is saved already marked "sent", and its row is then
                                // updated to "sent" by row_id in death_records.
                                dbHandler.addDeath(death);
                                dbHandler.updateStatus("death_records", "idd", row_id, "sent");

                            publishProgress(i);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // The cast to double comes before the division, so integer truncation is avoided.
                // With 10 records, index 4 gives 40. The last index, 9, gives 90.
                double now = (double) values[0]/products.length()*100;
                pDialog.setProgress((int) now);
                pDialog.setMessage("Downloading records..");
            } catch (Exception e) {

            }
        }

        @Override
        protected void onCancelled(String s) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {

            }
            notifyDataSetChanged();
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();

            refreshDB();

            notifyDataSetChanged();
        }
    }

}
