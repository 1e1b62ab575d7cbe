/*
 * Lists farm calendar events in a RecyclerView, filled from the local database after each download
 * has been stored there. refresh and load start LoadAllProducts. It fetches the farmer's calendar
 * rows on a worker thread, stores each as "sent", and on completion calls refreshDB to reload the
 * whole calendar table into populator. The hosting context must implement Interactor, which
 * receives row clicks, long clicks and an empty-list signal. selection holds the rows the user has
 * marked, and each bound row shows its select view while marked.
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

import com.apps.intersofteagles.myherd.Activity.ExtrasActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.FCalendar;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.Holder> {
    LayoutInflater inflater;
    /**
     * Rows on screen; refreshDB replaces its contents, add appends to it, and deleteSelection
     * trims it.
     */
    List<FCalendar> populator = new ArrayList<>();
    Context context;
    DbHandler db;
    /**
     * Marked rows, filled from populator by toggleSelection and selectAll; it drives each row's
     * select view.
     */
    List<FCalendar> selection = new ArrayList<>();
    Interactor interactor;
    JSONParser jParser = new JSONParser();
    /**
     * The last downloaded array, kept so onProgressUpdate can turn a row index into a percentage.
     */
    JSONArray products;
    /**
     * Built anew in each task's onPreExecute and dismissed in onPostExecute or onCancelled.
     */
    ProgressDialog pDialog;


    public interface Interactor {
        void emptyChecker(boolean isEmpty, int count);

        void onItemClicked(FCalendar p);

        void onItemLongClicked(FCalendar p);
    }

    public CalendarAdapter(Context context) {
        this.context = context;
        db = new DbHandler(context);
        inflater = LayoutInflater.from(context);
        // The cast throws ClassCastException if the context does not implement Interactor.
        interactor = (Interactor) context;
    }
    public void add(FCalendar fCalendar){
        // Appends to the end and redraws the whole list.
        populator.add(fCalendar);
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final FCalendar p = populator.get(position);
        holder.name.setText(p.getEvent());
        // Shows the date in MDate's short form; the cost field is always blanked for calendar
        // rows.
        holder.date.setText(new MDate(p.getDate()).getShort());
        holder.cost.setText("");
        holder.desc.setText(p.getDesc());
        holder.select.setVisibility(selection.contains(p) ? View.VISIBLE : View.GONE);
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
        // Status "sent" shows the sent icon and any other status shows the double tick; getStatus
        // must not return null here.
        if (p.getStatus().equals("sent")) {
            ImageView uploadStatus = (ImageView) holder.itemView.findViewById(R.id.upload_status);
            uploadStatus.setImageResource(R.drawable.sent);
        } else {
            ImageView uploadStatus = (ImageView) holder.itemView.findViewById(R.id.upload_status);
            uploadStatus.setImageResource(R.drawable.double_tick);
        }

    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CalendarAdapter.Holder(inflater.inflate(R.layout.row_extra, parent, false));
    }

    @Override
    public int getItemCount() {
        // Tells the host whether the list is empty each time RecyclerView asks for the count; the
        // count argument passed is always 0.
        interactor.emptyChecker(populator.isEmpty(), 0);
        return populator.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        View select;
        TextView name, date, cost, desc;

        public Holder(View itemView) {
            super(itemView);
            select = itemView.findViewById(R.id.selected);
            name = itemView.findViewById(R.id.name);
            cost = itemView.findViewById(R.id.cost);
            date = itemView.findViewById(R.id.date);
            desc = itemView.findViewById(R.id.desc);
            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.calendar);

        }
    }

    public void toggleSelection(FCalendar p, int position) {
        // Adds p if it is unmarked or removes it if marked, then redraws only its row, found by
        // its index in populator.
        if (selection.contains(p)) selection.remove(p);
        else selection.add(p);
        notifyItemChanged(populator.indexOf(p));
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        selection.clear();
        // Copies every displayed row into the cleared selection, so allSelected then returns true.
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    /**
     * Removes marked rows from the displayed list only; this method changes neither the database
     * nor the selection list.
     */
    public void deleteSelection() {
        for (FCalendar p : selection) {
            populator.remove(p);
        }
        notifyDataSetChanged();
    }

    public boolean allSelected() {
        // Compares sizes only; with both lists empty it returns true.
        return (selection.size() == populator.size());
    }

    public void remove(int position) {}

    public void refresh() {
        // Downloads again from the server; refreshDB, by contrast, only re-reads the local
        // database.
        new LoadAllProducts().execute();
    }

    public List<FCalendar> getSelection() {
        return selection;
    }

    public void refreshDB() {
        populator.clear();
        // Loads every stored calendar row with no filter.
        populator.addAll(db.getCalendars());
        notifyDataSetChanged();
    }


    public void load() {
        new LoadAllProducts().execute();
    }
    public void retrieve(String date1, String date2) {}

    /**
     * Downloads calendar records on a worker thread, stores them in the database, and reports
     * progress in a dialog on the main thread.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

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
            final AsyncTask<String, Integer, String> task = this;
            // The dialog's only button cancels the task with interruption, since
            // setCancelable(false) stops the back key from dismissing it.
            pDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
                    // The dialog is built even in incognito mode so that the later dismiss calls
                    // always have a dialog to act on.
                    if (!ExtrasActivity.incognito) pDialog.show();
        }

        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // A blocking GET with only the farmer id; a null result skips all parsing, and the
            // database stays unchanged.
            JSONObject json = jParser.makeHttpRequest("https://" + MainActivity.URL + ".appspot.com/android_farm_calendar", "GET", params);
            DbHandler db = new DbHandler(context);

            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }
                try {
                    int success = json.getInt("success");
                    // Rows are stored only when success is 1; any other value leaves the database
                    // as it was.
                    if (success == 1) {
                        products = json.getJSONArray("calendar_data");

                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Checked after each element is read, so a cancel stops before that
                            // row is written; rows written earlier stay.
                            if (isCancelled()) {
                                break;
                            }
                            // date, event and desc are required: a missing one throws
                            // JSONException, which ends the loop through the outer catch and keeps
                            // the rows already stored.
                            String date = c.getString("date");
                             String event = c.getString("event");
                             String desc = c.getString("desc");
                            String rid = null;
                            // row_id is optional and stays null when absent.
                            try {
                                rid = c.getString("row_id");
                            } catch (Exception e) {
                            }
                            FCalendar con = new FCalendar(date, event, desc, "sent", rid);
                            // After the insert, the status in the calendar table is also set to
                            // "sent" for the id con.getId() returns.
                            db.addCalendar(con);
                            db.updateStatus("calendar", "idd", con.getId(), "sent");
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
            try {
                double value, maxi;
                value = progress[0];
                // Turns the row index into a percent of the array, e.g. index 3 of 12 rows gives
                // 25; any error here is ignored.
                maxi = products.length();
                value = (value / maxi) * 100;
                pDialog.setProgress((int) value);
                pDialog.setMessage("Downloading records..");
            } catch (Exception e) {

            }
        }

        /**
         * Runs instead of onPostExecute after a cancel; it only dismisses and redraws, so rows
         * stored before the cancel appear after the next refreshDB.
         */
        protected void onCancelled(String file_url) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {

            }
            notifyDataSetChanged();
        }

        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Rebuilds the list from the database, which now holds the downloaded rows along with
            // any already stored.
            refreshDB();
            notifyDataSetChanged();
        }

    }

}
