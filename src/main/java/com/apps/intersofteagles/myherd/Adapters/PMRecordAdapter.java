/*
 * Lists post-mortem records in a RecyclerView and keeps a separate selection list for
 * multi-select, sending clicks, long clicks and empty-list state to the hosting context, which
 * must implement Interactor. The rows live in populator, which only refreshDb refills, from the
 * local database. load() starts a LoadAllProducts task that requests this user's records from the
 * server on a background thread and stores each one locally marked "sent", showing progress in a
 * dialog. When the task finishes, onPostExecute reloads populator from the database and redraws,
 * so downloaded records reach the screen only through the database.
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
import com.apps.intersofteagles.myherd.Activity.MortalityAcitivy;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an adpater that populates the Records of postmortem
 */

public class PMRecordAdapter extends RecyclerView.Adapter<PMRecordAdapter.Holder>{

    List<PMRecords> populator = new ArrayList<>();
    /**
     * Holds the selected records; rows are matched with contains/remove, so selection relies on
     * PMRecords equality and is kept apart from populator.
     */
    List<PMRecords> selection = new ArrayList<>();

    DbHandler db;
    Context context;
    Interactor interactor;
    LayoutInflater inflater;
    ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();
    JSONArray products;

    public PMRecordAdapter(Context context) {
        this.context=context;
        db=new DbHandler(context);
        inflater= LayoutInflater.from(context);
        // The context must implement Interactor, or this cast throws ClassCastException when the
        // adapter is built.
        interactor= (Interactor) context;

    }



    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final PMRecords item  = populator.get(position);
        holder.result.setText(item.getResults());
        holder.vet.setText(item.getVet());
        // Shows the cost after the currency string resource, for example "Cost: " + symbol +
        // "250".
        holder.cost.setText("Cost: " + context.getResources().getString(R.string.currency) +
                item.getCost());

        holder.name.setText(item.getName());
        MDate mDate=new MDate(item.getDate());
        holder.date.setText(mDate.smartDate());


        // Set on every bind because holders are recycled; otherwise a reused row could keep
        // another record's selection mark.
        holder.select.setVisibility(selection.contains(item)? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interactor.onItemClicked(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                interactor.onItemLongClicked(item);
                return true;
            }
        });


        // Status must not be null, since equals is called on it; "sent" shows the sent icon and
        // any other value shows double_tick.
        if(item.getStatus().equals("sent"))
        {
            ((ImageView)holder.itemView.findViewById(R.id.upload_status)).
                    setImageResource(R.drawable.sent);
        }
        else
        {
            ((ImageView)holder.itemView.findViewById(R.id.upload_status)).
                    setImageResource(R.drawable.double_tick);
        }


    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_pmrecord, parent, false));
    }

    @Override
    public int getItemCount() {
        // Runs whenever RecyclerView asks for the count, so the interactor gets the empty flag
        // (type 0) on each layout pass and not just once.
        interactor.emptyChecker(populator.isEmpty(),0);
        return populator.size();
    }





    /**
     * Adds the record if it is absent and removes it if present, then redraws only the row found
     * by indexOf in populator.
     */
    public void toggleSelection(PMRecords records, int position)
    {
        if(selection.contains(records))
        {
            selection.remove(records);
        }
        else
        {
            selection.add(records);
        }
        notifyItemChanged(populator.indexOf(records));
    }
    /**
     * Clears the selection
     */
    public void clearSelection()
    {
        selection.clear();
        notifyDataSetChanged();
    }

    /**
     * Does the opposite of {{@link #clearSelection()}}
     */
    public void selectAll()
    {
        // Clearing first keeps records from appearing twice in the selection.
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }
    /**
     * Removes the selected records from the displayed list only; the selection list and the
     * database are left as they are.
     */
    public void deleteSelection()
    {
        for (PMRecords record : selection)
        {
            populator.remove(record);
        }
        notifyDataSetChanged();
    }
    public boolean allSelected()
    {
        // Compares sizes only, for example 3 rows with 3 selected gives true; two empty lists also
        // give true.
        return selection.size()==populator.size();
    }
    public List<PMRecords> getSelection()
    {
        // Returns the adapter's own list, so callers that change it change what is shown as
        // selected.
        return selection;
    }
    public void refresh()
    {
        // Goes to the server first, while refreshDb only rereads the local database.
        load();
    }
    public void refreshDb()
    {
        populator.clear();
        // Reads every row that getPMRecords returns when both arguments are null, then calls
        // notifyDataSetChanged so the list redraws.
        List<PMRecords> recordsList=db.getPMRecords(null, null);
        for(PMRecords records:recordsList)
        {
            populator.add(records);
        }
        notifyDataSetChanged();
    }
    class Holder extends RecyclerView.ViewHolder{
        View select;
        TextView result, date, vet, cost, name;
        public Holder(View itemView) {
            super(itemView);
            select=itemView.findViewById(R.id.selected);
            name=(TextView) itemView.findViewById(R.id.name);
            date=(TextView) itemView.findViewById(R.id.date);
            vet=(TextView) itemView.findViewById(R.id.vet);
            cost=(TextView) itemView.findViewById(R.id.cost);
            result=(TextView) itemView.findViewById(R.id.result);
        }
    }
    /**
     * Implemented by the hosting context; the click methods return a boolean, but this adapter
     * ignores it.
     */
    public interface Interactor{
        boolean onItemClicked(PMRecords record);
        boolean onItemLongClicked(PMRecords record);
        void emptyChecker(boolean empty, int type);
    }



    /**
     * Each call starts a new task with its own dialog, which replaces the pDialog field.
     */
    public void load() {
        // loading products in background thread
        new LoadAllProducts().execute();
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

            //Showing a progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            // Keeps the task so the Cancel button can call cancel(true); then onCancelled runs
            // instead of onPostExecute.
            final LoadAllProducts task=this;
            pDialog.setButton(pDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            // The dialog is still created when incognito is true, so the later dismiss calls have
            // an object to act on.
            if(MortalityAcitivy.incognito==false)
                pDialog.show();

        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // The only request parameter is the current user id, sent under the C.farmerID key.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

            // getting JSON string from URL
            String urll="http://www." + MainActivity.URL +
                    ".appspot.com/android_cow_health";

            // A null result, for example when the request fails, skips all storing, and
            // onPostExecute still reloads from the database.
            JSONObject json = jParser.makeHttpRequest(urll, "GET", params);

            DbHandler db=new DbHandler(context);
            String date;
            // Check your log cats for JSON reponse
            if(json!=null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) { }
                // Checking json for if there's any data
                try {
                    // Records are stored only when "success" is 1; a missing key throws
                    // JSONException, which is logged and stops the loop.
                    int success = json.getInt("success");
                    if (success == 1) {
                        // Getting all postmortem records from the list array
                        products = json.getJSONArray("postmortem_data");

                        // looping through all products data in Json array
                        //to download them to the database
                        PMRecords downloaded;
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject obj = products.getJSONObject(i);
                            // Checked once per record, so records stored before a cancel stay in
                            // the database.
                            if(isCancelled()){
                                //isCancelled is true
                                return null;
                            }
                            String results=obj.getString("results");
                            date=obj.getString("date");
                            String cost=obj.getString("cost");
                            String vet=obj.getString("vet");
                            String code=obj.getString("code");
                            String name=obj.getString("name");
                            String id=obj.getString("row_id");
                            String deathId=null;
                            try {
                                // death_id is optional; when it is missing, deathId stays null.
                                deathId=obj.getString("death_id");
                            } catch (Exception e) {
                            }

                            Death death=null;
                            try {
                                // Links the record to a local death through the cow's code; any
                                // failure, such as no cow with that code, leaves death null so the
                                // server's death_id is used.
                                death=db.getDeathByCowId(db.getCowByCode(code).getId());
                            } catch (Exception e) {
                            }

                            //Documenting the postmortem record here
                            downloaded=new PMRecords(null, death!=null? death.getId():deathId, name,
                                    code,date,cost,vet,results,"sent",id);

                            db.addPMRecord(downloaded);

                            //change from unsent to sent
                            String column=death!=null? "id":"idd";
                            // With a local death, the status update matches column "id" against
                            // the death id; otherwise it matches "idd" against the server row_id.
                            String value=death!=null? death.getId():id;
                            db.updateStatus("postmortem_records",column,value,"sent");

                            //setting the progress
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
            // setting progress percentage
            try {
                double prog=progress[0];
                double total=products.length();
                // Example: index 4 of 10 records gives 40%; the last record (index 9) gives 90%,
                // so the bar never reaches 100.
                prog=(prog/total)*100;
                // The catch block swallows errors here, for example when products is null.
                pDialog.setProgress((int) prog);
                pDialog.setMessage("Downloading breeding records..");
            } catch (Exception e) {

            }
        }
        /**
         * Runs on the main thread after cancel; it redraws but does not reread the database, so
         * records saved before the cancel appear only after a later refreshDb.
         */
        protected void onCancelled(String message)
        {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            }
            notifyDataSetChanged();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // Reloads populator from the records the background thread stored.
            refreshDb();
            notifyDataSetChanged();
        }
    }
}
