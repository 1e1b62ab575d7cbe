/*
 * Lists feeding programs in a RecyclerView, one row per program showing its item id, total
 * quantity with the stock unit, and group. The list starts empty; refreshDB fills it from the
 * local database, add appends a single program, and refresh or load start a background download
 * that stores the server's programs in the database and then calls refreshDB. The hosting context
 * must implement Interactor, which receives clicks, long clicks and an empty-state callback on
 * each count read. Picked programs are kept in a separate selection list used by toggle,
 * select-all and delete.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.FeedingActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.FProgram;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FProgramAdapter extends RecyclerView.Adapter<FProgramAdapter.Holder> {
    Context context;
    /**
     * populator holds the shown programs; selection holds the ones the user picked, matched
     * through equals.
     */
    List<FProgram> populator=new ArrayList<>(),selection= new ArrayList<>();
    DbHandler db;
    /**
     * Set by the download task and read on the main thread by onProgressUpdate to scale progress.
     */
    JSONArray products;
    LayoutInflater inflater;
    Interactor interactor;
    ProgressDialog pDialog;
    JSONParser jParser=new JSONParser();

    public FProgramAdapter(Context context) {
        this.context = context;
        db=new DbHandler(context);
        inflater=LayoutInflater.from(context);
        // The context is cast to Interactor, so a context that does not implement it throws
        // ClassCastException here.
        interactor=(Interactor)context;
    }
    /**
     * Appends to the shown list only; nothing is written to the database.
     */
    public void add(FProgram program){
        populator.add(program);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_extra,parent,false));
    }


    @Override
    public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        final FProgram program=populator.get(position);
        // Looks up the stock item on every bind to find its unit. Example: quantity 50 with unit
        // "kg" shows "50 kg"; with no stock record it shows just "50".
        Stock stock=db.getSingleStock(program.getItem_id());
        holder.name.setText(program.getItem_id());
        // Cleared explicitly because recycled holders may still carry text from an earlier row.
        holder.date.setText("");
        holder.cost.setText(""+program.getTotal_quantity()+(stock!=null?" "+(stock.getUnit()!=null?stock.getUnit():""):""));
        holder.desc.setText(program.getGroup());
        if(selection.contains(program))
            holder.select.setVisibility(View.VISIBLE);
        else
            holder.select.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(program);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                interactor.onItemLongClicked(program);

                return true;//if false it will propagate to onClick and immediately perf an onclick action after this
            }
        });

        // Only the exact status "sent" shows the sent icon; any other value shows the double tick.
        if(program.getStatus().equals("sent")) {
            ((ImageView)holder.itemView.findViewById(R.id.status)).setImageResource(R.drawable.sent);
        } else{
            ((ImageView)holder.itemView.findViewById(R.id.status)).setImageResource(R.drawable.double_tick);
        }
    }

    @Override
    public int getItemCount() {
        // Reports emptiness with identifier 0 on every count read, so the host can tell this list
        // apart from others it watches.
        interactor.emptyChecker(populator.isEmpty(),0);
        return populator.size();
    }
    public interface Interactor{
        void onItemClicked(FProgram program);
        void onItemLongClicked(FProgram program);
        void emptyChecker(boolean empty,int identifier);
    }

    /**
     * The program icon is set once when the holder is created, since every row uses the same one.
     */
    class Holder extends RecyclerView.ViewHolder{
        View select;
        TextView name,cost,date,desc;
        public Holder(View itemView) {
            super(itemView);
            select=itemView.findViewById(R.id.selected);
            name=itemView.findViewById(R.id.name);
            cost=itemView.findViewById(R.id.cost);
            date=itemView.findViewById(R.id.date);
            desc=itemView.findViewById(R.id.desc);
            ((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.program);

        }
    }

    public void toggleSelection(FProgram program,int position){
        if(selection.contains(program))
            {selection.remove(program);}
        else
            selection.add(program);
        // Redraws the row by the program's index in populator rather than by the position
        // argument.
        notifyItemChanged(populator.indexOf(program));

    }
    public void clearSelection(){
        selection.clear();
        notifyDataSetChanged();
    }
    /**
     * Selection is cleared first so programs are not added twice.
     */
    public void selectAll(){
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }
    /**
     * Removes picked programs from the shown list only; the database and the selection list are
     * not changed.
     */
    public void deleteSelection(){
        for (FProgram program:selection
             ) {
            populator.remove(program);
        }
        notifyDataSetChanged();
    }
    public boolean allSelected(){
        return selection.size()==populator.size();
    }
    public void remove(int position) {
    }
    /**
     * Starts the same download as load; the list updates only when the task finishes.
     */
    public void refresh(){
        new LoadAllProducts().execute();
    }

    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            final LoadAllProducts task=this;
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });

            // The dialog is always built, so later dismiss calls work, but shown only when
            // FeedingActivity.incognito is false.
            if(!FeedingActivity.incognito)
                pDialog.show();
        }
        protected void onProgressUpdate(Integer... values) {
            // Set the Progress Dialog update
            try {
                double progress = (values[0] / ((double) products.length())) * 100;
                pDialog.setProgress((int) progress);
                pDialog.setMessage("Downloading records..");

            }catch (Exception e){}
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Only the farmer id is sent, so the server returns all of that farmer's programs.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // getting JSON string from URL

            JSONObject json = jParser.makeHttpRequest("https://www."+MainActivity.URL+".appspot.com/android_farmers_feeding_program", "GET",
                    params);
            // A separate DbHandler is opened for writes made on the background thread.
            DbHandler db2 = new DbHandler(context);
            if (json != null) {
                // Check your log cat for JSON reponse
                try {
                    Log.i("All Products: ", json.toString());
                }catch (Exception e){

                }
                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt("success");

                    // Any success value other than 1 leaves the database unchanged.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray("programs_data");
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products
                        for (int i = 0; i < products.length(); i++)
                        {
                            JSONObject c = products.getJSONObject(i);
                            if(isCancelled())
                                return null;
                            // Each of these fields must be present; a missing one throws
                            // JSONException, which ends the loop while keeping records already
                            // stored.
                            String date = c.getString("date");
                            String animals= c.getString("no_of_cows");
                            String quantityPer= c.getString("quantity_per_head");
                            String total= c.getString("total_quantity");
                            String cost= c.getString("cost");
                            c.getString("item");
                            String idd= c.getString("item_id");
                            String group= c.getString("group");

                            // rowID stays null when the record has no row_id.
                            String rowID=null;

                            try {
                                rowID=c.getString("row_id");
                            }catch (Exception e){

                            }

                            // Downloaded programs are stored with status "sent".
                            FProgram fProgram=  new FProgram(idd,group,total,"sent",rowID,animals,quantityPer,cost,date);


                            db2.addProgram(fProgram);
                            // The stored program is then marked sent, matched by its id.
                            db2.updateStatus("feed_program", "idd", fProgram.getId(), "sent");

                            // onProgressUpdate turns this index into a percentage; index 2 of 8
                            // records gives 25.
                            publishProgress(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            return null;
        }
        @Override
        protected void onCancelled(String s) {
            try {
                pDialog.dismiss();
            }catch (Exception e){}

            // Only redraws; programs stored before the cancel appear after the next refreshDB.
            notifyDataSetChanged();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // Re-reads the database so the downloaded programs replace the shown list.
            refreshDB();
            notifyDataSetChanged();

        }

    }

    public List<FProgram> getSelection() {
        return selection;
    }

    /**
     * Replaces the shown list with every feeding program in the database; the selection is left as
     * it is.
     */
    public void refreshDB(){
        populator.clear();
        populator.addAll(db.getFeedingPrograms());
        notifyDataSetChanged();
    }

    public void retrieve(String startDate, String endDate) {
        Log.e("DATES",startDate+endDate);
    }
    public void load(){
        new LoadAllProducts().execute();
    }

}
