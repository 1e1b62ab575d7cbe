/*
 * Shows fuel expense records from a local database, supports selecting several items, and can pull
 * records from a remote JSON endpoint into that database. load and refresh both start
 * LoadAllProducts. In the background it sends the current user id as a GET parameter, stores each
 * returned fuel_data entry through DbHandler with status sent, and publishes progress. When it
 * finishes, onPostExecute reloads populator from the database through refreshDB. The Context must
 * implement Interactor, which receives taps, long presses and the empty-state flag, while the
 * selection list drives the marker on each row.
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
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelAdapter extends RecyclerView.Adapter<FuelAdapter.Holder> {
    /**
     * Created in onPreExecute and used by onProgressUpdate, onCancelled and onPostExecute, all of
     * which run on the main thread.
     */
    ProgressDialog pDialog;

    JSONParser jParser = new JSONParser();
    /**
     * Holds the last downloaded fuel_data array; onProgressUpdate divides by its length, so it is
     * set before any progress is published.
     */
    JSONArray products;
    Context context;
    LayoutInflater inflater;

    /**
     * Rows in display order.
     */
    List<Fuel> populator = new ArrayList<Fuel>();
    /**
     * Selected rows; contains and remove match entries through Fuel.equals.
     */
    List<Fuel> selection = new ArrayList<Fuel>();

    Interactor interactor;
    DbHandler db;

    public FuelAdapter(Context context) {
        this.context = context;
        db = new DbHandler(context);
        this.inflater = LayoutInflater.from(context);
        // Throws ClassCastException if the Context does not implement Interactor.
        interactor = (Interactor) context;
    }

    public void add(Fuel fuel) {
        populator.add(fuel);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final Fuel item = populator.get(position);
        holder.name.setText(item.getVehicle());
        holder.date.setText(new MDate(item.getDate()).getShort());
        // Puts the currency string resource directly in front of the cost text, with no separator
        // or number formatting.
        holder.cost.setText(context.getResources().getString(R.string.currency) + item.getCost());
        holder.desc.setText(new MDate(item.getDate()).smartDate());
        // Set on every bind because a recycled holder keeps the previous row's marker visibility.
        holder.select.setVisibility(selection.contains(item) ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(item);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                interactor.onItemLongClicked(item);
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });

        // Status must be non-null; any value other than exactly "sent" gets the double-tick icon.
        if (item.getStatus().equals("sent"))
            ((ImageView) holder.itemView.findViewById(R.id.status)).setImageResource(R.drawable.sent);
        else
            ((ImageView) holder.itemView.findViewById(R.id.status)).setImageResource(R.drawable.double_tick);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_extra, parent, false));
    }

    @Override
    public int getItemCount() {
        // Called on each count query; this adapter always passes code 0, and empty is true when
        // populator has no rows.
        interactor.emptyChecker(populator.isEmpty(), 0);
        return populator.size();
    }

    public void remove(int position) {
    }

    /**
     * position is not used; the row to redraw is found with indexOf, so with equal items the first
     * match is redrawn.
     */
    public void toggleSelection(Fuel item, int position) {
        if (selection.contains(item)) {
            selection.remove(item);
        } else {
            selection.add(item);
        }
        notifyItemChanged(populator.indexOf(item));
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Clearing first keeps duplicates out of the selection.
        selection.clear();
        selection.addAll(populator);
        notifyDataSetChanged();
    }

    public void deleteSelection() {
        // List.remove drops only the first equal element for each selected item, and the selection
        // keeps its entries.
        for (Fuel item : selection)
            populator.remove(item);
        notifyDataSetChanged();
    }

    public boolean allSelected() {
        // Compares sizes only, so it is true for two empty lists and depends on selection holding
        // nothing outside populator.
        return selection.size() == populator.size();
    }

    public void retrieve(String from, String to) {
    }

    public void refresh() {
        new LoadAllProducts().execute();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Fuel> getSelection() {
        return selection;
    }

    /**
     * Clearing first means repeated calls replace the rows instead of duplicating them; getFuels
     * is called with two null arguments.
     */
    public void refreshDB() {
        populator.clear();
        populator.addAll(db.getFuels(null, null));
        notifyDataSetChanged();
    }

    public void load() {
        new LoadAllProducts().execute();
    }

    /**
     * Runs the download in steps: onPreExecute builds the dialog, doInBackground fetches and
     * stores the records, onProgressUpdate moves the bar, and onPostExecute or onCancelled
     * finishes.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {
        /**
         * Before starting background thread Show Progress Dialog
         */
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
            // The anonymous listener needs the task itself; cancel(true) interrupts the worker,
            // and the loop checks isCancelled between items.
            final LoadAllProducts task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    task.cancel(true);
                }
            });
            // In incognito mode the dialog is built but never shown, and later progress and
            // dismiss calls act on that hidden dialog.
            if (!ExtrasActivity.incognito)
                pDialog.show();
        }

        /**
         * getting All products from url
         */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The user id is sent under the parameter name held in C.farmerID, so the request
            // names the current user.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest("http://www." + MainActivity.URL + ".appspot.com/android_expenses", "GET", params);
            // A separate DbHandler is opened on the worker thread instead of using the adapter's
            // db field.
            DbHandler dbHandler = new DbHandler(context);
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {

                }
                try {
                    // Any value but 1 leaves the database untouched; a missing key makes getInt
                    // throw JSONException, which is caught below.
                    int success = json.getInt("success");

                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray("fuel_data");
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Checked after the item is read but before it is stored, so a cancel
                            // stops before that row is written while earlier rows stay in the
                            // database.
                            if (isCancelled())
                                break;
                            // Storing each json item in variable
                            String date = c.getString("date");
                            String name = c.getString("vehicle");
                            String cost = c.getString("cost");
                            // row_id is optional: if getString throws, the exception is ignored
                            // and rowid stays null.
                            String rowid = null;
                            try {
                                rowid = c.getString("row_id");
                            } catch (Exception ex) {

                            }
                            Fuel f = new Fuel(date, name, cost, "sent", rowid);
                            dbHandler.addFuel(f);
                            dbHandler.updateStatus("fuel", "idd", f.getId(), "sent");
                            // Publishes the zero-based index, which onProgressUpdate turns into a
                            // percentage.
                            publishProgress(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void onProgressUpdate(Integer... i) {
            try {
                // Index i of n items gives i/n*100, so with 4 items the bar shows 0, 25, 50 and 75
                // before the dialog closes; errors here, such as a null products array, are
                // ignored.
                double progress = ((double) i[0] / (double) products.length()) * 100;
                pDialog.setProgress((int) progress);
                pDialog.setMessage("Downloading records..");
            } catch (Exception e) {

            }
        }

        @Override
        protected void onCancelled(String s) {
            try {
                // Guarded so that a failing dismiss cannot skip the redraw below.
                pDialog.dismiss();
            } catch (Exception e) {

            }
            // Only redraws the current list; rows stored before the cancel appear after the next
            // refreshDB.
            notifyDataSetChanged();
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Reloads from the database so the rows stored in the background appear; refreshDB
            // already notifies, so the following call is a second full refresh.
            refreshDB();
            notifyDataSetChanged();
        }

    }

    /**
     * Must be implemented by the Context passed to the constructor.
     */
    public interface Interactor {
        void onItemClicked(Fuel item);

        void onItemLongClicked(Fuel item);

        /**
         * empty is true when populator has no rows; this adapter always passes code 0.
         */
        void emptyChecker(boolean empty, int code);
    }

    class Holder extends RecyclerView.ViewHolder {
        View select;
        TextView name, date, desc, cost;

        /**
         * The fuel icon is set once when the holder is created rather than on each bind, since it
         * is the same for every row.
         */
        public Holder(View itemView) {
            super(itemView);
            // The selection marker whose visibility onBindViewHolder sets from the selection list.
            select = itemView.findViewById(R.id.selected);
            name = (TextView) itemView.findViewById(R.id.name);
            cost = (TextView) itemView.findViewById(R.id.cost);
            date = (TextView) itemView.findViewById(R.id.date);
            desc = (TextView) itemView.findViewById(R.id.desc);
            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.fuel);
        }

    }
}
