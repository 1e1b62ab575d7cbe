/*
 * Lists vaccination records in a RecyclerView, reading them from the local DbHandler into
 * populator and pulling missing ones from the server with the LoadAllProducts task. That task
 * stores each downloaded record in the database, and the list is then reloaded from there. The
 * retrieve flag, together with date1 and date2, is shared by retrieve(), refreshDB() and the task:
 * while it is set, both the database query and the HTTP request are limited to that date range,
 * and redefine() clears it once the task finishes or is cancelled. Row clicks and long clicks go
 * to the hosting context, which must implement ClickListener, and the selection list records rows
 * picked for bulk actions.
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
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.HealthActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.Health_vaccination;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vaccination_adapter extends RecyclerView.Adapter<Vaccination_adapter.Holder> {
    Context context;
    DbHandler db;
    /**
     * Both URLs are built once, when the class is loaded, from MainActivity.URL; the task picks
     * url_retrieve_products only when retrieve is set.
     */
    private static String url_all_products = "https://www."+MainActivity.URL+".appspot.com/android_cow_health";
    private static String url_retrieve_products = "https://www."+MainActivity.URL+".appspot.com/android_cow_health";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_TABLE = "vaccinations";
    private static final String TAG_NAME = "cow";
    private static final String VACCINE = "vaccine";
    private static final String TAG_DATE = "date";
    private static final String NO_OF_COWS = "no_of_cows";
    private static final String COST = "cost";
    private ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();
    JSONArray products = null;
    /**
     * Rows currently shown; refreshDB() rebuilds it from the database, and deleteSelection()
     * removes entries only from this list.
     */
    List<Vaccination> populator = new ArrayList<>();
    /**
     * While true, refreshDB() and the download both use date1 and date2 instead of asking for all
     * records.
     */
    private boolean retrieve = false;
    LayoutInflater inflater;
    ClickListener clickListener;
    /**
     * Rows picked by toggleSelection() or selectAll(); onBindViewHolder shows the selected marker
     * for each entry found here.
     */
    List<Vaccination> selection = new ArrayList<>();
    private String date1, date2;

    public Vaccination_adapter(Context context) {
        this.context = context;
        db = new DbHandler(context);
        // The cast requires the context to implement ClickListener; otherwise construction throws
        // ClassCastException.
        this.clickListener = (ClickListener) context;
        inflater = LayoutInflater.from(context);
        // Fills populator right away with retrieve still false, so the query is made with "ALL"
        // and no end date.
        refreshDB();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.row_vacc, parent, false);
        return new Holder(v);
    }

    @Override
    public int getItemCount() {
        // RecyclerView calls this whenever it needs the count, so the shared placeholder in
        // Health_vaccination is visible exactly while the list is empty. That view must already
        // exist when the adapter is first queried.
        if(populator.size() == 0) Health_vaccination.placeholder.setVisibility(View.VISIBLE);
        else Health_vaccination.placeholder.setVisibility(View.GONE);
        return populator.size();
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final Vaccination vaccination = populator.get(position);
        holder.name.setText(vaccination.getName());
        holder.category.setText(vaccination.getVaccine());
        holder.cost.setText(vaccination.getCost());
        holder.date.setText(DbHandler.displayDate(vaccination.getDate()));
        holder.date2.setText(DbHandler.displayDate(vaccination.getDate2()));
        // Stores the holder and the record on the card under separate tag keys, so code holding
        // only the view can get both back.
        holder.root.setTag(R.id.holder, holder);
        holder.root.setTag(R.id.object, vaccination);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition() is read at click time, so the position reported stays
                // current after rows are inserted, removed or moved since binding.
                clickListener.onVaccinationClicked(vaccination, holder.getAdapterPosition());
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clickListener.onVaccinationLongClicked(vaccination, holder.getAdapterPosition());
                return true;
            }
        });

            holder.selected.setVisibility(selection.contains(vaccination) ? View.VISIBLE : View.GONE);


        //Set status
        if(vaccination.getStatus().equals("sent")){
            holder.status.setImageResource(R.drawable.sent);
        }else holder.status.setImageResource(R.drawable.double_tick);
    }

    public List<Vaccination> getSelection() {
        return selection;
    }

    /**
     * Runs after the download ends or is cancelled. refreshDB() reloads rows while retrieve still
     * holds the requested range, and only then is the flag cleared, so later reloads return to all
     * records.
     */
    public void redefine(){
        notifyDataSetChanged();
        refreshDB();
        if(retrieve)retrieve = false;
    }

    /**
     * Clears the list and reloads from the database first, so local rows appear while the server
     * request runs in the background.
     */
    public void refresh(){
        populator.clear();
        refreshDB();
        new LoadAllProducts().execute();
    }

    //Load vaccinations from db and refresh the populator and return number of dates
    public int refreshDB(){
        populator.clear();
        List<String> dates = new ArrayList<>();
        // With retrieve false the query gets "ALL" and null; with it set, it gets the stored
        // range. Distinct dates are counted as well, e.g. records dated d1, d1, d2 give a result
        // of 2.
        for(Vaccination v : db.getVaccinations(retrieve? date1 : "ALL", retrieve? date2 : null)){
            populator.add(v);
            if (!dates.contains(v.getDate())) dates.add(v.getDate());
        }
        notifyDataSetChanged();
        return dates.size();
    }

    public void retrieve(String date1, String date2){
        this.date1 = date1;
        this.date2 = date2;
        retrieve = true;
        int dates = refreshDB();
        // The server is asked only when fewer distinct dates are stored than
        // DbHandler.getDays(date1, date2) returns. For example, 3 stored dates against 7 start a
        // download, while 7 against 7 just clear the flag and keep the local rows.
        if (dates < DbHandler.getDays(date1, date2)){
            // retrieve stays true while the task runs, so its request carries date1 and date2;
            // redefine() clears it afterwards.
            new LoadAllProducts().execute();
        }
        else if(retrieve) retrieve = false;
    }

    public void toggleSelection(Vaccination vaccination, int position){
        if(selection.contains(vaccination)){
            selection.remove(vaccination);
        }else selection.add(vaccination);
        // Only the tapped row is rebound, using the position the caller passed.
        notifyItemChanged(position);
    }

    public void clearSelection(){
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll(){
        selection.clear();
        // Copies every shown row, so allSelected() then returns true.
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    public void deleteSelection(){
        // Rows are dropped from the display list only; the selection itself is left as it was.
        for (Vaccination v : selection) populator.remove(v);
        notifyDataSetChanged();
    }

    public boolean allSelected(){
        // Compares sizes only; with no rows both are 0 and the result is true.
        return selection.size() == populator.size();
    }

    public interface ClickListener{
        void onVaccinationClicked(Vaccination vaccination, int position);
        void onVaccinationLongClicked(Vaccination vaccination, int position);
    }



    public Vaccination_adapter() {
    }

    //correspond the inflated row in vaccination to the rows used in the adapter to supply data to it
    class Holder extends RecyclerView.ViewHolder {
        TextView name, category, cost;
        TextView date, date2;
        RelativeLayout layout;
        ImageView image1, icon, status;
        CardView root;
        View selected;
        public Holder(final View itemView) {
            super(itemView);
            root = (CardView) itemView.findViewById(R.id.root);
            name = (TextView) itemView.findViewById(R.id.vacc_cow);
            date = (TextView) itemView.findViewById(R.id.vacc_date1);
            category = (TextView) itemView.findViewById(R.id.vacc_vaccine);
            cost = (TextView) itemView.findViewById(R.id.vacc_cost);
            date2 = (TextView)itemView.findViewById(R.id.vacc_date2);
            image1 = (ImageView)itemView.findViewById(R.id.image1);
            icon = (ImageView)itemView.findViewById(R.id.image_health);
            selected = itemView.findViewById(R.id.selected);
            status = (ImageView)itemView.findViewById(R.id.status);
            layout = (RelativeLayout)itemView.findViewById(R.id.layout);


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
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Loading vaccinations...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            // The Cancel button calls cancel(true) on this task, which may interrupt
            // doInBackground and leads to onCancelled instead of onPostExecute.
            final LoadAllProducts tast = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tast.cancel(true);
                }
            });
            // In incognito mode the download still runs, just without a visible dialog.
            if (!HealthActivity.incognito) pDialog.show();
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();
            // The farmer id is always sent; the date pair is added only for a ranged retrieve.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            if (retrieve) {
                params.add(new BasicNameValuePair("date1", date1));
                params.add(new BasicNameValuePair("date2", date2));
            }
            // getting JSON string from URL
            String url = retrieve ? url_retrieve_products : url_all_products;
            JSONObject json = jParser.makeHttpRequest(url, "GET", params);
            // A non-null return value becomes the Toast text in onPostExecute; null means nothing
            // is shown.
            if(json == null) return "Could not reach the server. Vaccinations were not synced.";

            // Check your log cat for JSON reponse
            if(json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                }catch(Exception e){
                }
                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt(TAG_SUCCESS);

                    // Any other success value stores nothing and ends with a null result, so no
                    // message is shown.
                    if (success == 1) {
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_TABLE);
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Checked before each record, so cancelling stops at a record boundary
                            // and keeps the records already stored.
                            if(isCancelled()){
                                return null;
                            }
                            String cow = c.getString("name");
                            String date2 = c.getString("next_vaccine");
                            // The value is not kept, but a record without "code" still throws
                            // JSONException and stops the loop.
                            c.getString("code");
                            String cost = c.getString("cost");
                            String vaccine = c.getString("vaccine");
                            String date = c.getString("date");
                            // Stays "none" when the record has no row_id; a missing row_id does
                            // not abort the load.
                            String row_id = "none";
                            try{

                                row_id = c.getString("row_id");

                            }catch(Exception e){}

                            // Send Data Back to Vaccination Pane
                            Vaccination vaccination = new Vaccination(cow, cost, vaccine, date, date2, "sent", row_id);
                            db.addVaccination(vaccination);
                            // Sets the status of the vaccination_records row matched by this cow
                            // name and date to "sent".
                            db.updateStatus("vaccination_records", "name", cow, "date", date, "sent");
                            // Passes the index of the record just stored to onProgressUpdate on
                            // the main thread.
                            publishProgress(i);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Records stored before the malformed one stay in the database and appear
                    // after redefine().
                    return "Some vaccinations could not be loaded. The list may be incomplete.";
                }
            }

            return null;
        }

        protected void onProgressUpdate(Integer[] args){

            try{
                // Percentage of records processed, computed from the index; e.g. index 3 of 12
                // records gives 3/12*100 = 25.
                double progress = ((double)args[0]/(double)products.length())*(double)100;
                pDialog.setProgress((int)progress);
            }catch(Exception e){

            }



        }

        @Override
        protected void onCancelled(String s) {
            try{
                pDialog.dismiss();
            }catch(Exception e){

            }

            // Records saved before cancelling are still shown, and retrieve is cleared.
            redefine();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String message) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            redefine();
            if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

    }
    public interface EmptyListener{
        void isEmpty();
        void isPopulated();
    }
}
