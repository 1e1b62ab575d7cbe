/*
 * Shows either a list of staff or a list of advances in a single RecyclerView, using one populator
 * list whose objects are all Staff or all Advance; getItemViewType picks the row layout from each
 * object's class. A refresh fetches the chosen list from the server on a background AsyncTask and
 * writes each returned row into the local DbHandler database. Back on the main thread, it reloads
 * populator from that database. The static inStaff flag records which list was loaded last, so
 * refresh() knows which fetch to repeat. Taps, menus and dialogs call back into the hosting
 * Context, and deletions go to the local database plus a deletion record.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.StaffActivity;
import com.apps.intersofteagles.myherd.Commoners.BackThreads;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Advance;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Staff_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by both loading tasks: each task's onPreExecute replaces it with a new dialog, and
     * progress updates and dismissals act on the latest one.
     */
    private ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();
    /**
     * Holds the JSON array from the latest successful fetch, staff or advances; onProgressUpdate
     * divides by its length to get a percentage.
     */
    JSONArray products = null;
    StaffListener listener;
    /**
     * The host is MainActivity.URL followed by .appspot.com; both endpoints are queried with GET
     * and the user id parameter.
     */
    private static String url_all_products = "https://" + MainActivity.URL +
            ".appspot.com/android_staff";
    private static String url_all_advances = "https://" + MainActivity.URL +
            ".appspot.com/android_employee_advances";


    /**
     * Keys of the server reply: success must be 1, and rows sit under staff_data for staff or
     * advances_data for advances.
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_TABLE = "staff_data";
    private static final String TAG_TABLE2 = "advances_data";

    private static final String TAG_NAME = "name";
    private static final String ID = "id";
    private static final String CONTACT = "contact";
    private static final String DEPT = "dept";
    private static final String SALARY = "salary";
    private static final String TAG_AMOUNT = "amount";
    private static final String TAG_DATE = "date";
    

    /**
     * Implemented by the hosting Context; receives the staff member chosen through the Edit menu
     * item.
     */
    public interface StaffListener {
        void editStaff(Staff staff);
    }

    public interface ClickListener {
        void onClick(Staff s);
    }

    /**
     * Lets the host show an empty or populated state, driven from getItemCount, and a loading
     * state while a fetch runs.
     */
    public interface EmptyListener {
        void isEmpty();
        void isPopulated();
        void onLoading(boolean isLoading);
    }

    Context context;
    EmptyListener emptyListener;
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int STAFF = 0;
    private static final int ADVANCES = 1;
    /**
     * Refresh methods clear this list and fill it with one kind of object only, Staff or Advance.
     */
    List<Object> populator = new ArrayList<>();

    FragmentManager manager;
    DbHandler db;
    LayoutInflater inflater;
    ClickListener clickListener;
    /**
     * Static, so every adapter instance shares it; it is true after a staff load and false after
     * an advances load, and each constructor resets it to true.
     */
    private static boolean inStaff;

    /**
     * Row tap: the bound Staff travels in the view's tag, set in onBindViewHolder, and is handed
     * to the host's ClickListener.
     */
    View.OnClickListener clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clickListener.onClick((Staff) view.getTag());
        }
    };

    /**
     * Overflow button tap: reads the Staff from the tag and opens the options menu anchored on the
     * button.
     */
    View.OnClickListener clicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Staff staff = (Staff) view.getTag();
            popup(view, staff);

        }
    };

    /**
     * Creates its own DbHandler for loads and deletes and resets the shared mode to staff; the
     * list stays empty until a refresh method runs.
     */
    public Staff_adapter(Context context, FragmentManager manager) {
        this.context = context;
        this.manager = manager;
        db = new DbHandler(context);
        inStaff = true;
        // These casts throw ClassCastException unless the Context implements ClickListener,
        // EmptyListener and StaffListener.
        clickListener = (ClickListener) context;
        emptyListener = (EmptyListener) context;
        inflater = LayoutInflater.from(context);
        listener = (StaffListener) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        RecyclerView.ViewHolder viewHolder;
        View view;
        switch (i){
            case STAFF:
                view = inflater.inflate(R.layout.staff_row, viewGroup, false);
                viewHolder = new Holder(view);
                break;
            case ADVANCES:
                view = inflater.inflate(R.layout.advances_row, viewGroup, false);
                viewHolder = new AdvanceHolder(view);
                break;
            // Unknown view types fall back to the staff layout.
            default:
                view = inflater.inflate(R.layout.staff_row, viewGroup, false);
                viewHolder = new Holder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        if (populator.get(position) instanceof Staff){
            return STAFF;
        } else if (populator.get(position) instanceof Advance){
            return ADVANCES;
        }

        // Objects of any other class are also treated as staff rows.
        return STAFF;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        switch (holder.getItemViewType()){
            case STAFF:
                // Tags and listeners are set on every bind because row views are recycled; a stale
                // tag would send a tap to a different person.
                final Staff staff = (Staff) populator.get(i);
                ((Holder) holder).name.setText(staff.getName());
                ((Holder) holder).dept.setText(staff.getDept());

                ((Holder) holder).root.setTag(staff);
                ((Holder) holder).root.setOnClickListener(clicked);

                ((Holder) holder).overflow.setTag(staff);
                ((Holder) holder).overflow.setOnClickListener(clicker);

                // getStatus must not be null here; "sent" shows the sent icon and any other value
                // shows the double tick.
                if (staff.getStatus().equals("sent")){
                    ((Holder) holder).status.setImageResource(R.drawable.sent);
                } else {
                    ((Holder) holder).status.setImageResource(R.drawable.double_tick);
                }

                break;
            case  ADVANCES:
                // The amount string must parse as a number or parseDouble throws; an amount of
                // 1500 displays as 1,500 through getNumber.
                final Advance advance = (Advance) populator.get(i);
                ((AdvanceHolder) holder).amount.setText(getNumber(Double.valueOf(Double.parseDouble(advance.getAmount()))));
                ((AdvanceHolder) holder).date.setText(DbHandler.displayDate(advance.getDate()));
                ((AdvanceHolder) holder).name.setText(advance.getName());

                ((AdvanceHolder) holder).root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The inner root view and the whole row both open the same delete dialog
                        // for this advance.
                        advancePopup(advance);
                    }
                });

                ((AdvanceHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        advancePopup(advance);
                    }
                });

                if (advance.getStatus().equals("sent")){
                    ((AdvanceHolder) holder).status.setImageResource(R.drawable.sent);
                } else {
                    ((AdvanceHolder) holder).status.setImageResource(R.drawable.double_tick);
                }
                break;
        }

    }

    /**
     * Offers a single Delete choice. Picking it deletes the advance locally by name and date and
     * records its id in the deletion log under advances. It then drops the advance from the
     * current list without reloading the database.
     */
    public void advancePopup(Advance advance) {
        String[] options = {"Delete"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                db.deleteAdvence(advance.getName(), advance.getDate());
                db.addDelete(advance.getId(), "advances");
                populator.remove(advance);
                notifyDataSetChanged();
            }
        });

        builder.create().show();
    }


    /**
     * Builds the staff options menu; Edit and Delete are hidden for limited users, who see only
     * Call.
     */
    public void popup(View view, final Staff staff){
        PopupMenu pm = new PopupMenu(context, view);
        pm.inflate(R.menu.menu_staff_option);
        pm.getMenu().findItem(R.id.delete).setVisible(!MainActivity.limited_user);
        pm.getMenu().findItem(R.id.edit).setVisible(!MainActivity.limited_user);
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.call:
                        makeCall(staff.getContact());
                        break;
                    case R.id.edit:
                        edit(staff);
                        break;
                    case R.id.delete:
                        confirm(staff);
                        break;
                    default:
                        return false;
                }

                // True marks the click as handled; unknown items return false to report it
                // unhandled.
                return true;
            }
        });

        pm.show();
    }


    public void edit(Staff staff){
        listener.editStaff(staff);
    }

    /**
     * Places a direct call with ACTION_CALL, which needs CALL_PHONE; without that permission the
     * method returns without calling and without asking for it.
     */
    public void makeCall(String number){
        try {
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ number));

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            context.startActivity(call);
        } catch (Exception e){
            // Failures, such as no activity able to take the intent, appear to the user as a toast
            // with the exception message.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before deleting a staff member; Cancel just closes the dialog.
     */
    public void confirm(final Staff staff){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Are you sure?");
        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // On confirm, the staff row is deleted locally and its getIdd value is recorded
                // under staff in the deletion log. The list is then reloaded from the database,
                // which also switches back to staff mode, and BackThreads.deleteThread is started.
                DbHandler db = new DbHandler(context);
                db.deleteStaff(staff);
                db.addDelete(staff.getIdd(), "staff");
                Toast.makeText(context, "Deleting "+staff.getName(), Toast.LENGTH_SHORT).show();
                refreshFromDatabase();
                notifyDataSetChanged();
                BackThreads.deleteThread(context, null);
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });

        dialog.create().show();
    }

    /**
     * Runs whenever RecyclerView asks for the count, so each query also updates the host's empty
     * or populated state.
     */
    @Override
    public int getItemCount() {
        if (populator.size() == 0){
            emptyListener.isEmpty();
        } else {
            emptyListener.isPopulated();
        }
        return populator.size();
    }

    /**
     * Reloads staff from the local database only, with no server fetch.
     */
    public void redefine(){
        refreshFromDatabase();
        notifyDataSetChanged();
    }

    /**
     * Repeats the server fetch for whichever list was loaded last, as recorded in inStaff.
     */
    public void refresh(){
        if (inStaff){
            new LoadAllProducts().execute();
        } else {
            refreshAdvances();
        }

    }


    /**
     * Replaces the list with all staff stored locally and marks staff mode.
     */
    public void refreshFromDatabase() {
        populator.clear();
        List<Staff> staffs = db.getStaff();
        for (Staff staff : staffs) {
            populator.add(staff);
        }
        inStaff = true;
        notifyDataSetChanged();
    }

    public void refreshAdvances(){
        new LoadAdvances().execute();
    }

    /**
     * Replaces the list with every locally stored advance, using the ALL filter, and marks
     * advances mode.
     */
    public void refreshAdvacesFromDB(){
        populator.clear();
        List<Advance> advances = db.getAdvances("ALL", null);
        for (Advance advance : advances){
            populator.add(advance);
        }

        inStaff = false;
        notifyDataSetChanged();
    }

    /**
     * Fetches the user's staff from the server, stores each row locally, then shows the list
     * reloaded from the database; refresh creates a new instance each time, since an AsyncTask can
     * run only once.
     */
    class LoadAllProducts extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            // The message reflects the mode before this fetch, since inStaff is only set later in
            // doInBackground.
            if (inStaff){
                pDialog.setMessage("Loading Staff. Please wait...");
            } else {
                pDialog.setMessage("Switching back...");
            }
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            // The Cancel button cancels with interruption; onCancelled then runs in place of
            // onPostExecute.
            final AsyncTask<String, Integer, String> task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            task.cancel(true);
                        }
                    });
            // In incognito mode no dialog is shown, but the host is still told that loading
            // started.
            if (!StaffActivity.incognito) {
                pDialog.show();
            }
            emptyListener.onLoading(true);
        }

        /**
         * getting All products from url
         */
        protected String doInBackground(String... args) {


            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The request carries the user id under the C.farmerID key.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);
            // Set as soon as the request returns, whether or not it succeeded, so a later refresh
            // repeats the staff fetch.
            inStaff = true;

            // Check your log cat for JSON reponse

            if ((json != null)){

                // A null reply, such as from a failed request, stores nothing, yet onPostExecute
                // still reloads the list from the database.
                Log.e("All Products: ", json.toString());

                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt(TAG_SUCCESS);

                    // Any success value other than 1 stores nothing.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_TABLE);

                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);

                            // Checked before each row, so rows saved before a cancel stay in the
                            // database.
                            if (isCancelled()) {
                                break;
                            }

                            // Storing each json item in variable

                            String salary = c.getString(SALARY);
                            String name = c.getString(TAG_NAME);
                            String cont = c.getString(CONTACT);
                            String id = c.getString(ID);
                            String date = c.getString(TAG_DATE);
                            String dept = c.getString(DEPT);
                            // Every staff row needs row_id as well as the other keys; a missing
                            // key throws JSONException, which ends the loop and keeps the rows
                            // already saved.
                            String rowId = c.getString("row_id");

                            // Rows that came from the server are stored with status sent.
                            Staff staff = new Staff(name,cont,id,dept,date,salary, "sent", rowId);
                            db.addStaff(staff);
                            db.updateStatus("staff", "name", name, "sent");
                            // Reports the zero-based index of the row just saved.
                            publishProgress(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The result is not used; onPostExecute only dismisses the dialog and reloads from the
            // database.
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // Example: index 4 of 10 rows gives 4 / 10 * 100 = 40 percent, and the last row
                // gives 90. Any exception here, such as products being null, is ignored.
                double percentage = values[0].doubleValue() / products.length() * 100d;
                pDialog.setProgress((int) percentage);
            } catch (Exception e){}
        }

        @Override
        protected void onCancelled(String s) {
            emptyListener.onLoading(false);
            try{
                pDialog.dismiss();
            } catch (Exception e){}
            // Reloading from the database shows whatever rows were saved before the cancel.
            redefine();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // reload the list from the database
            redefine();
            emptyListener.onLoading(false);
        }

    }

    /**
     * Follows the same flow as LoadAllProducts but for advances, with a horizontal progress bar,
     * and ends in advances mode.
     */
    class LoadAdvances extends AsyncTask<String,Integer,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            // When staff were showing, the message tells the user the list is switching.
            if (inStaff){
                pDialog.setMessage("Switching to advances...");
            } else {
                pDialog.setMessage("Loading advances...");
            }
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            final AsyncTask<String,Integer,String> task = this;
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    task.cancel(true);
                }
            });
            if (!StaffActivity.incognito) {
                pDialog.show();
            }
            emptyListener.onLoading(true);
        }

        @Override
        protected String doInBackground(String... args) {

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_advances, "GET", params);
            // Advances mode is recorded even if the request failed.
            inStaff = false;

            // Check your log cat for JSON reponse

            if ((json != null)){

                try {
                    // Logging is wrapped so that a failure there cannot stop the parse.
                    Log.i("All Products: ", json.toString());
                } catch (Exception e){}

                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt(TAG_SUCCESS);

                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_TABLE2);

                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products

                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);

                            if (isCancelled()) {
                                break;
                            }

                            // Storing each json item in variable

                            String name = c.getString(TAG_NAME);
                            String amount = c.getString(TAG_AMOUNT);
                            String date = c.getString(TAG_DATE);
                            // row_id is optional for advances: if the key is missing, getString
                            // throws and the default none stays.
                            String rowId = "none";

                            try {
                                rowId = c.getString("row_id");
                            } catch (Exception e){}


                            // Stored with status sent, as in the staff loop.
                            Advance advance = new Advance(date, name, amount, "sent", rowId);
                            db.addAdvance(advance);
                            // The status is matched by name and date, so only this advance is
                            // marked "sent".
                            db.updateStatus("advances", "name", name, "date", date, "sent");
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
        protected void onProgressUpdate(Integer... values) {
            try {
                double percentage = values[0].doubleValue()/ products.length() * 100d;
                pDialog.setProgress((int) percentage);
            } catch (Exception e){}
        }

        @Override
        protected void onCancelled(String s) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {}
            // Rows saved before the cancel are shown by reloading from the database.
            refreshAdvacesFromDB();
            emptyListener.onLoading(false);
        }

        @Override
        protected void onPostExecute(String s) {
            pDialog.dismiss();
            // The list shows every advance stored locally, not only the rows this fetch returned.
            refreshAdvacesFromDB();
            emptyListener.onLoading(false);
        }
    }

    /**
     * Groups thousands and keeps at most two decimals, dropping trailing zeros: 12345.678 gives
     * 12,345.68 and 1500.0 gives 1,500, with separators following the default locale.
     */
    public String getNumber(Double digit){
        DecimalFormat formatter = new DecimalFormat("#,###.##");
        return formatter.format(digit);
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView name, dept;
        RelativeLayout root;
        ImageButton overflow;
        ImageView status;

        public Holder(View view){
            super(view);
            name = (TextView) view.findViewById(R.id.profile_name);
            dept = (TextView) view.findViewById(R.id.dept);
            root = (RelativeLayout) view.findViewById(R.id.layout);
            overflow = (ImageButton) view.findViewById(R.id.overflow);
            status = (ImageView) view.findViewById(R.id.status);
        }

    }

    class AdvanceHolder extends RecyclerView.ViewHolder {
        TextView name, amount, date;
        ImageView status;
        View root;

        public AdvanceHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.profile_name);
            date = (TextView) view.findViewById(R.id.date);
            amount = (TextView) view.findViewById(R.id.amount);
            status = (ImageView) view.findViewById(R.id.status);
            root = view.findViewById(R.id.root);

            // Decided when the holder is created, so a recycled holder keeps the visibility chosen
            // then.
            if (MainActivity.limited_user){
                amount.setVisibility(View.GONE);
            } else {
                amount.setVisibility(View.VISIBLE);
            }
        }
    }

}
