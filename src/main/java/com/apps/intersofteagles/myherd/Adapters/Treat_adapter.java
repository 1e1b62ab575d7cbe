/*
 * Lists a herd's treatment records in a RecyclerView, reading them from the local DbHandler and
 * syncing them from the server with a background task that writes rows into that database.
 * refreshDB rebuilds the shown list either for every treatment or, while the retrieve flag is set,
 * for the date1 to date2 range that retrieve() stores. LoadAllProducts does a GET, stores each
 * returned record as "sent", shows progress in a dialog, and on finish or cancel calls redefine(),
 * which reloads from the database and clears the retrieve flag. The context passed in must
 * implement ClickListener, and a separate selection list backs the row markers and bulk actions.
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
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.HealthActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.Health_treatments;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Treat_adapter extends RecyclerView.Adapter<Treat_adapter.Holder> {
    String[] name = {"Green cow", "Yellow cow", "Cow That", "Cowcow", "Many cow",
            "Lazy cow", "Huge cow", "Smart cow", "Samantha cow", "Ashley cow", "cow cow cow"};
    String[] details = {"A very green cow", "found in kamba land", "which one?", "a very funny cow",
            "oh the numbers", "sleeps all day", "size is everything", "can code C#",
            "it has a nice smile", "good lookin cow", "and a very cow christmass"};

    // Progress Dialog
    private ProgressDialog pDialog;

    private  int count =1;

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();

    /**
     * Holds the array from the latest successful response; doInBackground fills it and
     * onProgressUpdate divides by its length to get a percentage.
     */
    JSONArray products = null;

    // url to get all products list
    private static String url_all_products = "http://www."+ MainActivity.URL+".appspot.com/android_cow_health" ;
    /**
     * Both addresses are built the same way; a date-range request differs only by the date1 and
     * date2 parameters that doInBackground adds when retrieve is set.
     */
    private static String url_retrieve_products = "http://www."+ MainActivity.URL+".appspot.com/android_cow_health" ;

    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String COST = "cost";
    private static final String TAG_TABLE = "treatments";
    private static final String TAG_NAME = "cow";
    private static final String VET = "vet";
    private static final String TREATMENT = "treatment";
    private static final String DIAGNOSIS = "diagnosis";
    private static final String TAG_DATE = "date";

    /**
     * Rows currently on screen, cleared and rebuilt from the database by refreshDB.
     */
    List<Treatment> populator = new ArrayList<>();


    Context context;
    DbHandler db;
    ClickListener clickListener;
    EmptyListener emptyListener;
    LayoutInflater inflater;
    /**
     * Treatments the user has marked; contains and remove match entries by Treatment's equals.
     */
    List<Treatment> selection = new ArrayList<>();
    FragmentManager manager;

    /**
     * Range bounds set by retrieve(); they are only used while retrieve is true.
     */
    private String date1,date2;
    /**
     * Switches refreshDB and doInBackground between range mode and full mode; redefine() sets it
     * back to false once a sync ends.
     */
    private boolean retrieve = false;
    String UID;

    public Treat_adapter(){}

    /**
     * The context is cast to ClickListener, so a context that does not implement it throws
     * ClassCastException here; the list is filled from the database right away.
     */
    public Treat_adapter(Context context, FragmentManager manager){
        this.context=context;
        db = new DbHandler(context);
        clickListener = (ClickListener) context;
        inflater = LayoutInflater.from(context);
        this.manager = manager;
        refreshDB();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.heath_row,parent,false);
        return new Holder(v);
    }

    @Override
    public int getItemCount() {
        // Each count query also shows or hides the static placeholder of Health_treatments, so
        // that view must exist before the RecyclerView asks for the count.
        if (populator.size()==0) Health_treatments.placeholder.setVisibility(View.VISIBLE);
        else Health_treatments.placeholder.setVisibility(View.GONE);
        return populator.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final Treatment treatment = populator.get(position);
        holder.name.setText(treatment.getName());
        holder.category.setText(treatment.getDiagnosis());
        holder.date.setText(DbHandler.displayDate(treatment.getDate()));
        try {
            // A record without a disease name gets it by looking up its disease id; any exception
            // along the way, for example from toString on a missing result, leaves the field
            // blank.
            if (treatment.getDisease()==null)
                holder.disease.setText(db.getDisease(treatment.getDisease_id()).toString());
            else
                holder.disease.setText(treatment.getDisease());
        } catch (Exception e){
            holder.disease.setText("");
        }

        // Tags let code that only has the row view get back its holder and its treatment.
        holder.root.setTag(R.id.holder,holder);
        holder.root.setTag(R.id.object,treatment);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time with getAdapterPosition, so it stays correct
                // after rows were inserted or removed since binding.
                clickListener.onTreatmentClicked(treatment,holder.getAdapterPosition());
            }
        });

        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clickListener.onTreatmentLongClicked(treatment,holder.getAdapterPosition());
                return true;
            }
        });

        holder.selected.setVisibility(selection.contains(treatment)?View.VISIBLE:View.GONE);
        // Records whose status is "sent" get the sent icon and every other status gets the double
        // tick; records stored by the sync are always saved as "sent".
        if (treatment.getStatus().equals("sent")){
            holder.status.setImageResource(R.drawable.sent);
        } else {
            holder.status.setImageResource(R.drawable.double_tick);
        }
    }

    class Holder extends RecyclerView.ViewHolder{
        TextView name,date,category,disease;
        ImageView image1,icon;
        RelativeLayout layout;
        View selected;
        CardView root;
        ImageView status;

        public Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            date = (TextView) itemView.findViewById(R.id.date);
            category = (TextView) itemView.findViewById(R.id.category);
            disease = (TextView) itemView.findViewById(R.id.disease);
            image1 = (ImageView) itemView.findViewById(R.id.image);
            icon = (ImageView) itemView.findViewById(R.id.image_health);
            selected = itemView.findViewById(R.id.selected);
            root = (CardView) itemView.findViewById(R.id.root);
            status = (ImageView) itemView.findViewById(R.id.status);
            layout= (RelativeLayout) itemView.findViewById(R.id.layout);
        }
    }

    public interface ClickListener{
        void onTreatmentClicked(Treatment treatment, int position);
        void onTreatmentLongClicked(Treatment treatment, int position);
    }

    public interface EmptyListener{
        void isPopulated();
        void isEmpty();
    }

    public List<Treatment> getSelection(){
        return selection;
    }

    /**
     * Runs when a sync ends or is cancelled: reloads from the database to show rows stored in the
     * background, then leaves range mode so later loads return to all treatments.
     */
    public void redefine(){
        notifyDataSetChanged();
        refreshDB();
        if (retrieve)
            retrieve = false;

    }

    /**
     * Shows local data at once, then starts a server sync that uses range mode if a retrieve is
     * still pending.
     */
    public void refresh(){
        populator.clear();
        refreshDB();
        notifyDataSetChanged();
        new LoadAllProducts().execute();
    }

    /**
     * Returns the number of distinct dates among the loaded rows, for example records dated d1, d1
     * and d2 give 2; retrieve() compares this with the length of the range.
     */
    public int refreshDB(){
        populator.clear();
        ArrayList<String> dates = new ArrayList<>();
        // "ALL" with a null second bound asks for every treatment.
        List<Treatment> all = db.getTreatments(retrieve?date1:"ALL",retrieve?date2:null);
        for (Treatment treatment : all) {
            populator.add(treatment);
            if (!dates.contains(treatment.getDate()))
                dates.add(treatment.getDate());
        }
        notifyDataSetChanged();
        return dates.size();
    }

    public void retrieve(final String date1, final String date2){
        this.date1 = date1;
        this.date2 = date2;
        this.retrieve = true;
        // Fetches only if fewer dates are covered locally than the range has days, for example
        // records on 5 dates against a range that getDays counts as 7 gives 5 < 7 and starts a
        // fetch; the flag stays set so the request carries the range.
        if (refreshDB()<DbHandler.getDays(date1,date2)){
            new LoadAllProducts().execute();
        }else {
            // Nothing needs fetching, so range mode ends at once and later loads show all
            // treatments again.
            if (retrieve) retrieve = false;
        }
    }

    public void toggleSelection(Treatment treatment, int position){
        if (selection.contains(treatment))
            selection.remove(treatment);
        else
            selection.add(treatment);
        // Only the toggled row is redrawn, which updates its selection marker.
        notifyItemChanged(position);
    }

    public void clearSelection(){
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll(){
        selection.clear();
        // Selects a copy of exactly the rows currently shown.
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    public void deleteSelection(){
        // Removes the selected rows only from the displayed list; the database and the selection
        // list are not changed here.
        for (Treatment treatment : selection) {
            populator.remove(treatment);
        }
        notifyDataSetChanged();
    }

    public boolean allSelected(){
        // Compares sizes only, so the result relies on selection holding no rows outside
        // populator.
        return selection.size()==populator.size();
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
            // The dialog lives in an adapter field so onProgressUpdate, onPostExecute and
            // onCancelled can reach it.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Loading treatments...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            // Horizontal style with max 100 shows the percentage that onProgressUpdate computes.
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            final LoadAllProducts task = this;
            // The positive button is labelled Cancel and calls cancel(true); the loop then stops
            // at its next isCancelled check and onCancelled runs in place of onPostExecute.
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            // The dialog is always built but only shown outside incognito mode, so the later
            // dismiss calls still have a dialog to act on.
            if (!HealthActivity.incognito)
                pDialog.show();
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // The farmer id is sent with every request, in full mode and in range mode.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

            if (retrieve){
                params.add(new BasicNameValuePair("date1",date1));
                params.add(new BasicNameValuePair("date2",date2));
            }

            JSONObject json = jParser.makeHttpRequest(retrieve?url_retrieve_products:url_all_products, "GET", params);
            // With no response the task ends here, and onPostExecute shows this text as a toast.
            if(json == null) return "Could not reach the server. Treatments were not synced.";

            Log.e("THE URL",url_all_products +"  AND "+ url_retrieve_products);

            // Check your log cat for JSON reponse
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e){}

                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt(TAG_SUCCESS);
                    // Any value other than 1 skips the loop and returns null, so no toast is
                    // shown.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_TABLE);

                        // The list shows these once onPostExecute reads them back from the database, on the main thread.

                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Cancellation is checked once per record; records stored before it
                            // stay in the database.
                            if (isCancelled()) {
                                return null;
                            }
                            // Storing each json item in variable
                            String vet = c.getString(VET);
                            String cow = c.getString(TAG_NAME);
                            double cost = c.getDouble(COST);
                            // isNull is true both for an absent key and for JSON null, so either
                            // case gives a cost of 0.
                            double drug_cost = c.isNull("drug_cost")?0:c.getDouble("drug_cost");
                            double vet_cost = c.isNull("vet_cost")?0:c.getDouble("vet_cost");
                            String treatment = c.getString(TREATMENT);
                            String diagnosis = c.getString(DIAGNOSIS);
                            String date = c.getString(TAG_DATE);
                            // Optional fields keep these defaults when the key is missing or its
                            // read throws: null disease, null disease id, and "none" as row id.
                            String disease = null;
                            String disease_id = null;
                            String row_id = "none";
                            try {
                                disease = c.isNull("disease")?null:c.getString("disease");
                            } catch (Exception e){
                                //disease is null
                            }
                            try {
                                disease_id = c.getString("disease_id");
                            } catch (Exception e){

                            }
                            try {
                                row_id = c.getString("row_id");
                            } catch (Exception e){

                            }
                            // Server records are saved with status "sent" so their rows get the
                            // sent icon.
                            Treatment treat = new Treatment(cow,vet,cost,treatment,diagnosis,date,"sent",row_id, disease, disease_id, drug_cost, vet_cost);
                            db.addTreatment(treat);
                            // Marks the local treatment row with this cow name and date as sent.
                            db.updateStatus("treatment_records","name",cow,"date",date,"sent");
                            // Passes the record index, for example i = 24 of 50 records becomes 48
                            // percent in onProgressUpdate.
                            publishProgress(i);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed record stops the loop; records saved before it remain and appear
                    // after redefine().
                    return "Some treatments could not be loaded. The list may be incomplete.";
                }

            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            try {
                // Any exception here, such as an unset dialog or array, is ignored so a progress
                // update cannot end the task.
                double percentage = (progress[0].doubleValue()/(double)products.length())*100;
                pDialog.setProgress((int) percentage);
            }catch (Exception e){

            }
        }

        @Override

        protected void onCancelled(String result) {
            try {
                // Dismissal is guarded; redefine() still reloads whatever was stored before the
                // cancel.
                pDialog.dismiss();
            } catch (Exception e){

            }
            redefine();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String message) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Reloading picks up the rows written in the background; a non-null message from
            // doInBackground is shown as a long toast.
            redefine();
            if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

    }
}
