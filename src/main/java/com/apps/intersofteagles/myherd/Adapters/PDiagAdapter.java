/*
 * Displays pregnancy-diagnosis records as a selectable list and syncs them from a remote endpoint
 * into the local database. The host Context must implement Interactor, which receives taps, long
 * presses and an empty-list signal. load and refresh start LoadAllProducts: it fetches JSON in the
 * background, writes each record through DbHandler, and when it finishes or is cancelled it calls
 * refreshDb, which rebuilds populator from the database on the main thread. The selection list
 * drives the row highlight and the bulk toggle, select-all and delete operations. The plus flag is
 * passed straight to db.getPDiagnostics.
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
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDiagAdapter extends RecyclerView.Adapter<PDiagAdapter.Holder> {
    List<PDiagnostics>populator=new ArrayList<>();
    List<PDiagnostics>selection=new ArrayList<>();
    DbHandler db;
    Context context;
    LayoutInflater inflater;
    Interactor interactor;

    public PDiagAdapter(Context c){
        context=c;
        db=new DbHandler(c);
        inflater=LayoutInflater.from(c);
        // The cast throws ClassCastException at construction if the context does not implement
        // Interactor.
        interactor=(Interactor)c;
    }
    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final PDiagnostics item=populator.get(position);
        holder.name.setText(item.getCowname());
        holder.date.setText(new MDate(item.getDate()).smartDate());
        holder.result.setText(item.getResult());
        holder.vet.setText("Vet: "+item.getVet());
        holder.cost.setText("Cost: "+item.getCost());
        // Membership is tested with contains, so the highlight follows PDiagnostics.equals rather
        // than the row position.
        holder.select.setVisibility(selection.contains(item)?View.VISIBLE:View.GONE);

        // The listeners are set again on every bind so that each one captures the item now shown
        // in this recycled row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(item);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                interactor.onItemLongClicked(item);
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });

        // The status must not be null or this throws; records written by the sync always carry
        // "sent".
        if (item.getStatus().equals("sent")) {
            ((ImageView)holder.itemView.findViewById(R.id.upload_status)).setImageResource(R.drawable.sent);
        } else {
            ((ImageView)holder.itemView.findViewById(R.id.upload_status)).setImageResource(R.drawable.double_tick);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup p, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_pdiag,p,false));
    }

    @Override
    public int getItemCount() {
        // RecyclerView calls this often, so emptyChecker can fire many times for the same state;
        // the numberID argument here is always 0.
        interactor.emptyChecker(populator.isEmpty(),0);
        return populator.size();
    }


    public void toggleSelection(PDiagnostics x, int pos){
        if(selection.contains(x)){
            selection.remove(x);
        }
        else{
            selection.add(x);
        }
        // Only the changed row is redrawn, and its position is found by looking the item up in
        // populator.
        notifyItemChanged(populator.indexOf(x));
    }
    public void clearSelection(){
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll()
    {
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes the selected items from the displayed list only; selection keeps its entries and no
     * database rows are deleted.
     */
    public void deleteSelection(){
        for (PDiagnostics x : selection){
            populator.remove(x);
        }
        notifyDataSetChanged();
    }
    /**
     * Compares counts only, so an empty list with an empty selection also reports true.
     */
    public boolean allSelected(){
        return selection.size()==populator.size();
    }

    class Holder extends RecyclerView.ViewHolder{
        TextView name,date,result,cost,vet;
        View select;
        public Holder(View iv) {
            super(iv);
            select=iv.findViewById(R.id.selected);
            name=(TextView)iv.findViewById(R.id.item);
            date=(TextView)iv.findViewById(R.id.date);
            result=(TextView)iv.findViewById(R.id.result);
            cost=(TextView)iv.findViewById(R.id.cost);
            vet=(TextView)iv.findViewById(R.id.vet);
        }
    }

    public List<PDiagnostics> getPopulator() {
        return populator;
    }

    public List<PDiagnostics> getSelection() {
        return selection;
    }

    public void refresh(){
        load();
    }

    /**
     * Clears the list, reloads it from the database with the current plus flag, and redraws every
     * row.
     */
    public void refreshDb(){
        populator.clear();
        for(PDiagnostics pd:db.getPDiagnostics(false, plus)){
            populator.add(pd);
        }
        notifyDataSetChanged();
    }

    /**
     * The parser, the downloaded array and the dialog are shared with LoadAllProducts;
     * onProgressUpdate reads products to get the total number of records.
     */
    JSONParser jParser = new JSONParser();
    JSONArray products=null;
    ProgressDialog pDialog;
    public void load(){
        new LoadAllProducts().execute();
    }

    /**
     * Defaults to true until setPlus changes it, and the value is read on each refreshDb.
     */
    private boolean plus=true;
    public void setPlus(boolean plus){
        this.plus=plus;
    }

    class LoadAllProducts extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            // The task is captured so that the dialog's Cancel button can cancel it; cancel(true)
            // also interrupts the worker thread.
            final LoadAllProducts task=this;
            // Back presses and outside touches cannot close the dialog, so the Cancel button is
            // the only way to stop the task from the dialog.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            // The dialog is always built so that later dismiss and setProgress calls have an
            // object to act on, but it is shown only when BreedingActivity.incognito is false.
            if(!BreedingActivity.incognito)
                pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The farmer ID is the only request parameter, sent under the key C.farmerID.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest("http://www."+MainActivity.URL+".appspot.com/android_breeding", "GET", params);
            // This local DbHandler shadows the field and is used only on the worker thread.
            DbHandler db=new DbHandler(context);
            if(json!=null) {
                try {
                    Log.i("All Products: ", json.toString());
                }catch (Exception e){}
                try {
                    int success=json.getInt("success");
                    // Records are processed only when success is 1. A missing success key throws
                    // JSONException, which is caught below, so the task ends with nothing written.
                    if(success==1){
                        // Getting Array of Products
                        products = json.getJSONArray("pd_data");

                        // looping through each product
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        for(int i = 0; i < products.length(); i++){
                            JSONObject product = products.getJSONObject(i);
                            // Checked before anything is saved, so cancelling stops further writes
                            // while records already written stay in the database.
                            if(isCancelled()){
                                break;
                            }

                            String pd_date = product.getString("pd_date");
                            String code = product.getString("code");
                            String name = product.getString("name");
                            String results = product.getString("results");
                            String cost = product.getString("cost");
                            String vet = product.getString("vet");

                            String rowID = null;
                            String inseminationID = null; //get breeding info

                            // row_id and insemination_id are optional. If row_id is missing both
                            // stay null; if only insemination_id is missing, rowID is kept and
                            // inseminationID stays null.
                            try {
                                rowID = product.getString("row_id");
                                inseminationID = product.getString("insemination_id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Downloaded records are stored with status "sent", which later
                            // selects the sent icon in onBindViewHolder.
                            PDiagnostics p = new PDiagnostics(name, inseminationID, pd_date, results, "sent", rowID, cost, vet);

                            db.addPDiagnostics(p);

                            // Exact, case-sensitive match: a "Negative" diagnosis marks the linked
                            // insemination's calving status as "Failed".
                            if(results.equals("Negative")){
                                db.updateCalvingStatus("Failed", inseminationID);
                            }
                            // Publishes the zero-based index, which onProgressUpdate turns into a
                            // percentage.
                            publishProgress(i);
                        }

                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            return null;
        }
        protected void onProgressUpdate(Integer... progress) {
            try {
                // The percentage is index divided by total: with 4 records, indexes 0 to 3 give 0,
                // 25, 50 and 75, so the bar does not reach 100. Any failure, such as products
                // being null, is swallowed.
                double p = progress[0];
                int maxer = products.length();
                double percent=100*(p/maxer);
                pDialog.setProgress((int)percent);
                pDialog.setMessage("Downloading breeding records..");
            }
            catch (Exception e){}
        }

        /**
         * Runs instead of onPostExecute after a cancel, so the list still shows whatever was saved
         * before the cancel.
         */
        @Override
        protected void onCancelled(String s) {
            try {
                pDialog.dismiss();
            }
            catch (Exception e){}
            refreshDb();
        }

        /**
         * Runs on the main thread after doInBackground returns, whether the download succeeded,
         * failed or returned nothing.
         */
        @Override
        protected void onPostExecute(String file_url) {

            pDialog.dismiss();
            // back main thread
            refreshDb();
            notifyDataSetChanged();
        }

    }

    public interface Interactor{
        void onItemClicked(PDiagnostics diagnostics);
        void emptyChecker(boolean empty, int numberID);
        void onItemLongClicked(PDiagnostics diagnostics);
    }
}
