/*
 * Lists milk payment records in a RecyclerView with a multi-selection, and downloads the current
 * user's payments from a server into the local database before reloading them. The hosting context
 * must implement both Interactor and Milksale_Adapter.EmptyListener. The first gets row clicks and
 * empty checks; the second hears when a download starts and stops and when the list is reloaded.
 * retrieve sets a date range and a flag, which both the download parameters and the next refreshDB
 * read; load and refresh fetch without a range. The activity's static incognito flag and its swipe
 * refresh view decide whether the progress dialog appears.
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
import com.apps.intersofteagles.myherd.Activity.v2.sales.MilkSalesActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Milk_payment;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilkPaymentAdapter extends RecyclerView.Adapter<MilkPaymentAdapter.Holder> {
    /**
     * When true, the next download and the following refreshDB are limited to date1..date2.
     * refreshDB and a cancelled download reset it.
     */
    private boolean retrieve=false;
    /**
     * Range bounds, passed unchanged to the server and to getMilk_payments, and read only while
     * retrieve is true.
     */
    private String date1,date2;
    Context context;
    LayoutInflater inflater;
    JSONParser jParser;
    JSONArray products;
    List<Milk_payment> selection = new ArrayList<>();
    /**
     * Displayed rows in position order. refreshDB and filterDate replace its contents, and
     * getPopulator exposes this same list object.
     */
    List<Milk_payment> populator = new ArrayList<>();
    DbHandler db;
    Interactor interactor;
    ProgressDialog pDialog;
    /**
     * Receives onLoading around each download and onListChange after each refreshDB.
     */
    Milksale_Adapter.EmptyListener emptyListener;
    public MilkPaymentAdapter(Context context) {
        jParser=new JSONParser();
        this.context=context;
        db=new DbHandler(context);
        inflater=LayoutInflater.from(context);
        interactor=(Interactor)context;
        // Both casts throw ClassCastException unless the context implements both interfaces.
        emptyListener=(Milksale_Adapter.EmptyListener)context;
    }
    public void add(Milk_payment extra){
        populator.add(extra);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final Milk_payment pop=populator.get(position);
        holder.name.setText(pop.getName());
        holder.date.setText(new MDate(pop.getDate()).smartDate());
        // The amount is written only for users who are not limited; the view itself stays visible.
        if (!MainActivity.limited_user)
            holder.cost.setText("Ksh "+pop.getAmount());
        // A missing payment mode shows as CASH and a missing transaction number as empty text, so
        // a record with neither reads "CASH : ".
        holder.desc.setText(String.format("%s : %s",pop.getPayment_mode()==null?"CASH":pop.getPayment_mode(),pop.getTransaction_no()==null?"":pop.getTransaction_no()));
        holder.select.setVisibility(selection.contains(pop)?View.VISIBLE:View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(pop);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                interactor.onItemLongClicked(pop);
                return true;
            }
        });
        // A null status would throw here. Downloaded records are always stored as sent.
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
        // Runs on every count read, so the host hears the empty state often, with 0 as the second
        // argument.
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
            // Every row in this adapter gets the same icon, set once when the holder is created.
            imageView.setImageResource(R.drawable.dollar);
        }
    }

    /**
     * Replaces the rows with database records for one date and redraws. emptyListener is not told,
     * and the selection is kept.
     */
    public void filterDate(String date){
        populator.clear();
        for (Milk_payment pop:db.getMilk_payments(date,null,0))
            populator.add(pop);
        notifyDataSetChanged();
    }
    public void toggleSelection(Milk_payment pop,int position){
        if (selection.contains(pop))
        selection.remove(pop);
        else
            selection.add(pop);
        // Redraws only the row at the record's current index in populator.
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
     * Drops the selected entries from the shown list only; nothing is deleted from the database,
     * and the selection is kept.
     */
    public void deleteSelection(){
        for (Milk_payment p:selection)
            populator.remove(p);
        notifyDataSetChanged();
    }
    public boolean allSelected(){
        // Equal counts, including two empty lists, count as all selected.
        return selection.size()==populator.size();
    }
    public void refresh(){
        new LoadAllProducts().execute();
    }
    public List<Milk_payment> getSelection(){
        return selection;
    }
    public void refreshDB(){
        populator.clear();
       // With retrieve set, the query gets date1, date2 and 111; otherwise it gets "ALL", null and
       // 0.
       populator.addAll(db.getMilk_payments(retrieve?date1:"ALL",retrieve?date2:null,retrieve?111:0));
        notifyDataSetChanged();
        emptyListener.onListChange();
        // Reset only here, so the range stays set from retrieve() through the post-download
        // reload. onCancelled skips refreshDB, so it clears the flag itself and the next load is
        // not limited to the old range.
        if (retrieve)
            retrieve=false;
    }
    /**
     * onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main thread, and
     * doInBackground runs on a worker.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {
        /**
         * Before starting background thread Shows Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            // Only the Cancel button below ends the task.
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
            // The dialog is skipped when incognito is set or the refresh view is already spinning,
            // but emptyListener is told about loading in every case.
            if(!MilkSalesActivity.incognito&&!MilkSalesActivity.refresh.isRefreshing())
                pDialog.show();
            emptyListener.onLoading(true);


        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // retrieve sets the flag before execute, so a ranged call sends date1 and date2 along
            // with the farmer id.
            if (retrieve){
                params.add(new BasicNameValuePair("date1",date1));
                params.add(new BasicNameValuePair("date2",date2));
            }
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest("https://"+ MainActivity.URL +".appspot.com/android_milk_payments", "GET", params);
            // A separate DbHandler for the writes made on this worker thread.
            DbHandler db=new DbHandler(context);
            // Check your log cat for JSON response
            if (json!=null) {
                try {
                    Log.i("All Products: ", json.toString());
                }catch (Exception exp){}
                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt("success");
                    // Any other value stores nothing, and onPostExecute still reloads from the
                    // database.
                    if (success==1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray("payments_data");

                        // looping through All Products
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Checked before saving, so records after a cancel are skipped while
                            // earlier ones stay stored.
                            if (isCancelled())
                                break;
                            // Storing each json item in variable
                            String dated = c.getString("date");
                            String client_id = c.getString("client_id");
                            String amount = c.getString("amount");
                            String row_id = null;
                            String name = null;
                            String payment_mode = null;
                            String transaction_no = null;
                            // The fields are read in pairs, one try per pair. If row_id is
                            // missing, name is skipped too, and a missing payment_mode leaves
                            // transaction_no null. A missing date, client_id or amount ends the
                            // loop through the outer catch.
                            try {
                                row_id = c.getString("row_id");
                                name = c.getString("name");
                            }catch (Exception exp){}
                            try {
                                payment_mode = c.getString("payment_mode");
                                transaction_no = c.getString("transaction_no");
                            }catch (Exception exp){}
                            Milk_payment pop=new Milk_payment(client_id,name,dated,amount,row_id,payment_mode,transaction_no,"sent");
                            // The record is saved and then marked sent, which onBindViewHolder
                            // shows with the sent icon.
                            db.addMilkpayment(pop);
                            db.updateStatus("milk_payments","idd",pop.getId(),"sent");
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
                // Index over length, so index 2 of 5 records gives 40. Any error is ignored.
                pDialog.setProgress(((int)(((double)values[0] / products.length()) * 100)));
                pDialog.setMessage("Downloading records..");
            }catch (Exception exp){}
        }
        @Override
        protected void onCancelled(String s) {
            // All three steps share one try, so if dismiss throws, the listener and the spinner
            // are not reset.
            try {
                pDialog.dismiss();
                emptyListener.onLoading(false);
                MilkSalesActivity.refresh.setRefreshing(false);
            }catch (Exception exp){}
            retrieve=false;
            // Redraws the current rows without reloading, so records saved before the cancel show
            // only after a later reload.
            notifyDataSetChanged();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            emptyListener.onLoading(false);
            // Any failure while stopping the static refresh view is ignored.
            try {
                MilkSalesActivity.refresh.setRefreshing(false);
            }catch (Exception e){}
            // refreshDB already redraws and calls onListChange, so the notify after it redraws a
            // second time.
            refreshDB();
            notifyDataSetChanged();
        }
    }
    /**
     * Stores the range and sets the flag before starting the task so that doInBackground sees
     * them. A second call before the first finishes overwrites the shared range.
     */
    public void retrieve(String date1,String date2){
        this.date1=date1;
        this.date2=date2;
        this.retrieve=true;
        new LoadAllProducts().execute(); }
    public void load(){
        new LoadAllProducts().execute();
    }
    /**
     * Returns the adapter's own list, not a copy; caller changes show after the next notify.
     */
    public List<Milk_payment> getPopulator() {
        return populator;
    }
    /**
     * Host callbacks. emptyChecker gets the empty state whenever the item count is read, and the
     * click methods get the bound payment.
     */
    public interface Interactor{
        public void emptyChecker(boolean status, int n);
        void onItemClicked(Milk_payment pop);
        void onItemLongClicked(Milk_payment pop);
    }
}
