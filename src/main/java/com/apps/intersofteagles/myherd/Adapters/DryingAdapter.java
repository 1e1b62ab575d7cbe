/*
 * Lists drying records for the signed-in farmer in a RecyclerView, with multi-select and a server
 * sync. load starts an AsyncTask that fetches records as JSON, converts each with Gson, marks it
 * sent and stores it in the local database. When the task finishes or is cancelled, refreshDb
 * reloads the whole list from that database on the main thread. Selection lives in a second list
 * that binding reads to show or hide each row's marker, and taps go to the hosting context through
 * Interactor.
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
import com.apps.intersofteagles.myherd.POJOs.Drying;
import com.apps.intersofteagles.myherd.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DryingAdapter extends RecyclerView.Adapter<DryingAdapter.Holder>{

    /**
     * Rows on screen, filled from the database by refreshDb.
     */
    List<Drying> populator=new ArrayList<>();
    /**
     * Chosen rows; membership is tested with List.contains, so it depends on how Drying defines
     * equals.
     */
    List<Drying> selection=new ArrayList<>();
    LayoutInflater inflater;
    private boolean plus=true;
    JSONParser jParser = new JSONParser();
    Context context;
    /**
     * Set by the background task and read by onProgressUpdate to turn the loop index into a
     * percentage.
     */
    JSONArray products = null;
    ProgressDialog pDialog;
    Interactor interactor;
    DbHandler db;

    public DryingAdapter(Context context) {
        this.context=context;
        db=new DbHandler(context);
        inflater=LayoutInflater.from(context);
        // The context must implement Interactor, otherwise construction fails with a
        // ClassCastException.
        interactor=(Interactor) context;

    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Drying p=populator.get(position);
        holder.name.setText(p.getInsemination());
        holder.date.setText(new MDate(p.getDate()).smartDate());
        holder.remark.setText(p.getRemarks());
        // The marker follows the selection only on rebind, which is why each selection method
        // below notifies after changing it.
        holder.select.setVisibility(selection.contains(p)?View.VISIBLE:View.GONE);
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
        // Records downloaded by the task carry status "sent" and get that icon; any other status,
        // including null, shows the double tick.
        if("sent".equals(p.getStatus()))
            holder.status.setImageResource(R.drawable.sent);
        else
            holder.status.setImageResource(R.drawable.double_tick);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.row_drying,parent,false);
        return new Holder(view);
    }

    @Override
    public int getItemCount() {
        // Runs on every count query, so the host hears whether the list is empty each time
        // RecyclerView asks, always with index 0.
        interactor.emptyChecker(populator.isEmpty(),0);
        return populator.size();
    }
    /**
     * The position argument is not used; the row to redraw is looked up with indexOf on the
     * displayed list.
     */
    public void toggleSelection(Drying t,int position){
        if (selection.contains(t))
            selection.remove(t);
        else
            selection.add(t);
        this.notifyItemChanged(populator.indexOf(t));
    }
    public void clearSelection(){
        selection.clear();
        this.notifyDataSetChanged();
    }
    public void selectAll(){
        selection.clear();
        selection.addAll(populator);
        this.notifyDataSetChanged();
    }
    /**
     * Removes the chosen rows from the displayed list only; the selection list and the database
     * keep them, so the next refreshDb brings them back.
     */
    public void deleteSelection(){
        for (Drying p:selection
                ) {
            populator.remove(p);
        }
        this.notifyDataSetChanged();
    }
    /**
     * Compares sizes only, e.g. 3 selected of 3 shown gives true.
     */
    public boolean allSelected(){
        return selection.size()==populator.size();
    }
    class Holder extends RecyclerView.ViewHolder{
        View select;
        ImageView status;
        TextView name,date,remark;
        public Holder(View view) {
            super(view);
            select=view.findViewById(R.id.selected);
            name=(TextView)view.findViewById(R.id.name);
            date=(TextView)view.findViewById(R.id.date);
            remark=(TextView)view.findViewById(R.id.rem);
            status=(ImageView)view.findViewById(R.id.status);
        }
    }
    public List<Drying> getPopulator(){
        return populator;
    }
    public List<Drying> getSelection(){
        return selection;
    }

    /**
     * Same as load; each call starts a new download task.
     */
    public void refresh(){
        load();
    }

    public void refreshDb(){
        populator.clear();
        // Passes null for both arguments of getDryings and takes every record it returns,
        // replacing the whole list.
        for(Drying b:db.getDryings(null, null))
            populator.add(b);
        notifyDataSetChanged();
    }

    public void load(){
        new LoadAllProducts().execute();
    }

    public void setPlus(boolean plus){
        this.plus=plus;
    }


    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Kept so the dialog's Cancel button can cancel this task from inside its listener.
            final AsyncTask task=this;
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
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
            // In incognito mode the download runs with no visible dialog, but the dialog is still
            // built, so the later dismiss calls have an object.
            if(!BreedingActivity.incognito)
                pDialog.show();
            }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List params = new ArrayList();
            // The farmer's ID is the only request parameter, sent with GET.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest("https://www." + MainActivity.URL +
                    ".appspot.com/android_cow_drying", "GET", params);

            DbHandler db=new DbHandler(context);
            // A null response skips parsing, and onPostExecute still reloads whatever the database
            // already holds.
            if(json!=null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }
                try {
                    int success = json.getInt("success");

                    // Any success value other than 1 leaves the database unchanged.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray("drying_data");
                        // looping through All Products
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        Gson gson = new Gson();
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject o = products.getJSONObject(i);
                            // Checked per record so cancelling stops the loop between inserts;
                            // records already added stay in the database.
                            if(isCancelled())
                                break;
                            Drying t = gson.fromJson(o.toString(), Drying.class);
                            // Marks each downloaded record as sent, which selects the sent icon
                            // when it is bound.
                            t.setStatus("sent");
                            db.addDrying(t);
                            // Passes the zero-based index, so the bar stays below 100 during the
                            // loop.
                            publishProgress(i);
                        }
                        if (populator.size() > 0) {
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
                // Percentage of records stored: with 20 records and index 5, 5 / 20 * 100 gives
                // 25. Any exception here, such as products being null, is swallowed.
                pDialog.setProgress((int) ((Double.valueOf(progress[0]) / Double.valueOf(products.length())) * 100));
                pDialog.setMessage("Downloading breeding records..");
            }catch (Exception e){}

        }
        /**
         * Runs instead of onPostExecute once the task is cancelled, and still reloads from the
         * database so partly downloaded rows appear.
         */
        protected void onCancelled(String result){

                try {
                    pDialog.dismiss();
                }
                catch (Exception e){}
                refreshDb();
            }
        /**
         * After completing background task
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products

            pDialog.dismiss();
            // refreshDb already notifies, so the next line redraws a second time.
            refreshDb();
            notifyDataSetChanged();

        }
    }

    /**
     * Implemented by the hosting context; emptyChecker gets the empty flag and an index, which
     * this adapter always passes as 0.
     */
    public interface Interactor{
        void onItemClicked(Drying p);
        void onItemLongClicked(Drying p);
        void emptyChecker(boolean empty, int index);
    }

}
