/*
 * Shows weight recordings in a RecyclerView and lets the caller fill it from several sources.
 * These are the database through either refreshDB variant, a ready list through setAll or
 * replaceItems, or an animated diff through animateTo. The LoadAllProducts task downloads weights
 * from the server, limited to date1 and date2 when retrieve is set, stores each one in the
 * database, and on completion reloads the grouped records with refreshDB(). Clicks, long clicks
 * and empty/non-empty changes go to the Interactor, which is the constructor argument or, when
 * that is null, the context itself. The selection list keeps rows picked for bulk actions and is
 * drawn by onBindViewHolder.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.WRecording;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter that associates the list to the weight recording view created using a recyclerview
 */
public class WRecordingAdapter extends RecyclerView.Adapter<WRecordingAdapter.Holder>{
    Context context;
    List<WRecording> populator = new ArrayList<>(); //data store used to supply the weight recordings to the adapter
    DbHandler db;
    /**
     * Date range sent with the request while retrieve is set.
     */
    private String date1, date2;
    /**
     * Last downloaded array; onProgressUpdate divides by its length.
     */
    JSONArray products;
    ProgressDialog pDialog;
    /**
     * Set by retrieve() and cleared when the task finishes or is cancelled; a load() started while
     * it is false fetches without dates.
     */
    private boolean retrieve = false;
    List<WRecording> selection = new ArrayList<>(); //keeps and hold the weight recordings that have been long-pressed/selected
    JSONParser jParser = new JSONParser();
    LayoutInflater inflater;
    Interactor interactor;

    public WRecordingAdapter(Context context, Interactor interactor) {
        this.context = context;
        db = new DbHandler(context);
        this.inflater = LayoutInflater.from(context);
        // With a null interactor the context must implement Interactor, or the cast throws
        // ClassCastException.
        if (interactor == null){
            this.interactor = (Interactor)context;
        }else this.interactor = interactor;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new Holder(inflater.inflate(R.layout.row_wrecording, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder h, final int p) {

            final WRecording item = populator.get(p);
            h.name.setText(item.getName());
            // The stored date is wrapped in MDate, and its smartDate() text is what the row shows.
            MDate date = new MDate(item.getDate());
            h.date.setText(date.smartDate());
            h.weight.setText(item.getWeight() + " Kgs");
            h.height.setText("Height: "+item.getHeight());
            // Age, variance and status are the server's; a weighing it has not seen yet shows none.
            h.age.setText(TextUtils.isEmpty(item.getAge()) ? "" : item.getAge() + " months");
            h.variance.setText(TextUtils.isEmpty(item.getVariance()) ? "" : "Variance: " + item.getVariance());
            h.status.setText(TextUtils.isEmpty(item.getStatus()) ? "" : "Status: " + (item.getStatus()));
            // The selected marker appears only for rows held in selection.
            h.select.setVisibility(selection.contains(item) ? View.VISIBLE : View.GONE);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item captured at bind time is passed, not a position.
                    interactor.onItemClicked(item);
                }
            });
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    interactor.onItemLongClicked(item);
                    return true;
                }
            });
            // Records stored by the download carry upload status "sent"; anything else gets
            // double_tick. The ImageView is looked up on every bind because Holder keeps no field
            // for it.
            if(item.getUpload_status().equals("sent")){
                ((ImageView)h.itemView.findViewById(R.id.upload_status)).setImageResource(R.drawable.sent);
            }else ((ImageView)h.itemView.findViewById(R.id.upload_status)).setImageResource(R.drawable.double_tick);
    }

    @Override
    public int getItemCount() {
        // Every count query reports whether the list is empty, always with flag 0, so the host can
        // switch its empty state.
        interactor.emptyChecker(populator.isEmpty(), 0);
        return populator.size();
    }

    public void toggleSelection(WRecording w, int position){
        if(selection.contains(w)){
            selection.remove(w);
        }else selection.add(w);
        // The row is found again by indexOf, so the position argument does not decide which row is
        // redrawn.
        notifyItemChanged(populator.indexOf(w));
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

    public void deleteSelection(){
        // Removes rows from the display list only; selection keeps its entries.
        for (WRecording w : selection) populator.remove(w);
        notifyDataSetChanged();
    }

    public boolean allSelected(){
        // Compares sizes only; an empty list counts as all selected.
        return selection.size() == populator.size();
    }

    public List<WRecording> getSelection() {
        return selection;
    }

    /**
     * Downloads with the current retrieve state; the list changes only when the task reloads from
     * the database.
     */
    public void refresh(){
        load();
    }

    public void setAll(List<WRecording> recordings){
        populator.clear();
        populator.addAll(recordings);
        notifyDataSetChanged();
    }

    public void refreshDB(){
        populator.clear();
        // getGroupWRecording() is also what the download task reloads on completion.
        populator.addAll(db.getGroupWRecording());
        notifyDataSetChanged();
    }

    public void refreshDB(String status){
        populator.clear();
        populator.addAll(db.getWRecording(status));
        notifyDataSetChanged();
    }

    public void retrieve(String date1, String date2){
        this.date1 = date1;
        this.date2 = date2;
        retrieve = true;
        // Unlike load(), the request now carries date1 and date2.
        new LoadAllProducts().execute();

    }

    public void load(){
        new LoadAllProducts().execute();
    }

    /**
     * The removal, insertion and move helpers each notify only the affected positions, so
     * RecyclerView can animate them.
     */
    public WRecording removeItem(int position) {
        final WRecording model = populator.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void replaceItems(List<WRecording> recordings){
        populator.clear();
        populator.addAll(recordings);
        notifyDataSetChanged();
    }

    public void addItem(int position, WRecording model) {
        populator.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final WRecording model = populator.remove(fromPosition);
        populator.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    private void applyRemovals(List<WRecording> newModels) {
        // Walks from the end, so removing index i leaves the indexes still to be visited
        // unchanged.
        for (int i = populator.size() - 1; i >= 0; i--) {
            final WRecording model = populator.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    public void applyAdditions(List<WRecording> newModels) {
        // Inserts each new model at its index in the target list. This lines up because removals
        // already ran; e.g. current [A, B] and target [A, X, B] insert X at 1.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final WRecording model = newModels.get(i);
            if (!populator.contains(model)) {
                addItem(i, model);
            }
        }
    }

    public void applyMovements(List<WRecording> newModels) {
        // Works backwards from the last target slot, moving each model found elsewhere into place.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final WRecording model = newModels.get(toPosition);
            final int fromPosition = populator.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Order matters: removals, then additions, then moves. E.g. current [A, B, C] with target [C,
     * A]: B is removed giving [A, C], nothing is added, then A moves from 0 to 1 giving [C, A].
     */
    public void animateTo(List<WRecording> models) {
        try {
            applyRemovals(models);
            applyAdditions(models);
            applyMovements(models);
        }catch (Exception e){
            // A failure partway leaves the list in whatever state the earlier steps reached; it is
            // only logged.
            Log.e("Filtering:::", e.getMessage());
        }
    }

    public List<WRecording> getList(){
        // Returns the live list, not a copy, so changes made through it bypass the notify calls.
        return populator;
    }
    class Holder extends RecyclerView.ViewHolder{
        View select;
        TextView name, date, weight, age, variance, status, height;

        public Holder(View v) {
            super(v);
            select = v.findViewById(R.id.selected);
            name = (TextView)v.findViewById(R.id.dhr1);
            date = (TextView)v.findViewById(R.id.wrec_date);
            weight = (TextView)v.findViewById(R.id.wrec_weight);
            age = (TextView)v.findViewById(R.id.wrec_age);
            variance = (TextView)v.findViewById(R.id.wrec_variance);
            status = (TextView)v.findViewById(R.id.status);
            height = (TextView)v.findViewById(R.id.height);
        }
    }

    class LoadAllProducts extends AsyncTask<String, Integer, String> {


        /**
         * Before starting background thread Show Progress Dialog
         * */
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
            // Cancel calls cancel(true), ending in onCancelled rather than onPostExecute.
            final LoadAllProducts tast = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tast.cancel(true);
                }
            });
            // In incognito mode the download runs without a visible dialog.
            if (!WeightActivity.incognito) pDialog.show();

        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            Log.e("Id", MainActivity.USER_ID);
            if (retrieve) {
                params.add(new BasicNameValuePair("date1", date1));
                params.add(new BasicNameValuePair("date2", date2));
            }
            // getting JSON string from URL
            String url = "http://www."+MainActivity.URL+".appspot.com/android_weight_recording";

            JSONObject json = jParser.makeHttpRequest(url, "GET", params);
            // A separate DbHandler for this run stores the downloaded records; the adapter's own
            // db reads them back in onPostExecute.
            DbHandler db = new DbHandler(context);
            // Check your log cat for JSON reponse
            if(json != null) {
                try {
                    Log.e("All Products: ", json.toString());
                }catch(Exception e){
                    Log.e("WEIGHT", e.getMessage(), e);
                }
                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt("success");

                    // Any other success value only logs and ends with null, leaving the database
                    // as it was.
                    if (success == 1) {
                        // Getting Array of Products
                        products = json.getJSONArray("weights_data");
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject js = products.getJSONObject(i);
                            Log.i("One Products: ", js.toString());
                            // Checked before each record, so cancelling keeps the records already
                            // stored.
                            if(isCancelled()){
                                return null;
                            }
                            // Each of these keys is required: a missing one throws JSONException,
                            // which skips the remaining records but keeps the earlier ones.
                            String cowcode = js.getString("cowcode");
                            String cowname = js.getString("cowname");
                            String weight = js.getString("weight");
                            String age = js.getString("age_in_months");
                            String variance = js.getString("variance");
                            String status = js.getString("status");
                            String date = js.getString("date");
                            String height = js.getString("height");
                            // Stays null when the record has no row_id; that case is logged and
                            // the record is still stored.
                            String row_id = null;

                            try{
                                row_id = js.getString("row_id");
                            }catch(Exception e){
                                Log.e("WEIGHTS", e.getMessage(), e);
                            }

                            // Upload status "sent" marks the record as coming from the server, and
                            // onBindViewHolder shows it with the sent icon.
                            WRecording record = new WRecording(null, cowname, cowcode, weight, date, age, variance, status, "sent", row_id, height);
                            db.addWRecording(record);
                            publishProgress(i);
                        }
                        return null;
                    } else {
                        Log.e("WEIGHT", "JSON is null");
                    }

                } catch (JSONException e) {
                    Log.e("WEIGHT", e.getMessage(), e);
                }
            }

            // The result is always null, and onPostExecute does not use it.
            return null;
        }

        protected void onProgressUpdate(Integer[] args){

            try{
                // Percentage computed from the index; e.g. index 5 of 20 records gives 25.
                double progress = ((double)args[0]/(double)products.length())*(double)100;
                pDialog.setProgress((int)progress);
                // Replaces the connecting message once the first record has been stored.
                pDialog.setMessage("Downloading records..");
            }catch(Exception e){

            }



        }



        @Override
        protected void onCancelled(String s) {
            // Clears the range so the next load() fetches without dates. populator is not reloaded
            // here, so records stored before cancelling show after the next refreshDB.
            if(retrieve) retrieve = false;
            try{
                pDialog.dismiss();
            }catch(Exception e){

            }
            notifyDataSetChanged();
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Reloads the grouped records, not ones filtered by status or date range, before the
            // flag is cleared.
            refreshDB();

            if(retrieve) retrieve = false;
            notifyDataSetChanged();
        }


    }

    /**
     * emptyChecker receives populator.isEmpty() and a flag, which this adapter always sends as 0.
     */
    public interface Interactor{
        void onItemClicked(WRecording w);
        void onItemLongClicked(WRecording w);
        void emptyChecker(boolean status, int flag);
    }
}
