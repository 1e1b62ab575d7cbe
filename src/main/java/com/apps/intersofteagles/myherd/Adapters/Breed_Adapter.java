/*
 * Shows breeding records in a RecyclerView, backed by the populator list and a separate selection
 * list. Records normally come from the local database through refreshFromDatabase, optionally
 * limited to a date range set by retrieve. refresh instead downloads records from the server on a
 * background task, stores each in the database, and on finish or cancel calls redefine, which
 * reloads from the database. The hosting Context must implement all three listener interfaces,
 * because the constructor casts it to each. animateTo reconciles the shown list with a new one by
 * removals, then additions, then moves.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Breed_Adapter extends RecyclerView.Adapter<Breed_Adapter.MyViewHolder> {

    /**
     * Callbacks get the row's record and its adapter position read at click time, not the position
     * it had when bound.
     */
    public interface ClickListener{
        void onBreedingClicked(Breeding breeding, int adapter_position);
        void onBreedingLongClicked(Breeding breeding, int adapter_position);
    }

    /**
     * Fired after each reload from the database, so the host can react to new contents.
     */
    public interface OnBreedListChanged {
        void onChange();
    }

    /**
     * getItemCount calls isEmpty or isPopulated every time RecyclerView asks for the count, so
     * these can fire many times. onLoading brackets the download task.
     */
    public interface EmptyListener{
        void isEmpty();
        void isPopulated();
        void onLoading(boolean loading);
    }

    private static final String TAG_NAME = "cowname";
    private static final String COST = "cost";
    private static final String TAG_DATE = "service_date";
    private static String TAG_TABLE = "breedingdata";


    private static final String TAG_SUCCESS = "success";
    private static final String TAG_BREEDING = "breedingdata";
    private static final String BULL = "bull";
    private static final String TAG_CODE = "code";
    /**
     * Queried with a GET that carries the farmer ID.
     */
    private static String url_all_products = "https://www." + MainActivity.URL + ".appspot.com/android_breeding";

    // Progress Dialog
    private ProgressDialog pDialog;

    String[] name = {"Green cow", "Yellow cow", "Cow That", "Cowcow", "Many cow", "Lazy cow", "Huge cow", "Smart cow", "Samantha cow", "Ashley cow", "cow cow cow"};
    String[] details = {"A very green cow", "found in kamba land", "which one?", "a very funny cow", "oh the numbers", "sleeps all day", "size is everything", "can code C#", "it has a nice smile", "good lookin cow", "and a very cow christmass"};

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();

    private boolean hintShown = false;

    // products JSONArray
    JSONArray products = null;

    /**
     * Bounds handed to db.getBreedings, but only during a retrieve call.
     */
    private String date1, date2;

    Context context;
    FragmentManager manager;
    LayoutInflater inflater;
    EmptyListener emptyListener;
    OnBreedListChanged breedListChanged;
    ClickListener clickListener;

    /**
     * Records currently shown, in display order; every position-based method below indexes into
     * this list.
     */
    List<Breeding> populator = new ArrayList<>();
    /**
     * Membership is tested with contains and remove, so Breeding equality decides which records
     * count as selected.
     */
    List<Breeding> selection = new ArrayList<>();
    DbHandler db;

    /**
     * True only while retrieve runs, so any later refreshFromDatabase loads "ALL" again.
     */
    private boolean retrieve = false;

    /**
     * Throws ClassCastException unless context implements EmptyListener, OnBreedListChanged and
     * ClickListener.
     */
    public Breed_Adapter(Context context, FragmentManager manager){
        this.context=context;
        this.manager=manager;
        inflater = LayoutInflater.from(context);
        emptyListener = (EmptyListener)context;
        breedListChanged = (OnBreedListChanged) context;
        clickListener = (ClickListener) context;
        db = new DbHandler(context);
        populator.clear();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.breeding_row,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final Breeding breeding = populator.get(position);
        holder.name.setText(breeding.getName());
        holder.bull.setText("Bull: " + breeding.getBull_name().toUpperCase());
        holder.date.setText(DbHandler.displayDate(breeding.getDate()));


        // The record's code picks a cached image file, decoded at 100x100 only when the file
        // exists.
        File image = C.getTempImage(breeding.getCode());
        Bitmap bitmap = null;

        if(image.exists()){
            bitmap = C.decodedBitmap(image.getAbsolutePath(),100,100);
        }
        // This view shows the calving status text, not a cost.
        holder.cost.setText(breeding.getCalving_status());



        // Holder and record are tagged onto the card so other code can recover them from the view
        // alone.
        holder.root.setTag(R.id.holder,holder);
        holder.root.setTag(R.id.object,breeding);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is used because the bound position can be stale after rows
                // are moved or removed.
                clickListener.onBreedingClicked(breeding,holder.getAdapterPosition());
            }
        });

        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clickListener.onBreedingLongClicked(breeding,holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // Records with status "sent" show their cached photo, or the dna icon without one; any
        // other status shows dna_s.
        if(breeding.getStatus().equals("sent")){
            if(image.exists()){
                holder.icon.setImageBitmap(bitmap);
            }
            else{
                holder.icon.setImageResource(R.drawable.dna);
            }
        }
        else{
            holder.icon.setImageResource(R.drawable.dna_s);
        }

        // Recomputed on every bind because recycled views may still carry another record's
        // highlight.
        holder.selected.setVisibility(selection.contains(breeding) ? View.VISIBLE : View.GONE);

    }

    public List<Breeding> getSelection(){
        return selection;
    }

    @Override
    public int getItemCount() {
        if (populator.size()==0){
            emptyListener.isEmpty();
        }else{emptyListener.isPopulated();}
        return populator.size();
    }

    /**
     * Reloads from the database and notifies both the RecyclerView and the host.
     */
    public void redefine(){
        refreshFromDatabase();
        notifyDataSetChanged();
        breedListChanged.onChange();
    }

    /**
     * The download runs asynchronously, while the selection is cleared at once, before any new
     * records arrive.
     */
    public void refresh(){

        new LoadAllProducts().execute();
        selection.clear();
    }

    public void refreshFromDatabase(){
        populator.clear();

        // Without a retrieve in progress this asks for "ALL" with a null second bound.
        List<Breeding> breedingList = db.getBreedings(retrieve?date1:"ALL",retrieve?date2:null);

        for(Breeding breeding: breedingList){
            populator.add(breeding);
        }
        notifyDataSetChanged();
        breedListChanged.onChange();
    }

    /**
     * Example: retrieve(d1, d2) stores both bounds, sets the flag, loads only that range, then
     * resets the flag so the next plain refreshFromDatabase loads everything.
     */
    public void retrieve(String date_1, String date_2){
        date1=date_1;
        date2=date_2;
        retrieve=true;
        refreshFromDatabase();
        if(retrieve){
            retrieve=false;
        }
    }

    /**
     * Replaces the shown list wholesale; unlike refreshFromDatabase it does not call
     * breedListChanged.
     */
    public void changeList(List<Breeding> list){
        populator.clear();
        populator.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Per-item notify calls here and below let RecyclerView animate single changes instead of
     * redrawing everything.
     */
    public Breeding removeItem(int position) {
        final Breeding breeding = populator.remove(position);
        notifyItemRemoved(position);
        return breeding;
    }

    public void addItem(int position, Breeding breeding) {
        populator.add(position, breeding);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Breeding breeding = populator.remove(fromPosition);
        populator.add(toPosition, breeding);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Walks backwards so removing index i never shifts the indices still to be visited.
     */
    private void applyRemovals(List<Breeding> myModels) {
        for (int i = populator.size() - 1; i >= 0; i--) {
            final Breeding model = populator.get(i);
            if (!myModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * After applyRemovals every shown record is also in myModels, so inserting in ascending target
     * order lands each missing one at its final index. Example: target [A,B,C], shown [A,C]; at
     * i=1 B is missing and goes in at 1, giving [A,B,C].
     */
    public void applyAdditions(List<Breeding> myModels) {
        for (int i = 0, count = myModels.size(); i < count; i++) {
            final Breeding model = myModels.get(i);
            if (!populator.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Walking from the end, each record found in the shown list is moved to its index in myModels;
     * records already in place are skipped.
     */
    public void applyMovements(List<Breeding> myModels) {
        for (int toPosition = myModels.size() - 1; toPosition >= 0; toPosition--) {
            final Breeding model = myModels.get(toPosition);
            final int fromPosition = populator.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Removals must come first so that addition and move indices refer to a list holding only
     * records from models.
     */
    public void animateTo(List<Breeding> models) {
        applyRemovals(models);
        applyAdditions(models);
        applyMovements(models);
    }

    public List<Breeding> getList(){
        return populator;
    }

    /**
     * Looks up the row views once per inflated row so binding does not search the layout again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView name, bull, date, cost;
        CardView root;
        ImageView icon;
        View selected;
        RelativeLayout layout;
        FrameLayout frame;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.cowName);
            bull = (TextView) itemView.findViewById(R.id.bullName);
            date = (TextView) itemView.findViewById(R.id.date);
            cost = (TextView) itemView.findViewById(R.id.cost);
            root = (CardView) itemView.findViewById(R.id.root);
            icon = (ImageView) itemView.findViewById(R.id.breeding_icon);
            selected = itemView.findViewById(R.id.selected);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout);
            frame = (FrameLayout) itemView.findViewById(R.id.frame);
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
            // Kept in a local so the dialog's button handler can cancel this task.
            final LoadAllProducts task = this;
            pDialog = new ProgressDialog(Breed_Adapter.this.context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            // The dialog ignores back presses; only the Cancel button stops the download.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing true allows the running background thread to be interrupted.
                    task.cancel(true);
                }
            });
            // In incognito mode the dialog is built but not shown, while onLoading(true) is still
            // reported.
            if(!BreedingActivity.incognito)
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
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);
            // A separate DbHandler is created here for use on the background thread.
            DbHandler db = new DbHandler(context);

            // Check your log cat for JSON reponse
            if(json!=null){
                try{Log.i("All Products: ", json.toString());}catch(Exception e){}


                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt(TAG_SUCCESS);

                    // Any value other than 1 returns without storing records.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_TABLE);

                        // The list shows these once onPostExecute reads them back from the database, on the main thread.

                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);

                            // Checked once per record, so a cancel stops before the next record is
                            // stored; records already stored remain.
                            if(isCancelled()){
                                return null;
                            }

                            Log.i("One Products: ", c.toString());
                            // Storing each json item in variable
                            String code = c.getString("cowcode");
                            String cow_id = c.getString("cow_id");
                            String cowname = c.getString(TAG_NAME);
                            String bullname = c.getString("bullname");
                            String bull_code = c.getString("bullcode");
                            String cost = c.getString("cost");
                            String semen_id = c.getString("semen_id");
                            String heat_check1 = c.getString("heat_check1");
                            String heat_check2 = c.getString("heat_check2");
                            String vet = c.getString("vet");
                            String service_date = c.getString(TAG_DATE);
                            String pd_date = c.getString("pd_date");
                            String drying_date = c.getString("drying_date");
                            String steaming_date = c.getString("steaming_date");
                            String date_due = c.getString("date_due");
                            String open_days = c.getString("open_days");
                            String times_served = c.getString("times_served");
                            String inbred_status = c.getString("inbred_status");
                            String pd_result = c.getString("pd_result");
                            String calving_status = c.getString("calving_status");
                            // row_id and level are optional in the response and default to "none"
                            // and the empty string.
                            String row_id = "none";
                            try{row_id = c.getString("row_id");}catch(Exception e){}
                            String level="";
                            try{level = String.valueOf(c.getInt("level"));}catch(Exception e){}

                            // Downloaded records are stored with status "sent".
                            Breeding breeding = new Breeding(cowname, code, cow_id, service_date, cost, bullname, bull_code, semen_id,
                                    vet, heat_check1, heat_check2, pd_date, date_due, steaming_date, drying_date, "sent",
                                    level, open_days, times_served, inbred_status, pd_result, calving_status, row_id);
                            db.addBreeding(breeding);
                            // Marks the matching ai_records row, found by its idd column, as sent.
                            db.updateStatus("ai_records", "idd", row_id, "sent");
                            publishProgress(i);
                        }

                        return null;
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try{
                // Example: a progress value of 4 with 10 downloaded records gives 40 percent.
                double numericPercent = ((double)values[0]) / products.length() *100;                                      //have to do this cast or it shows you as int
                pDialog.setProgress((int)numericPercent);
                pDialog.setMessage("Downloading breeding records..");
            }catch(Exception e){}

        }

        @Override
        protected void onCancelled(String values) {
            try{
                pDialog.dismiss();
                emptyListener.onLoading(false);
            }catch(Exception e){}

            redefine();
        }
        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // Runs for every uncancelled outcome, including a null response or failed parse, so
            // the list is always reloaded from the database.
            pDialog.dismiss();
            emptyListener.onLoading(false);
            redefine();

        }

    }

    /**
     * Formats with comma grouping and no decimals, e.g. "1234567.8" becomes "1,234,568". Input
     * that Double.valueOf rejects is returned unchanged.
     */
    public String number(String a){
        String b = a;
        try{
            DecimalFormat myFormatter = new DecimalFormat("#,###");
            double unfiltered = Double.valueOf(a);
            b = myFormatter.format(unfiltered);
        }catch(Exception e){

        }
        return b;
    }

    /**
     * Adds the record if absent and removes it if present, then rebinds just that row so its
     * highlight updates.
     */
    public void toggleSelection(Breeding breeding, int position) {
        if (selection.contains(breeding)) {
            selection.remove(breeding);
        } else {
            selection.add(breeding);
        }
        notifyItemChanged(position);
    }



    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {

        // Copies the currently shown records, so rows added later are not selected.
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes the selected records from the shown list only; the selection list keeps its entries.
     */
    public void deleteSelection() {
        for (Breeding breeding : selection) {
            populator.remove(breeding);
        }
        notifyDataSetChanged();
    }

    /**
     * Compares sizes only, so an empty list with an empty selection counts as all selected.
     */
    public boolean allSelected(){
        return(selection.size()==populator.size());
    }
}
