/*
 * Shows weight targets (age in months and a weight in kilograms) in a RecyclerView and keeps a
 * separate selection list for multi-select. Clicks, long clicks and emptiness are reported to the
 * hosting Context, which must implement Interactor. The shown list, populator, is filled either
 * one item at a time through add or from the local database through refreshDB. refresh and load
 * start LoadAllProducts, which downloads targets for MainActivity.USER_ID off the main thread and
 * writes each one to the database as "sent". When it finishes it calls refreshDB, so the list is
 * rebuilt from the database rather than from the JSON.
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

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.mortality.WeightActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.WTarget;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WTargetAdapter extends RecyclerView.Adapter<WTargetAdapter.Holder> {

    Context context;
    /**
     * Rows currently shown, in display order; the positions RecyclerView passes to
     * onBindViewHolder index into this list.
     */
    List<WTarget> populator=new ArrayList<>();
    DbHandler db;
    LayoutInflater inflater;
    Interactor interactor;
    /**
     * Items the user has marked. Membership is tested with List.contains and remove, so matching
     * goes by WTarget.equals.
     */
    List<WTarget> selection = new ArrayList<>();

    //Step 1: create interface reference
    public interface Interactor {
        void emptyChecker(boolean empty, int count);
        void onItemClicked(WTarget WTarget);
        void onItemLongClicked(WTarget WTarget);
    }

    /**
     * The cast of context to Interactor throws ClassCastException unless the context implements
     * Interactor, so only such a context can host this adapter.
     */
    public WTargetAdapter(Context context) {
        this.context = context;
        db = new DbHandler(context);
        inflater = LayoutInflater.from(context);

        //Step 2: Initialize the interface reference
        interactor = (Interactor) context;
    }
    /**
     * Appends to the shown list and redraws every row; nothing is written to the database here.
     */
    public void add(WTarget WTarget){
        populator.add(WTarget);
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final WTarget item = populator.get(position);
        holder.months.setText(item.getMonths()+" months");
        holder.wight.setText(item.getWeight()+" Kgs");
        // The marker view follows membership in selection, so a selection change only needs its
        // row rebound.
        holder.select.setVisibility(selection.contains(item) ? View.VISIBLE : View.GONE);

        //Step 1: Attach onClickListener to the rootView
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Step 2: notify the interface
                interactor.onItemClicked(item);
            }
        });

        //attach long click listener
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                interactor.onItemLongClicked(item);
                return true;
            }
        });
        // getStatus must not return null here, or equals throws; "sent" shows the sent drawable
        // and any other value shows double_tick.
        String status=item.getStatus();
        if(status.equals("sent"))
            ((ImageView)holder.itemView.findViewById(R.id.upload_status)).setImageResource(R.drawable.sent);
        else
            ((ImageView)holder.itemView.findViewById(R.id.upload_status)).setImageResource(R.drawable.double_tick);


    }

    //Set the Appropriate Layout
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_weight_target, parent, false));

    }

    @Override
    public int getItemCount() {
        // RecyclerView calls getItemCount on layout passes, so the host's emptyChecker runs each
        // time, with count always 0.
        interactor.emptyChecker(populator.isEmpty(),0);
        return populator.size();
    }

    /**
     * Adds the item if absent or removes it if present, then rebinds just its row, located by
     * indexOf in the shown list.
     */
    public void toggleSelection(WTarget WTarget, int position) {
        if (selection.contains(WTarget)) {
            selection.remove(WTarget);
        }else {
            selection.add(WTarget);
        }
        notifyItemChanged(populator.indexOf(WTarget));
    }

    //Clear the selection
    public void clearSelection(){
        selection.clear();
        notifyDataSetChanged();
    }

    class Holder extends RecyclerView.ViewHolder{
        TextView months, wight;
        View select;
        public Holder(View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.selected);
            months = itemView.findViewById(R.id.months);
            wight =  itemView.findViewById(R.id.weight);
        }
    }
    /**
     * Replaces the selection with every shown row, after which allSelected returns true.
     */
    public void selectAll() {
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes each selected item from the shown list only; the selection list keeps its entries
     * until clearSelection runs.
     */
    public void deleteSelection() {
    for(WTarget target:selection)
            populator.remove(target);
        notifyDataSetChanged();
    }
    /**
     * Compares sizes only, so an empty list with an empty selection gives 0 == 0, which is true.
     */
    public boolean allSelected(){
        return selection.size() == populator.size();
    }

    /**
     * Each call builds a new task, since an AsyncTask instance can be executed once.
     */
    public void refresh() {
        new LoadAllProducts().execute();
    }
    // Async Task to load Products from the web:
    JSONArray products;
    /**
     * pDialog and products above are shared with LoadAllProducts: products is set in
     * doInBackground and read in onProgressUpdate; pDialog is created in onPreExecute and
     * dismissed on finish or cancel.
     */
    ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();

    //get the WTarget selected
    public List<WTarget> getSelection(){
        // Returns the adapter's own list, so a caller changing it changes the selection.
        return selection;
    }

  /**
   * Rebuilds the shown list from db.getWTargets, so it mirrors whatever the download task stored.
   */
  public void refreshDB() {
      populator.clear();
      populator.addAll(db.getWTargets());
      notifyDataSetChanged();

}
    public void load(){ new LoadAllProducts().execute(); }

    public void retrieve(String firstName, String lastName) {
    }

    public void remove(int i) {
    }

    /**
     * Runs in the usual AsyncTask order: onPreExecute builds the dialog on the main thread,
     * doInBackground fetches and stores, onProgressUpdate moves the bar, and onPostExecute or
     * onCancelled closes the dialog.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(pDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            // Kept so the dialog's button can cancel this task; cancel(true) makes isCancelled
            // return true for the download loop and makes onCancelled run in place of
            // onPostExecute.
            LoadAllProducts task = this;

            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //stop async task
                    task.cancel(true);
                }
            });
            // While WeightActivity.incognito is set, the dialog is built but never shown, so the
            // download runs without visible progress.
            if(!WeightActivity.incognito)
                pDialog.show();
        }

        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The request carries only the farmer id, sent under the key C.farmerID.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            JSONObject json = jParser.makeHttpRequest("https://" + MainActivity.URL + ".appspot.com/android_weight_recording", "GET", params);
            // Writes go through a DbHandler created here on the background thread, not through the
            // adapter's db field.
            DbHandler db = new DbHandler(context);
            if (json != null) {
                try {
                    Log.i("All Products: " , json.toString());
                }catch(Exception ee){
                    Log.e("TARGETS", ee.getMessage(), ee);
                }
            try {
                // A success value other than 1 stores nothing; a missing "success" key throws
                // JSONException, which is only logged.
                int success = json.getInt("success");

                if (success == 1) {
                    // products found

                    products = json.getJSONArray("targets_data");
                    //clear the list
                    // The list shows these once onPostExecute reads them back from the database, on the main thread.

                    // looping through All Products
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject c = products.getJSONObject(i);

                        // Checked after reading each element, so a cancel stops before that
                        // element is stored.
                        if(isCancelled())
                            break;
                        // Storing each json item in variable
                        String months = c.getString("months");
                        String target = c.getString("target");
                        // row_id is optional: a missing key leaves it null and the target is still
                        // stored.
                        String row_id = null;
                        try{
                            row_id = c.getString("row_id");
                        }catch(Exception ee){
                            Log.e("TARGETS", ee.getMessage(), ee);
                        }
                        WTarget temp = new WTarget(null,months,target,"sent",row_id);
                        //write these to the database;
                        db.addWTarget(temp);
                        // Marks the stored row as sent, matched by its months value in the
                        // weight_targets table.
                        db.updateStatus("weight_targets","months",temp.getMonths(),"sent");
                        // Publishes the zero-based index; with 4 targets the indices 0 to 3 become
                        // 0, 25, 50 and 75 percent, so the bar does not reach 100 before the
                        // dialog closes.
                        publishProgress(i);
                    }

                }
            } catch (JSONException e) {
                Log.e("TARGETS", e.getMessage(), e);
            }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            try {
                // The double cast keeps the division fractional: index 1 of 4 gives 1.0 / 4 * 100
                // = 25.
                double percent = (double) progress[0] / products.length() * 100;
                pDialog.setProgress((int) percent);
                pDialog.setMessage("Downloading records..");
            } catch (Exception e) {
            }
        }
        /**
         * Runs instead of onPostExecute after a cancel; it redraws without reloading, so targets
         * stored before the cancel appear only after a later refreshDB.
         */
        protected void onCancelled(String file_url) {
            // dismiss the dialog after getting all products
            try {
                pDialog.dismiss();
            }catch(Exception ee){

            }
            notifyDataSetChanged();
        }
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // The list is reloaded from the database the background loop wrote to, so the
            // downloaded targets show up here.
            refreshDB();
            notifyDataSetChanged();
        }

    }


}
