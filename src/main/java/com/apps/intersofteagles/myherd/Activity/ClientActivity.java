/*
 * Shows the locally stored clients and consumers in a list, lets the user add new ones through a
 * dialog, filter them with a search box, and push rows not yet sent to a remote server. The
 * recycler adapter loads the rows and reports back through the listener callbacks. Those callbacks
 * toggle the empty placeholder and the progress indicator, and keep a de-duplicated copy of the
 * list in clients, which the search filter reads. When started with the "picker" extra, the add
 * button, search and upload items are hidden, and tapping a client returns its name as the
 * activity result instead of opening its detail screen. Uploads run on a worker thread that posts
 * one message to the handler after every unsent row has been tried; the handler then hides the
 * progress and refreshes the adapter on the main thread.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Client_Adapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Client;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ClientActivity extends MonroeActivity implements Client_Adapter.EmptyListener,Client_Adapter.OnClickListener,Client_Adapter.OnClieListChanged,SearchView.OnQueryTextListener {
    /**
     * Set by upload to the mode of the latest upload and read by onLoading to decide whether to
     * show inline progress; being static, it is shared by every instance of this activity.
     */
    public static boolean incognito;
    DbHandler db;
    FloatingActionButton fab;
    Toolbar toolbar;
    RecyclerView recycler;
    Client_Adapter adapter;
    List<Client>clients;
    private View placeholder;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    //First time
    private  String FIRST_KEY="loadclients";
    /**
     * Name of the private preferences file; FIRST_KEY inside it records whether the initial full
     * load has already run.
     */
    private String SETTINGS="MyHerdSettings";
    /**
     * Read from preferences in onCreate; the default of true means a fresh install triggers one
     * adapter.refresh.
     */
    private boolean firstTime=true;
    /**
     * True when the screen was opened to choose a client; it hides the add button, search and
     * upload items and changes what a tap does.
     */
    private boolean picker=false;
    ProgressDialog ringProgressDialog;
    private  View progressNode;
    /**
     * Created during construction on the main thread, so its messages are handled there even
     * though upload posts from a worker thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The flag carries the mode the upload was started with, choosing between hiding the
            // inline progress view and dismissing the modal dialog.
            boolean incog=msg.getData().getBoolean("msg");
            try {
                if(incog){
                    progressNode.setVisibility(View.GONE);
                }
                if(!incog){
                    // An IllegalArgumentException from dismiss is ignored so the subtitle reset
                    // and refresh below still run.
                    try{ringProgressDialog.dismiss();}catch (IllegalArgumentException e){}
                }
                getSupportActionBar().setSubtitle("");

                try{adapter.refresh();}catch (Exception e){}




            }catch (NullPointerException e){}
        }
    };
    /**
     * Category for a new client; it starts as "Client", matching the spinner's first entry, and
     * the spinner listener overwrites it.
     */
    private String type="Client";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this block comes
        // before super.onCreate and setContentView.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

            //re-enter transition
            getWindow().setAllowEnterTransitionOverlap(true);
            // The shared name, letter and image views passed in OnClick move with this bouncing
            // bounds change when the detail screen opens and closes.
            getWindow().setSharedElementEnterTransition(move());
            getWindow().setSharedElementExitTransition(move());
            Fade fade=new Fade();
            fade.setDuration(500);
            getWindow().setEnterTransition(fade);
            getWindow().setReenterTransition(new Fade());

            //exit transitions
            getWindow().setExitTransition(fade);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        db=new DbHandler(this);
        //first time =======================================================================
        settings=getSharedPreferences(SETTINGS,MODE_PRIVATE);
        editor=settings.edit();
        firstTime=settings.getBoolean(FIRST_KEY,true);
        //=====================================================================
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Clients");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The picker flag must be known before the adapter is built, since the adapter receives
        // it.
        picker=getIntent().getBooleanExtra("picker",false);
        adapter=new Client_Adapter(this,this.getSupportFragmentManager(),picker);
        recycler=(RecyclerView)findViewById(R.id.client_recycler);
        clients=new ArrayList<>();
        progressNode=findViewById(R.id.progressNode);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // On first launch the flag is written as false and committed synchronously before the full
        // refresh, so later launches skip it.
        if(firstTime){
            editor.putBoolean(FIRST_KEY,false);
            editor.commit();
            adapter.refresh();
        }
        fab=(FloatingActionButton)findViewById(R.id.client_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addClient();
            }
        });
        // In picker mode the button starts hidden, and the scroll listener below never shows it
        // again.
        if(picker){fab.hide();}




        // The button hides while the list is dragged and reappears when scrolling stops, except in
        // picker mode.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //listening for vertical scrolling
                if(newState == RecyclerView.SCROLL_STATE_IDLE && !picker){
                    fab.show();

                }else if(newState==RecyclerView.SCROLL_STATE_DRAGGING){fab.hide();}
            }
        });
        placeholder=(View)findViewById(R.id.placeholder);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded from the local database each time the screen returns; then a
        // background upload starts if any client rows are still unsent, and errors from that check
        // are ignored.
        adapter.refreshFromDatabase();
        try {
            if(db.hasUnsent("clients")){
                upload(true);
            }
        }catch (Exception e){}

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Transition move() {
        Transition transition = null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            transition = new ChangeBounds();
            transition.setInterpolator(new BounceInterpolator());
            transition.setDuration(500);
        }
        return transition;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        }
    }

    @Override
    public void onChange() {
        // Rebuilds the search source from the adapter's current list, skipping entries equal to
        // one already copied according to Client.equals.
        clients.clear();
        for(Client c:adapter.getList()){
            if(!clients.contains(c)){
                clients.add(c);
            }
        }
    }

    @Override
    public void isPopulated() {
        // Called by the adapter when it has rows, so the empty-state view is hidden.
        placeholder.setVisibility(View.GONE);
    }

    @Override
    public void isEmpty() {
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoading(boolean loading) {
        if(loading){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(incognito) {
                try {
                    progressNode.setVisibility(View.VISIBLE);
                    getSupportActionBar().setSubtitle("Synchronizing records...");
                } catch (NullPointerException e) {
                }
            }
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                progressNode.setVisibility(View.GONE);
                getSupportActionBar().setSubtitle("");
            }catch (NullPointerException e){}
        }
    }

    @Override
    public void OnClick(String name,String letter, String image, String desc, View viewName, View viewLetter, View viewImage)
    {
        // Only the name is passed to the detail screen; the three views are paired with the
        // transition names name, letter and image for the shared-element animation.
        Intent client=new Intent(this,ClientDetail.class);
        client.putExtra("name",name);

        //noinspection all
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                    ClientActivity.this,
                    Pair.create(viewName, "name"),
                    Pair.create(viewLetter, "letter"),
                    Pair.create(viewImage, "image")
            );
            startActivity(client, options.toBundle());

        } else
            startActivity(client);
    }

    @Override
    public void onClientClick(Client client) {
        // Picker mode: the chosen client's name goes back to the caller under "client" with
        // RESULT_OK, and the screen closes.
        Intent i=new Intent();
        i.putExtra("client",client.getName());
        setResult(RESULT_OK,i);
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Reloads the adapter from the database, then filters the clients copy that onChange
        // maintains, animates the adapter to the matches and scrolls to the top.
        adapter.refreshFromDatabase();
        List<Client> filteredModeList = filter(this.clients, newText);
        if(newText !=null || newText!=""){
            adapter.animateTo(filteredModeList);
            recycler.scrollToPosition(0);
        }
        return true;
    }
    private List<Client> filter(List<Client> models, String query) {
        // Case-insensitive substring match against the name joined to the location; for example,
        // name "Ann" with location "Kisii" gives "annkisii", so the query "nki" matches across the
        // join. An empty query matches every client, and equal clients are added once.
        query = query.toLowerCase();

        final List<Client> filteredModeList = new ArrayList<>();
        for (Client model : models) {
            final String text = model.getName().toLowerCase()+model.getLocation().toLowerCase();
            if (text.contains(query)&& !filteredModeList.contains(model)) {
                filteredModeList.add(model);
            }
        }
        return filteredModeList;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_client, menu);

        // The refresh icon is drawn in code as a 25-unit white glyph rather than taken from the
        // menu resource.
        menu.findItem(R.id.mnuRefresh).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh,25,Color.WHITE));

        //searchdetails
        MenuItem menuItem=menu.findItem(R.id.search);
        SearchView searchView=(SearchView)MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Search...");

        //is picker
        menuItem.setVisible(picker?false:true);
        // Upload is hidden in picker mode, as is the search item on the line above.
        menu.findItem(R.id.upload).setVisible(picker?false:true);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Refresh reloads through the adapter; upload from the menu runs in modal mode with the
        // cancelable dialog.
        if(id==R.id.mnuRefresh){
            adapter.refresh();
        }else
            if (id==R.id.upload){
                upload(false);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * inBackground true runs a background upload with inline progress. false shows a cancelable modal
     * dialog. The dialog is always built, but only dismissed by the handler in modal mode.
     */
    public void upload(boolean inBackground ) {
        // The mode is stored before any view work, so onLoading and the handler see it.
        ClientActivity.incognito=inBackground;
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading");
        if(!incognito)
            ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");
        }
        // A final local copy lets the worker thread use this call's mode even if a later upload
        // changes the static field.
        final boolean finalIncognito = incognito;
        new Thread(new Runnable() {
            public void run() {
                boolean incognito=finalIncognito;
                // Columns are read by position into the same constructor addClient uses (name,
                // contact, location, unit price, type, status, id), so getUnsent must return them
                // in that order.
                Cursor cursor= db.getUnsent("clients");
                try {
                while (cursor.moveToNext()){
                    // A new HTTP client is made for each row and shut down in the finally block,
                    // so its connection is released whether the post succeeds or fails.
                    HttpClient httpClient = new DefaultHttpClient();
                    Client client=new Client(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6));
                    String category=client.getType();
                    //get route
                    HttpPost httppost = new HttpPost("https://www."+MainActivity.URL+".appspot.com/dairy/"+(category.toLowerCase().equals("client")?"clients":"consumers"));
                    try {


                        // Add your data
                        List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                        // Every post is tagged with the signed-in user's id under the C.farmerID
                        // key.
                        parameters.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                        parameters.add(new BasicNameValuePair("name",client.getName()));
                        parameters.add(new BasicNameValuePair("location",client.getLocation()));
                        parameters.add(new BasicNameValuePair("contact",client.getContact()));
                        parameters.add(new BasicNameValuePair("unit_price",client.getUnit_price()));
                        parameters.add(new BasicNameValuePair("category",client.getType()));
                        // row_id is sent only when the row carries an id other than "none"; rows
                        // created by addClient carry "none".
                        if(!"none".equals(client.getId()))
                            parameters.add(new BasicNameValuePair("row_id",client.getId()));

                        C.print(parameters);
                        httppost.setEntity(new UrlEncodedFormEntity(parameters));

                        // Execute HTTP Post Request
                        httpClient.execute(httppost);
                    } catch (Exception e) {
                        // A failing row is logged and the loop moves on to the next one.
                        Log.e("CLIENT_UPLOAdERR::", String.valueOf(e.getMessage()));
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }

                }
                } finally {
                    // The cursor is closed even if building a Client from a row throws.
                    cursor.close();
                }
                // Sent once after the loop finishes, whatever the outcome for each row, so the
                // progress UI is always cleared.
                Message message=new Message();
                message.getData().putBoolean("msg",incognito);
                handler.sendMessage(message);
            }
        }).start();
    }
    public void addClient(){
        final View client = getLayoutInflater().inflate(R.layout.add_client_dialog, null);
        // The handler is recreated for each dialog, replacing the one made in onCreate.
        db=new DbHandler(this);
        final TextView name = (TextView) client.findViewById(R.id.name);
        final TextView contact = (TextView) client.findViewById(R.id.contact);
        final TextView location = (TextView) client.findViewById(R.id.location);
        final TextView unitprice=(TextView)client.findViewById(R.id.unit_price);
        Spinner typeSpinner=(Spinner)client.findViewById(R.id.spinner) ;
        final List<String> categories = new ArrayList<String>();
        categories.add("Client");
        categories.add("Consumer");

        // Creating adapter for spinner
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        typeSpinner.setAdapter(arrayAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen category is written to the activity field that the Add button reads.
                type = arrayAdapter.getItem(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        AlertDialog.Builder addClientDialog=new AlertDialog.Builder(this);
        addClientDialog.setTitle("Add new client");
        addClientDialog.setView(client);
        addClientDialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Checks run in order: an empty name or category, then a duplicate of the trimmed
                // name, then a missing unit price; only then is the client saved, trimmed and
                // uppercased, with status "unsent" and id "none".
                if((name.getText().length()==0)||(type.equals(""))) {
                    Toast.makeText(getBaseContext(),"NOT ADDED\nMust have name and category!",Toast.LENGTH_SHORT).show();
                }else
                if(!exists(name.getText().toString().trim())) {
                    if ((name.getText().length() != 0) && (!TextUtils.isEmpty(unitprice.getText().toString()))) {
                        Client c = new Client(name.getText().toString().trim().toUpperCase(), contact.getText().toString(), location.getText().toString(),
                                unitprice.getText().toString(), type, "unsent", "none");
                        db.addClient(c);
                        // Reloading from the database puts the new row in the list straight away.
                        adapter.refreshFromDatabase();
                        Toast.makeText(getBaseContext(), name.getText().toString().trim() + " saved", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getBaseContext(), "Name and unit price are required", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getBaseContext(),name.getText().toString().trim()+" Already exists",Toast.LENGTH_SHORT).show();
                }
            }
        });
        addClientDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // Runs however the dialog closes, so a client just added is uploaded in the background
        // once the dialog goes away.
        addClientDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    if(db.hasUnsent("clients")){
                        upload(true);
                    }
                }catch (Exception e){}
            }
        });
        addClientDialog.create().show();
    }

    private boolean exists(String name) {
        Client client=null;
        try {
            // Any exception from the lookup counts as the name not existing.
            client=db.getClient(name);
        }catch (Exception e){}
        return client!=null;
    }
}
