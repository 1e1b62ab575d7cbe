/*
 * Shows a farmer's clients in a RecyclerView, backed by the list populator, which is filled from
 * the local DbHandler table. refresh runs LoadAllProducts. That task fetches the farmer's clients
 * from the server off the main thread and writes each one into the database marked "sent". When it
 * finishes or is cancelled, it reloads populator from the database. The hosting Context must
 * implement all three callback interfaces, which report clicks, list changes, emptiness and
 * loading state back to it. A row's overflow menu offers calling or deleting, and in picker mode a
 * row tap hands the client straight back to the host.
 */
package com.apps.intersofteagles.myherd.Adapters;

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

import com.apps.intersofteagles.myherd.Activity.ClientActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.BackThreads;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Client;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client_Adapter extends RecyclerView
        .Adapter<Client_Adapter.Holder> {

     String[] name =  {"Dark knight", "Man of steel", "Barry allen",
            "Harley Queen", "Peter parker"};
     String[] location = {"Gotham","Metropolis",
            "Central City", "Gotham", "New york"};
     String[] contacts = {
            "0700000001", "0700000002",
            "0700000003", "0700000004", "0700000002"
    };
    Context context;
    DbHandler db;
    LayoutInflater inflater;
    private ProgressDialog pDialog;
    /**
     * Server endpoint, built once when the class is initialised, from the host name part held in
     * MainActivity.URL.
     */
    private static String url_all_products =
            "http://www."+ MainActivity.URL +".appspot.com/android_clients";
    /**
     * JSON keys read from each server record in doInBackground; TAG_TABLE names the array of
     * records, and TAG_SUCCESS the status flag that must equal 1 before any record is read.
     */
    private static final String CONTACT = "contact";
    private static final String UNIT_COST = "unitcost";
    private static final String CATEGORY = "category";
    private static final String LOCATION = "location";
    private static final String TAG_NAME = "name";
    private static final String TAG_DATE = "date";
    private static final String TAG_TABLE = "clientsdata";
    private static final String TAG_SUCCESS = "success";
    private int count = 1;
    JSONParser jParser = new JSONParser();
    /**
     * Last array received from the server; onProgressUpdate reads its length on the main thread to
     * turn a record index into a percentage.
     */
    JSONArray products = null;
    /**
     * Rows shown by the adapter, in display order; refreshFromDatabase refills this same list,
     * while confirm replaces it with a new list from the database.
     */
    List<Client> populator = new ArrayList<>();
    private FragmentManager fragmentManager;
    /**
     * In picker mode rows hide their overflow menu, and a tap returns the client through
     * EmptyListener.onClientClick instead of opening details.
     */
    private boolean picker = false;
    OnClickListener listener;

    /**
     * Receives the client fields and the row views needed to open a detail screen; showDetail
     * calls it only when the user is not limited.
     */
    public interface OnClickListener{
        void OnClick(String name, String unitPrice, String location,
                     String contact, View nameView, View icon, View letter);
    }
    public interface OnClieListChanged {
        void onChange();
    }

    /**
     * Lets the host switch between empty and populated views, show loading state, and receive the
     * chosen client in picker mode.
     */
    public interface EmptyListener{
        void isEmpty();
        void isPopulated();
        void onLoading(boolean b);
        void onClientClick(Client m);
    }
    OnClieListChanged clieListChanged;
    EmptyListener emptyListener;
    /**
     * The Context is cast to OnClieListChanged, OnClickListener and EmptyListener, so a host that
     * lacks any of them fails here with ClassCastException.
     */
    public Client_Adapter(Context ctx, FragmentManager fm, boolean picker){
        context = ctx;
        this.picker = picker;
        fragmentManager = fm;
        clieListChanged = (OnClieListChanged) ctx;
        db = new DbHandler(ctx);
        listener = (OnClickListener) ctx;
        emptyListener = (EmptyListener) ctx;
        inflater = LayoutInflater.from(ctx);

    }
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.client_row,parent,false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // The name must be non-empty because its first character becomes the upper-cased letter
        // badge; note the type, not the location, goes in the location view.
        final Client client = populator.get(position);
        final String initial = String.valueOf(client.getName().charAt(0));
        final String contact = client.getContact();
        final String location = client.getLocation();
        holder.location.setText(client.getType());
        holder.name.setText(client.getName());
        holder.letter.setText(String.valueOf(initial.toUpperCase()));
        holder.menu.setTag(client);
        // When either field is null no swap is tried and the contact is shown as is. Example:
        // contact "n/a" with location "+123" shows "+123", while an empty contact matches the
        // pattern and is kept.
        if(client.getLocation()!=null && client.getContact()!=null) {
            // Show the location instead when only it looks like a phone number
            String contact_ = contact;
            if (!contact.matches("[0-9+]*") && location.matches("[0-9+]*"))
                contact_ = location;
            holder.contact.setText(contact_);
        }else{
            holder.contact.setText(contact);
        }
        holder.menu.setOnClickListener(clicker);
        // Stores the holder and client on the row under two keys, so the one shared detailer
        // listener can recover them for any row.
        holder.root.setTag(R.id.client_holder,holder);
        holder.root.setTag(R.id.client_unitp,client);

        if(picker){
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyListener.onClientClick(client);
                }
            });
        }else {
            holder.root.setOnClickListener(detailer);
        }

        // A type of exactly "Client" gets the letter1 colour; any other type gets orange.
        if(client.getType().equals("Client")){
            holder.letter.setTextColor(context.getResources().getColor(R.color.letter1));
        }else{
            holder.letter.setTextColor(context.getResources().getColor(R.color.orange));
        }

        // A status of "sent" shows the sent icon; every other status shows the double tick.
        if(client.getStatus().equals("sent")){
            holder.status.setImageResource(R.drawable.sent);
        }else {
            holder.status.setImageResource(R.drawable.double_tick);
        }
    }

    /**
     * Builds the overflow menu for one row; the delete item is hidden for limited users, leaving
     * them only the call option.
     */
    public void popup(View view, final Client client){
        PopupMenu popupMenu = new PopupMenu(context,view);
        popupMenu.inflate(R.menu.menu_client_option);
        popupMenu.getMenu().findItem(R.id.delete).setVisible(!MainActivity.limited_user);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.call:
                        call(client.getContact());
                        return true;

                    case R.id.delete:
                        confirm(client);
                        return true;

                    default:return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Limited users get a toast instead; otherwise the arguments pass unchanged to the host's
     * OnClickListener.
     */
    public void showDetail(String name, String unitPrice, String location,
                           String contact, View nameView, View icon, View letter){
        if(MainActivity.limited_user){
            Toast.makeText(context, "You do not have permission", Toast.LENGTH_SHORT).show();
        }else {
            listener.OnClick(name, unitPrice, location, contact, nameView, icon, letter);
        }
    }

    /**
     * Places the call directly with ACTION_CALL; if CALL_PHONE is not granted it returns silently
     * without asking, and any exception while starting the call is shown in a toast.
     */
    public void call(String contact){
        try{
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:"+contact));
            if (ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
               return;
            }
                context.startActivity(intent);
        }catch (Exception e){
            Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared overflow-button listener; it reads the Client that onBindViewHolder stored as the
     * button's tag.
     */
    View.OnClickListener clicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Client client = (Client) view.getTag();
            popup(view, client);
        }
    };

    /**
     * Nothing is deleted until the user taps Sure; "No" only closes the dialog.
     */
    public void confirm(final Client client){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Are you sure?");
        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DbHandler dbHandler = new DbHandler(context);
                // The local row is deleted by name, while the id goes to addDelete together with
                // the table "clients" or, for any other type, "consumers".
                dbHandler.deleteClient(client.getName());
                dbHandler.addDelete(client.getId(), client.getType().toLowerCase().equals("client") ?
                        "clients" : "consumers");
                Toast.makeText(context, "Deleting "+ client.getName(),
                        Toast.LENGTH_SHORT).show();
                // Reloads from the database and redraws the whole list, then starts
                // BackThreads.deleteThread.
                populator = dbHandler.getClients();
                notifyDataSetChanged();
                BackThreads.deleteThread(context, null);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog a = builder.create();
        a.show();
    }

    /**
     * Each time RecyclerView asks for the count, the host is also told whether the list is empty,
     * so empty-state views follow every change.
     */
    @Override
    public int getItemCount() {
        if(populator.size()==0){emptyListener.isEmpty();}else{emptyListener.isPopulated();}
        return populator.size();
    }

    /**
     * Caches one row's views; the menu's visibility is fixed from the adapter's picker flag when
     * the holder is created.
     */
    class Holder extends RecyclerView.ViewHolder{
        ImageView icon;
        ImageButton menu;
        ImageView status;
        TextView name;
        TextView letter;
        TextView location;
        TextView contact;
        RelativeLayout root;

        public Holder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.client_icon);
            menu = (ImageButton) itemView.findViewById(R.id.overflow);
            status = (ImageView) itemView.findViewById(R.id.status);
            name = (TextView) itemView.findViewById(R.id.client_name);
            location = (TextView) itemView.findViewById(R.id.client_location);
            contact = (TextView) itemView.findViewById(R.id.client_contact);
            letter = (TextView) itemView.findViewById(R.id.letter);
            root = (RelativeLayout) itemView.findViewById(R.id.layout);
            menu.setVisibility(picker ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Row tap in normal mode; it reads the holder and client tags set in onBindViewHolder and
     * passes them on to showDetail.
     */
    View.OnClickListener detailer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(picker)return;
            Holder h = (Holder) view.getTag(R.id.client_holder);
            Client client = (Client) view.getTag(R.id.client_unitp);
            showDetail(client.getName(), client.getUnit_price(), client.getLocation(),
                    client.getContact(), h.name, h.letter,
                    h.icon);
        }
    };

    /**
     * Starts a new download on each call; the list only changes once the task ends or is
     * cancelled.
     */
    public void refresh(){
        new LoadAllProducts().execute();
    }

    /**
     * Reloads in place, so a list obtained from getList stays current, then tells the host the
     * list changed.
     */
    public void refreshFromDatabase(){
        populator.clear();
        populator.addAll(db.getClients());
        notifyDataSetChanged();
        clieListChanged.onChange();
    }

    /**
     * Downloads the farmer's clients: onPreExecute shows a horizontal progress dialog,
     * doInBackground saves records to the database, and onPostExecute or onCancelled hides the
     * dialog and reloads the list.
     */
    class LoadAllProducts extends AsyncTask<String, Integer,String>
    {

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
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            final AsyncTask task = this;
            // The dialog's only button cancels the task; doInBackground checks isCancelled before
            // saving each record, and onCancelled then shows whatever was already saved.
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    task.cancel(true);
                }
            });
            // In incognito mode the dialog is built but not shown; loading state is still reported
            // to the host.
            if(!ClientActivity.incognito){
                pDialog.show();
            }
            emptyListener.onLoading(true);
        }

        /**
         * getting All products from url
         * */
        @Override
        protected String doInBackground(String... args)
        {
            // Building Parameters
            List<NameValuePair> params =
                    new ArrayList<>();
            // The request carries only the farmer id, sent under the key held in C.farmerID.
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",
                    params);
            if (json != null) {
                // Check your log cat for JSON reponse
                try {
                    Log.i("All Products: ", json.toString());
                }catch (Exception e){}

                try {
                    // Checking for SUCCESS TAG
                    int success = json.getInt(TAG_SUCCESS);

                    // Any other success value, a null response, or bad JSON leaves the database
                    // unchanged and still ends in onPostExecute.
                    if (success == 1) {
                        // products found
                        // Getting Array of Products
                        products = json.getJSONArray(TAG_TABLE);
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            if (isCancelled()){
                                break;
                            }
                            // Storing each json item in variable
                            String unit_price = c.getString(UNIT_COST);

                            String name = c.getString(TAG_NAME);
                            String contact = c.getString(CONTACT);
                            String location = c.getString(LOCATION);
                            String category = c.getString(CATEGORY);
                            // A record without row_id is saved with "none" instead of aborting the
                            // rest of the download.
                            String rowId;
                            try{
                                rowId = c.getString("row_id");
                            }catch (Exception e){
                                rowId = "none";
                            }

                            // Each record is saved with status "sent" and also updated to "sent"
                            // by name in the clients table, so downloaded rows show the sent icon.
                            db.addClient(new Client(name,contact,location,unit_price,category,"sent",rowId));
                            db.updateStatus("clients","name",name,"sent");
                            // Reports the index of the record just saved; with five records the
                            // bar shows 0, 20, 40, 60 and 80 percent before the dialog closes.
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
        protected void onProgressUpdate(Integer... progress)
        {
            try {
                // Percentage is index over total times 100, so index 2 of 5 gives 40; any
                // exception here is ignored and the bar keeps its last value.
                double perc = (((double) progress[0]) / ((double) products.length())) * 100;
                pDialog.setProgress((int) perc);
                pDialog.setMessage("Downloading client records..");
            }catch (Exception e){

            }

        }

        @Override
        protected void onCancelled(String s) {
            try{
                pDialog.dismiss();
                emptyListener.onLoading(false);
            }catch (Exception e){

            }
            // Rows saved before the cancel still appear, because the list is rebuilt from the
            // database.
            refreshFromDatabase();
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String s)
        {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            emptyListener.onLoading(false);
            refreshFromDatabase();
        }
    }

    /**
     * removeItem, addItem and moveItem each change populator and send the matching single-row
     * notification, so RecyclerView animates only that row.
     */
    public Client removeItem(int position) {
        final Client model = populator.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Client client) {
        populator.add(position, client);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Client model = populator.remove(fromPosition);
        populator.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Walks backwards so a removal does not shift indices still to be checked; matching relies on
     * Client's equals.
     */
    private void applyRemovals(List<Client> newModels) {
        for (int i = populator.size() - 1; i >= 0; i--) {
            if (!newModels.contains(populator.get(i))) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserts each missing model at its index in the new list; every earlier model is present by
     * then, so that index is within the list's size.
     */
    public void applyAdditions(List<Client> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            Client model = newModels.get(i);
            if (!populator.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Works from the end backwards, moving each model found at another index to its place in the
     * new list.
     */
    public void applyMovements(List<Client> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            Client model = newModels.get(toPosition);
            final int fromPosition = populator.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Changes the shown list into models with animated steps, in this order. Example: shown A,B,C
     * and new C,A,D: B is removed, giving A,C; D is added at 2, giving A,C,D; A moves from 0 to 1,
     * giving C,A,D.
     */
    public void animateTo(List<Client> models) {
        applyRemovals(models);
        applyAdditions(models);
        applyMovements(models);
    }

    /**
     * Returns the live list; changes made through it send no adapter notifications.
     */
    public List<Client> getList(){
        return populator;
    }

}
