/*
 * Lists calf feeding records in a RecyclerView, filled from the local database after each download
 * from the server has been stored there. load, refresh and retrieve start LoadAllProducts. It
 * fetches the farmer's feedings on a worker thread, optionally only those between two dates, and
 * writes each one through DbHandler with status "sent". When it finishes, refreshDb rebuilds
 * populator from the database. The hosting context must implement Interactor, which receives row
 * clicks, long clicks and an empty-list signal. selection holds the rows the user has marked, and
 * each bound row shows whether it is in it.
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

import com.apps.intersofteagles.myherd.Activity.CfeedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.CFeeding;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFeedingAdapter extends RecyclerView.Adapter<CFeedingAdapter.Holder> {
    LayoutInflater inflater;
    /**
     * Rows on screen; refreshDb replaces its contents and deleteSelection trims it.
     */
    List<CFeeding> populator = new ArrayList<>();
    Context context;
    DbHandler db;
    /**
     * Marked rows, filled from populator by toggleSelection and selectAll; it drives each row's
     * select view and is read by getSelection, allSelected and deleteSelection.
     */
    List<CFeeding> selection = new ArrayList<>();
    /**
     * Date bounds sent to the server only while retrieve is true; retrieve() sets all three, and
     * onPostExecute clears the flag when the task finishes.
     */
    private String date1, date2;
    private boolean retrieve = false;
    Interactor interactor;
    /**
     * When set, refreshDb shows only this cow's feedings; when null, it shows all of them.
     */
    Cow cow;
    JSONParser jParser = new JSONParser();
    /**
     * The last downloaded array, kept so onProgressUpdate can turn a row index into a percentage.
     */
    JSONArray products;
    /**
     * Built anew in each task's onPreExecute and dismissed in onPostExecute or onCancelled.
     */
    ProgressDialog pDialog;

    public interface Interactor {
        void emptyChecker(boolean isEmpty, int count);

        void onItemClicked(CFeeding p);

        void onItemLongClicked(CFeeding p);
    }

    public CFeedingAdapter(Context context) {
        this.context = context;
        db = new DbHandler(context);
        inflater = LayoutInflater.from(context);
        // The cast throws ClassCastException if the context does not implement Interactor.
        interactor = (Interactor) context;
    }

    public Cow getCow() {
        return this.cow;
    }

    public void setCow(Cow cow) {
        this.cow = cow;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final CFeeding p = populator.get(position);
        // The stored name is used first; only when it is null is the cow looked up by calf id, and
        // the name stays null if no cow matches.
        String cow = p.getName();
        if (cow == null) {
            Cow c = db.getCowById(p.getCalf_id());
            if (c != null) cow = c.getName();
        }
        holder.date.setText(new MDate(p.getDate()).smartDate());
        holder.name.setText(cow);
        // The stock row gives both the item name and the unit added to the quantity, e.g. quantity
        // 5 with unit kg shows "Quantity: 5 kg".
        Stock stock = db.getSingleStockById(p.getItem_id());
        String unit = "";
        // When no stock row matches the item id, the unit and the item text stay blank.
        if (stock!=null){
            unit = stock.getUnit();
            holder.item.setText(stock.getName());
        } else {
            holder.item.setText("");
        }
        holder.quantity.setText("Quantity: "+p.getQuantity()+ " "+unit);
        // A row shows its select view only while its record is in selection.
        holder.select.setVisibility(selection.contains(p) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(p);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                interactor.onItemLongClicked(p);
                return true;
            }
        });
        // Status "sent" shows the sent icon and any other status shows the double tick; getStatus
        // must not return null here.
        if (p.getStatus().equals("sent")) {
            ImageView uploadStatus = (ImageView) holder.itemView.findViewById(R.id.upload_status);
            uploadStatus.setImageResource(R.drawable.sent);
        } else {
            ImageView uploadStatus = (ImageView) holder.itemView.findViewById(R.id.upload_status);
            uploadStatus.setImageResource(R.drawable.double_tick);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_cfeeding, parent, false));
    }

    @Override
    public int getItemCount() {
        // Tells the host whether the list is empty each time RecyclerView asks for the count,
        // which can happen often; the count argument passed is always 0.
        interactor.emptyChecker(populator.isEmpty(), 0);
        return populator.size();
    }

    public List<CFeeding> getSelection() {
        return selection;
    }

    public List<CFeeding> getPopulator() {
        return populator;
    }

    public void refresh() {
        // Downloads again from the server; refreshDb, by contrast, only re-reads the local
        // database.
        load();
    }

    public void refreshDb() {
        populator.clear();
        // Filters by the set cow's id, or loads every feeding when no cow is set.
        populator.addAll(cow != null ? db.getCFeedings(cow.getId()) : db.getCFeedings());
        notifyDataSetChanged();
    }


    /**
     * Stores the range before starting the download, because doInBackground reads these fields to
     * add the date1 and date2 parameters.
     */
    public void retrieve(String date1, String date2) {
        this.date1 = date1;
        this.date2 = date2;
        this.retrieve = true;
        load();
    }

    class Holder extends RecyclerView.ViewHolder {
        View select;
        TextView name, date, quantity, item;

        public Holder(View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.selected);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            quantity = itemView.findViewById(R.id.quantity);
            item = itemView.findViewById(R.id.item);
        }
    }

    /**
     * Adds p if it is unmarked or removes it if marked, then redraws only its row, found by its
     * index in populator.
     */
    public void toggleSelection(CFeeding p, int position) {
        if (selection.contains(p)) selection.remove(p);
        else selection.add(p);
        notifyItemChanged(populator.indexOf(p));
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        selection.clear();
        // Copies every displayed row into the cleared selection, so allSelected then returns true.
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes the marked rows from the displayed list only; this method changes neither the
     * database nor the selection list.
     */
    public void deleteSelection() {
        for (CFeeding p : selection) {
            populator.remove(p);
        }
        notifyDataSetChanged();
    }

    public boolean allSelected() {
        // Compares sizes only; with both lists empty it returns true.
        return (selection.size() == populator.size());
    }

    public void load() {
        new LoadAllProducts().execute();
    }

    /**
     * Downloads feeding records on a worker thread, stores them in the database, and reports
     * progress in a dialog on the main thread.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            final AsyncTask<String, Integer, String> task = this;
            // The dialog's only button cancels the task with interruption, since
            // setCancelable(false) stops the back key from dismissing it.
            pDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            // The dialog is built even in incognito mode so that the later dismiss calls always
            // have a dialog to act on.
            if (!CfeedingActivity.incognito) pDialog.show();
        }

        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // Only a call through retrieve() limits the request to a date range.
            if (retrieve) {
                params.add(new BasicNameValuePair("date1", date1));
                params.add(new BasicNameValuePair("date2", date2));
            }
            // A blocking GET on the worker thread; a null result skips all parsing, and the
            // database stays unchanged.
            JSONObject json = jParser.makeHttpRequest("https://" + MainActivity.URL + ".appspot.com/android_calf_feeding", "GET", params);
            DbHandler db = new DbHandler(context);
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }
                try {
                    int success = json.getInt("success");
                    // Rows are stored only when success is 1; any other value leaves the database
                    // as it was.
                    if (success == 1) {
                        products = json.getJSONArray("feeding_data");
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Checked after each element is read, so a cancel stops before that
                            // row is written; rows written earlier stay.
                            if (isCancelled()) {
                                break;
                            }
                            // These keys are required: a missing one throws JSONException, which
                            // ends the loop through the outer catch and keeps the rows already
                            // stored.
                            String cowcode = c.getString("cowcode");
                            String cowname = c.getString("cowname");
                            String quantity = c.getString("quantity");
                            String date = c.getString("date");
                            String cow_id = c.getString("cow_id");
                            String rid = null;
                            // row_id and item_id are optional and stay null when absent.
                            try {
                                rid = c.getString("row_id");
                            } catch (Exception e) {
                            }
                            String item_id = null;
                            try {
                                item_id = c.getString("item_id");
                            } catch (Exception e) {
                            }
                            // Each downloaded row is stored as "sent", so it shows the sent icon
                            // once listed.
                            CFeeding feeding = new CFeeding(cowname, cow_id, date, quantity, "sent", rid, item_id);
                            db.addCFeeding(feeding);
                            publishProgress(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }


        protected void onProgressUpdate(Integer... progress) {
            try {
                double value, maxi;
                // Turns the row index into a percent of the array, e.g. index 4 of 10 rows gives
                // 40; any error here is ignored.
                value = progress[0];
                maxi = products.length();
                value = (value / maxi) * 100;
                pDialog.setProgress((int) value);
                pDialog.setMessage("Downloading breeding records..");
            } catch (Exception e) {

            }
        }

        /**
         * Runs instead of onPostExecute after a cancel; it only dismisses and redraws, so rows
         * stored before the cancel appear after the next refreshDb.
         */
        protected void onCancelled(String file_url) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {

            }
            notifyDataSetChanged();
        }


        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Returns to plain loading so the next load sends no dates, then rebuilds the list
            // from the database, which now holds the downloaded rows.
            if (retrieve) retrieve = false;
            refreshDb();
            notifyDataSetChanged();
        }

    }

}
