/*
 * Shows other-income records in a RecyclerView, keeps a multi-selection of them, and can refill
 * the list from a server download. The hosting context must implement Interactor: rows pass clicks
 * and long clicks to it, and getItemCount reports emptiness through it. load or refresh starts
 * LoadAllProducts, which fetches the current user's records over HTTP, stores each one in the
 * local database as sent, and then reloads the whole list from the database through refreshDB. The
 * selection methods work on a separate selection list, which binding reads to show or hide each
 * row's marker.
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

import com.apps.intersofteagles.myherd.Activity.ExtrasActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeAdapter extends RecyclerView.Adapter<IncomeAdapter.Holder> {
    Context context;
    LayoutInflater inflater;
    JSONParser jParser;
    /**
     * Last downloaded JSON array. doInBackground writes it and onProgressUpdate reads it to scale
     * the progress bar.
     */
    JSONArray products;
    /**
     * Marked entries, matched by equals against populator entries. onBindViewHolder reads it to
     * show the selected marker.
     */
    List<OtherIncome> selection = new ArrayList<>();
    /**
     * Displayed rows in adapter position order. refreshDB and a cancelled download replace its
     * whole contents.
     */
    List<OtherIncome> populator = new ArrayList<>();
    DbHandler db;
    Interactor interactor;
    /**
     * Every LoadAllProducts task shares this field; each onPreExecute replaces it with a new
     * dialog.
     */
    ProgressDialog pDialog;

    public IncomeAdapter(Context context) {
        jParser=new JSONParser();
        this.context=context;
        db=new DbHandler(context);
        inflater=LayoutInflater.from(context);
        // The cast throws ClassCastException when the context does not implement Interactor.
        interactor=(Interactor)context;
    }
    /**
     * Appends the record and then redraws every row, not just the new one.
     */
    public void add(OtherIncome extra){
        populator.add(extra);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final OtherIncome pop=populator.get(position);
        holder.name.setText(pop.getItem());
        holder.date.setText(new MDate(pop.getDate()).getShort());
        holder.cost.setText(context.getResources().getString(R.string.currency)+pop.getCost());
        holder.desc.setText(new MDate(pop.getDate()).smartDate());
        // The marker is recomputed on every bind so that a recycled view does not keep another
        // row's selection state.
        holder.select.setVisibility(selection.contains(pop)?View.VISIBLE:View.GONE);
        // The listeners capture the record bound at this moment and are set again on each bind, so
        // a recycled view reports its current record.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(pop);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the plain click does not also fire.
                interactor.onItemLongClicked(pop);
                return true;
            }
        });
        // Downloaded records always carry status sent; any other status shows the double tick
        // icon. A null status would throw here.
        if (pop.getStatus().equals("sent"))
            ((ImageView)holder.itemView.findViewById(R.id.img)).setImageResource(R.drawable.sent);
        else
            ((ImageView)holder.itemView.findViewById(R.id.img)).setImageResource(R.drawable.double_tick);
    }
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_extra,parent,false));
    }

    @Override
    public int getItemCount() {
        // RecyclerView reads the count often, so the host hears the empty state on every read, not
        // only when the list changes.
        interactor.emptyChecker(populator.isEmpty(),0);
        return populator.size();
    }
    public void remove(int position){

    }

    class Holder extends RecyclerView.ViewHolder{
        TextView name,cost,date,desc;
        View select;
        public Holder(View itemView) {
            super(itemView);
            select=itemView.findViewById(R.id.selected);
            name=itemView.findViewById(R.id.name);
            cost=itemView.findViewById(R.id.cost);
            date=itemView.findViewById(R.id.date);
            desc=itemView.findViewById(R.id.desc);
            ImageView imageView = itemView.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.income);
            // Set once per holder from the static limited_user flag, so a later change to the flag
            // only affects holders created after it.
            cost.setVisibility(MainActivity.limited_user?View.GONE:View.VISIBLE);
        }
    }

    /**
     * Adds or removes the record by equals, then redraws only the row at the record's current
     * index in populator.
     */
    public void toggleSelection(OtherIncome pop,int position){
        if (selection.contains(pop))
            selection.remove(pop);
        else
            selection.add(pop);
        notifyItemChanged(populator.indexOf(pop));
    }
    public void clearSelection(){
        selection.clear();
        notifyDataSetChanged();
    }
    public void selectAll(){
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }
    /**
     * Removes the selected entries from the displayed list only; the database and the selection
     * list stay unchanged.
     */
    public void deleteSelection(){
        for (OtherIncome p:selection)
            populator.remove(p);
        notifyDataSetChanged();
    }
    /**
     * Only the counts are compared, so two empty lists count as all selected.
     */
    public boolean allSelected(){
        return selection.size()==populator.size();
    }
    public void refresh(){
        new LoadAllProducts().execute();
    }
    public List<OtherIncome> getSelection(){
        return selection;
    }
    public void refreshDB(){
        populator.clear();
        // Both filter arguments are passed as null.
        populator.addAll(db.getOtherIncoms(null,null));
        notifyDataSetChanged();
    }
    /**
     * Downloads income records on a worker thread and saves them. AsyncTask runs onPreExecute,
     * then doInBackground, then onPostExecute, or onCancelled instead after cancel.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {
        /**
         * Holds the records this task has parsed. It stays null unless the server reports success,
         * which lets onCancelled keep the current list.
         */
        List<OtherIncome> downloaded;
        /**
         * Before starting background thread Shows Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            // Back presses and outside touches do not close the dialog; only its Cancel button
            // stops the task.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            final LoadAllProducts task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            // With the static incognito flag set, the dialog is built but never shown, though
            // dismiss is still called on it later.
            if(!ExtrasActivity.incognito)
                pDialog.show();

        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest("https://"+ MainActivity.URL +".appspot.com/android_other_income", "GET", params);
            // Uses its own DbHandler for the writes made on this worker thread.
            DbHandler db=new DbHandler(context);
            // Check your log cat for JSON response
            if (json!=null) {
                try {
                    Log.i("All Products: ", json.toString());
                }catch (Exception exp){}
                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt("success");
                    // Any value other than 1 stores nothing, yet onPostExecute still reloads from
                    // the database.
                    if (success==1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray("income_data");

                        // looping through All Products
                        downloaded = new ArrayList<>();

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Checked before saving, so records fetched after cancellation are not
                            // stored, while earlier ones stay in the database.
                            if (isCancelled())
                                break;
                            // Storing each json item in variable
                            String dated = c.getString("date");
                            String item = c.getString("item");
                            String cost = c.getString("cost");
                            String row_id=null;
                            // row_id is optional: a missing key throws JSONException, which is
                            // caught and leaves row_id null. A missing date, item or cost ends the
                            // whole loop through the outer catch, and records saved before it are
                            // kept.
                            try {
                                row_id = c.getString("row_id");
                            }catch (Exception exp){}
                            OtherIncome pop=new OtherIncome(dated,item,cost,"sent",row_id);
                            downloaded.add(pop);
                            db.addIncome(pop);
                            db.updateStatus("income","idd",pop.getId(),"sent");
                            // Passes the zero-based index, which onProgressUpdate turns into a
                            // percentage.
                            publishProgress(i);

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }
        protected void onProgressUpdate(Integer... values) {
            try {
                // Index over length, so index 4 of 10 records gives 40 and the last of 10 gives
                // 90. Any error is ignored.
                pDialog.setProgress(((int)(((double)values[0] / products.length()) * 100)));
                pDialog.setMessage("Downloading records..");
            }catch (Exception exp){}
        }
        @Override
        protected void onCancelled(String s) {
            try {
                pDialog.dismiss();
            }catch (Exception exp){}
            // After a cancel the list shows only what this task downloaded. When nothing was
            // downloaded, the current rows are kept.
            if (downloaded != null) {
                populator.clear();
                populator.addAll(downloaded);
            }
            notifyDataSetChanged();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Reloads everything from the database, so downloaded records appear together with
            // those already stored.
            refreshDB();
            notifyDataSetChanged();


        }
    }
    public void retrieve(String date1,String date2){
    }
    public void load(){
        new LoadAllProducts().execute();
    }
    /**
     * Host callbacks. emptyChecker receives the empty state each time the item count is read, and
     * the click methods receive the bound record.
     */
    public interface Interactor{
        void emptyChecker(boolean isEmpty,int n);
        void onItemClicked(OtherIncome income);
        void onItemLongClicked(OtherIncome income);
    }
}
