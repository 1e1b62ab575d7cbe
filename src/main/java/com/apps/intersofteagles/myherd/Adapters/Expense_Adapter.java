/*
 * Shows expense records in a RecyclerView, filling its list from the local database and, when
 * needed, downloading records from the server in a background task that writes them to the
 * database before the list is reloaded. The constructor loads every stored expense; retrieve sets
 * a date range, reloads just those dates and downloads only when fewer distinct dates are held
 * locally than DbHandler.getDays reports for the range. The retrieve flag and the date1/date2
 * fields are shared by refreshFromDatabase, the download task and redefine, which clears the flag
 * after each reload. Clicks go to the hosting context, which must implement ClickListener, and
 * picked rows are tracked in a separate selection list.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.Expenses_list;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Expense_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    String[] cat={"Salt","Feeds","Hay","Medicine","Hay","Salt","Medicine"};
    DbHandler db;
    private ProgressDialog pDialog;
    private static String url_retrieve_products = "https://www."+ MainActivity.URL+".appspot.com/android_expenses";

    private static String url_all_products = "https://www."+MainActivity.URL+".appspot.com/android_expenses";
    JSONParser jParser = new JSONParser();
    /**
     * When true, database reads and server requests are limited to date1..date2; when false, all
     * expenses are read and requested.
     */
    private boolean retrieve = false;
    JSONArray products = null;
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_TABLE = "expenses_data";
    private static final String TAG_NAME = "item";
    private static final String TAG_DATE = "date";

    private static final String COST = "cost";
    private String date1,date2;

    /**
     * getItemViewType always returns EXPENSE, so the EXPENSE branch of onBindViewHolder handles
     * every row.
     */
    private static final int EXPENSE=0,STOCK=1;
    /**
     * populator holds the rows shown, in database order; selection holds the expenses the user
     * picked, matched through equals by contains and remove.
     */
    List<Expense> populator=new ArrayList<>();
    List<Expense> selection=new ArrayList<>();
    LayoutInflater inflater;
    ClickListener clickListener;
    public Expense_Adapter(Context context) {
        this.context = context;
        inflater=LayoutInflater.from(context);
        // The context is cast to ClickListener, so a context that does not implement it throws
        // ClassCastException here.
        clickListener=(ClickListener)context;
        db=new DbHandler(context);
        // retrieve is still false at this point, so every stored expense is loaded.
        refreshFromDatabase();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both branches inflate expense_row, so every row uses the same layout whatever its view
        // type.
        if(viewType!=EXPENSE)
            return new Holder(inflater.inflate(R.layout.expense_row, parent, false));
        else
            return new Holder(inflater.inflate(R.layout.expense_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if(holder.getItemViewType()==EXPENSE){
            Holder hold=(Holder)holder;
            final Expense expense=populator.get(position);
            hold.category.setText(expense.getItem());

            hold.desc.setText(expense.getCategory());
            // Cost goes through number(), so a stored "12500" shows as "12,500".
            hold.cost.setText(number(expense.getCost()));
            hold.date.setText(DbHandler.displayDate(expense.getDate()));
            hold.layout.setTag(R.id.holder,hold);
            hold.layout.setTag(R.id.object,expense);


            hold.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The position is read when the click happens rather than taken from bind
                        // time, so it stays current if rows move after binding.
                        clickListener.onExpenseClicked(expense,hold.getAdapterPosition());
                }
            });

            hold.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                        clickListener.onExpenseLongClicked(expense,hold.getAdapterPosition());
                        return true;
                }
            });


            // Only the exact status "sent" shows the sent icon; any other status shows the double
            // tick.
            if(expense.getStatus().equals("sent"))
                hold.status.setImageResource(R.drawable.sent);
            else
                hold.status.setImageResource(R.drawable.double_tick);


            if(selection.contains(expense))
                hold.selected.setVisibility(View.VISIBLE);
            else
                hold.selected.setVisibility(View.GONE);
        }

    }
    public  List<Expense> getSelection(){
        return selection;
    }
    public List<Expense> getList(){
        return populator;
    }

    @Override
    public int getItemCount() {
        // RecyclerView reads the count often, so the static placeholder toggle and emptyCheck run
        // on each read; Expenses_list.placeholder must already be set when the list is laid out.
        if(populator.size()==0){
            Expenses_list.placeholder.setVisibility(View.VISIBLE);
        }else{
            Expenses_list.placeholder.setVisibility(View.GONE);
        }
        clickListener.emptyCheck();

        return populator.size();
    }

    /**
     * Runs when a download finishes or is cancelled: reloads with the current range so records
     * stored by the task appear, then clears retrieve so later reloads read all dates.
     */
    public void redefine(){
        notifyDataSetChanged();
        refreshFromDatabase();
        if(retrieve){
            retrieve=false;
        }
    }
    /**
     * retrieve is normally false here, so the download that follows asks the server for all
     * expenses, not a range.
     */
    public void refresh(){

        refreshFromDatabase();
        new LoadAllProducts().execute();
    }
    /**
     * A single day is a range whose start and end are the same date.
     */
    public void filterDate(String date){
        populator.clear();
        retrieve(date,date);
    }

    // Reloads the list from the local database and returns the number of distinct dates
    public int refreshFromDatabase(){
        List<String> entries=new ArrayList<>();
        populator.clear();
        // With retrieve set, only date1..date2 is read; otherwise "ALL" is passed with no end
        // date. Example: three expenses on two different days return 2.
        for (Expense expense:db.getExpenses(retrieve?date1:"ALL",retrieve?date2:null,EXPENSE)) {
            populator.add(expense);
            if(!entries.contains(expense.getDate())){
                entries.add(expense.getDate());
            }
        }
        notifyDataSetChanged();

        return entries.size();
    }
    /**
     * Implemented by the hosting context; emptyCheck is called from getItemCount.
     */
    public interface ClickListener{
        void onExpenseClicked(Expense expense,int position);
        void onExpenseLongClicked(Expense expense,int position);
        void emptyCheck();
    }
    /**
     * Replaces the shown rows only; the database and the selection are left unchanged.
     */
    public void addAll(List<Expense> expenses){
        populator.clear();
        populator.addAll(expenses);
        notifyDataSetChanged();
    }

    class Holder extends RecyclerView.ViewHolder{
        TextView category,desc,date,cost;
        View selected;
        RelativeLayout layout;
        ImageView status;
        public Holder(View itemView) {
            super(itemView);
            category=itemView.findViewById(R.id.expense_category);
            desc=itemView.findViewById(R.id.expense_desc);
            date=itemView.findViewById(R.id.expense_date);
            cost=itemView.findViewById(R.id.expense_cost);
            status=itemView.findViewById(R.id.status);
            selected=itemView.findViewById(R.id.selected);
            layout=itemView.findViewById(R.id.layout);
        }
    }
    /**
     * Example: a range that getDays counts as 7 days with local records on 5 distinct dates gives
     * 5 < 7, so a download runs with the flag still set and sends the dates. If all 7 dates are
     * present, the flag is cleared at once.
     */
    public void retrieve(String date1,String date2){
        this.date1=date1;
        this.date2=date2;
        retrieve=true;
        int entries=refreshFromDatabase();
        if(entries<DbHandler.getDays(date1,date2)){
            new LoadAllProducts().execute();
        }else if(retrieve){
            retrieve=false;
        }
    }

    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Kept so the dialog's Cancel button can cancel this task.
            final LoadAllProducts task=this;
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Loading expenses...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            // cancel(true) makes doInBackground stop at its next isCancelled check; onCancelled
            // then dismisses the dialog and reloads.
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            pDialog.show();
        }

        /**
         * getting All products from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // The date range is sent only while retrieve is set, which also selects the request
            // URL below.
            if(retrieve){
                params.add(new BasicNameValuePair("date1",date1));
                params.add(new BasicNameValuePair("date2",date2));
            }
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(retrieve?url_retrieve_products:url_all_products, "GET",
                    params);
            // A null response stores nothing; onPostExecute still dismisses the dialog and
            // reloads.
            if(json!=null) {
                // Check your log cat for JSON reponse
                try {
                    Log.i("All Products: ", json.toString());
                }catch (Exception e){}

                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt(TAG_SUCCESS);

                    // Any success value other than 1 leaves the database unchanged.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_TABLE);
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                                    JSONObject c = products.getJSONObject(i);
                                    if(isCancelled())
                                        return null;
                            String cost = c.getString(COST);
                                    String name = c.getString(TAG_NAME);
                                    String date = c.getString(TAG_DATE);
                                    // row_id falls back to "none" and category to "Other Expenses"
                                    // when the field is absent or null.
                                    String row_id = "none";
                                    try {
                                        row_id = c.getString("row_id");
                                    }catch (Exception e){}
                                    String category="Other Expenses";
                                    try {
                                        if(!c.isNull("category"))
                                            category = c.getString("category");
                                    }catch (Exception e){}

                                    Expense expense = new Expense(date,name, cost, "sent", row_id, category);
                                    // Each downloaded record is stored and then marked sent,
                                    // matched by its name and date.
                                    db.addExpense(expense);
                                    db.updateStatus("expense_records", "name", name, "date", date, "sent");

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
            // Set the Progress Dialog update
            try {
                // The record index is scaled to the dialog's 0..100 range; index 4 of 10 records
                // gives 40. An exception, such as from a null array, is swallowed.
                double progress = (values[0] / ((double) products.length())) * 100;
                pDialog.setProgress((int) progress);

            }catch (Exception e){}
        }
        @Override
        protected void onCancelled(String s) {
            try {
                pDialog.dismiss();
            }catch (Exception e){}
            // Records stored before the cancel are kept, so reloading shows them.
            redefine();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
                redefine();
        }

    }
    /**
     * Parses the text as a double and formats it with thousands grouping and no decimals, so
     * "1234.6" becomes "1,235"; text that does not parse is returned unchanged.
     */
    public String number(String string){
        try {
            DecimalFormat myFormatter = new DecimalFormat("#,###");
            string = myFormatter.format(Double.valueOf(string));
        } catch (Exception e) {
        }
        return string;
    }

    @Override
    public int getItemViewType(int position) {
        return EXPENSE;
    }

    public void toggleSelection(Expense expense,int position){
        if(selection.contains(expense))
            selection.remove(expense);
        else
            selection.add(expense);
        // Only the tapped row is redrawn to show or hide its selection mark.
        notifyItemChanged(position);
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
     * Removes picked rows from the shown list only; the database and the selection list are not
     * changed.
     */
    public void deleteSelection(){
        for (Expense expense:selection
             ) {
            populator.remove(expense);
        }
        notifyDataSetChanged();
    }
    public boolean allSelected(){
        // Compares sizes only, so it is true for an empty list with nothing selected.
        return selection.size()==populator.size();
    }
}
