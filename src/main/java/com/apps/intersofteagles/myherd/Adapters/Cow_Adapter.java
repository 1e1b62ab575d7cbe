/*
 * Shows the farm's cows, deaths or cow sales in one RecyclerView list, and refreshes those records
 * from a remote service into the local database. The field type picks the record kind: 0 for cows,
 * 1 for deaths, 2 for sales. refresh starts a background download and at once reloads the list
 * from the database. When the download ends, redefine reloads the list again so the new rows
 * appear. The hosting context receives click, empty-list and list-changed callbacks. The adapter
 * also keeps a multi-selection and can animate the list toward a new list of models.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.AnalysisActivity;
import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Cow_sale;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds heterogeneous items in populator and picks a row layout for each from the item's class,
 * not from the current type, so loadAll can mix all three record kinds in one list.
 */
public class Cow_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String BIRTH_WEIGHT = "bweight";
    public static final String BREED = "breed";
    public static final String CATEGORY = "category";
    public static final String CAUSE = "cause";
    public static final String CLIENT = "client";
    public static final String COLOR = "color";
    /**
     * View type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder; they
     * must stay in step across the three methods.
     */
    private static final int COW = 0;
    public static final String COWNAME = "cowname";
    public static final String COW_CODE = "cowcode";
    public static final String DAM = "dam";
    private static final int DEATH = 2;
    public static final String DOB = "dob";
    public static final String GROUP = "group";
    public static final String LACTATION = "lactations";
    private static final int SALE = 1;
    public static final String SIRE = "sire";
    public static final String TABLE_DEATHS = "deathsdata";
    public static final String TABLE_NAME = "cows";
    public static final String TABLE_SALES = "salesdata";
    public static final String TAG_DATE = "date";
    /**
     * Holds the same key that both download tasks read by literal when checking for a result of 1.
     */
    private static final String TAG_SUCCESS = "success";
    /**
     * Both download tasks GET this one endpoint, sending the farmer ID as a parameter; the host
     * part comes from MainActivity.URL when the class loads.
     */
    private static String url_all_products = ("http://www." + MainActivity.URL + ".appspot.com/android_cow_records");
    /**
     * Static, so it is shared by every adapter instance. refresh sets it to the deaths or sales
     * key before starting LoadAll, and LoadAll reads the JSON array under this key.
     */
    public static String TABLE = "deaths";
    /**
     * Recreated by each task's onPreExecute and dismissed in its onPostExecute; one field serves
     * both task classes.
     */
    private ProgressDialog pDialog;
    String[] name = new String[]{"Green cow", "Yellow cow", "Cow That", "Cowcow", "Many cow", "Lazy cow", "Huge cow", "Smart cow", "Samantha cow", "Ashley cow", "cow cow cow"};
    String[] breed = new String[]{"sire", "jime", "Sorato", "june", "sholy", "ndiju", "chowjo", "Smart cow", "Samantha cow", "Ashley cow", "cow cow cow", "sds", "sassd", "sdssd"};
    String[] details = new String[]{"Av", "found in kamba land", "which one?", "a very funny cow", "oh the numbers", "sleeps all day", "size is everything", "can code C#", "it has a nice smile", "good lookin cow", "and a very cow christmass"};
    EmptyListener emptyListener;
    JSONParser jParser = new JSONParser();
    /**
     * Selects what redefine and refresh reload and which JSON fields LoadAll maps. The load
     * methods set it: 0 for cows, 1 for deaths, 2 for sales.
     */
    private int type = 0;
    JSONArray products = null;
    /**
     * Backing list for every position-based call; it can mix Cow, Cow_sale and Death objects.
     */
    List<Object> populator = new ArrayList();
    /**
     * Same list instance that getSelection returns. Membership is tested with contains and remove,
     * so it depends on the items' equals.
     */
    public List<Object> selection = new ArrayList();
    Activity activity;
    ClickListener clickListener;
    Context context;
    OnCowListChanged cowListChanged;
    DbHandler db;
    LayoutInflater inflater;
    FragmentManager manager;

    /**
     * Downloads death or sale records, depending on type, and appends each one to the local
     * database. Unlike the cow download, it does not clear the table first.
     */
    class LoadAll extends AsyncTask<String, String, String> {
        LoadAll() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Cow_Adapter.this.pDialog = new ProgressDialog(Cow_Adapter.this.context);
            Cow_Adapter.this.pDialog.setMessage("Loading cows...");
            Cow_Adapter.this.pDialog.setIndeterminate(false);
            Cow_Adapter.this.pDialog.setCancelable(false);
            // The shared progress view is touched inside a try so that any exception from it is
            // ignored and the task still runs.
            try {
                HerdActivity.progress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            DbHandler db = new DbHandler(Cow_Adapter.this.context);
            List<NameValuePair> params = new ArrayList();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            // Blocking network call on the worker thread. A null result skips all parsing, but
            // onPostExecute still runs redefine.
            JSONObject json = Cow_Adapter.this.jParser.makeHttpRequest(Cow_Adapter.url_all_products, "GET", params);
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }
                try {
                    // Records are written only when the server returns a success value of 1. Any
                    // JSONException from a missing key stops the loop, but rows already added stay
                    // in the database.
                    if (json.getInt("success") == 1) {
                        String id;
                        // The array key is the static TABLE, so it depends on refresh having set
                        // it for the current type.
                        Cow_Adapter.this.products = json.getJSONArray(Cow_Adapter.TABLE);
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        for (int i = 0; i < Cow_Adapter.this.products.length(); i++) {
                            JSONObject c = Cow_Adapter.this.products.getJSONObject(i);
                            String date;
                            String cowName;
                            String client;
                            String cost;
                            String cowCode;
                            String cause;
                            // Type 1 maps death records. Type 2 maps sale records. With type 0 the
                            // loop reads nothing, since cows go through LoadAllProducts.
                            if (Cow_Adapter.this.type == 1) {
                                date = c.getString("date");
                                cowName = c.getString("cowname");
                                cause = c.getString("cause");
                                cowCode = c.getString("cowcode");
                                // A missing idd field is tolerated and leaves the id as "none".
                                // Every other field here is required.
                                id = "none";
                                try {
                                    id = c.getString("idd");
                                } catch (Exception e2) {
                                }
                                // Stores the record as "sent", then marks the same-named entry in
                                // the death_records table as "sent" too.
                                db.addDeath(new Death(date, cowName, cause, cowCode, "sent", id));
                                db.updateStatus("death_records", "name", cowName, "sent");
                            } else if (Cow_Adapter.this.type == 2) {
                                date = c.getString("date");
                                cowName = c.getString("cowname");
                                cost = c.getString("cost");
                                client = c.getString(Cow_Adapter.CLIENT);
                                cowCode = c.getString("cowcode");
                                db.addCow_sale(new Cow_sale(cowName, date, client, cost, cowCode, "sent", c.getString("row_id")));
                                db.updateStatus("cows_sold", "name", cowName, "sent");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the main thread after doInBackground, whether or not the download succeeded.
            Cow_Adapter.this.pDialog.dismiss();
            try {
                HerdActivity.progress.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
            // Reloads the list from the database so the downloaded rows become visible.
            Cow_Adapter.this.redefine();
        }
    }

    /**
     * Downloads the farmer's full cow list and replaces the local cow table with it.
     */
    class LoadAllProducts extends AsyncTask<String, String, String> {
        LoadAllProducts() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Cow_Adapter.this.pDialog = new ProgressDialog(Cow_Adapter.this.context);
            Cow_Adapter.this.pDialog.setMessage("Loading cows...");
            Cow_Adapter.this.pDialog.setIndeterminate(false);
            Cow_Adapter.this.pDialog.setCancelable(false);
            try {
                HerdActivity.progress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            DbHandler db = new DbHandler(Cow_Adapter.this.context);
            List<NameValuePair> params = new ArrayList();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            JSONObject json = Cow_Adapter.this.jParser.makeHttpRequest(Cow_Adapter.url_all_products, "GET", params);
            Log.e("THE URL", Cow_Adapter.url_all_products);
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());
                } catch (Exception e) {
                }
                try {
                    if (json.getInt("success") == 1) {
                        JSONObject c;
                        String dob;
                        String cowname;
                        String breed;
                        String group;
                        String dam;
                        String bweight;
                        String sire;
                        String lactation;
                        String color;
                        String category;
                        String cowcode;
                        String source;
                        String grand_sire;
                        String grand_dam;
                        String ksb;
                        String target;
                        String grade;
                        String id;
                        // Each listed field is read with getString or getDouble, which throw if
                        // the key is absent; only row_id has a fallback.
                        Cow_Adapter.this.products = json.getJSONArray("cows");
                        // The list shows these once onPostExecute reads them back from the database, on the main thread.
                        List<Cow> fetched = new ArrayList<Cow>();
                        for (int i = 0; i < Cow_Adapter.this.products.length(); i++) {
                            c = Cow_Adapter.this.products.getJSONObject(i);
                            dob = c.getString("dob");
                            cowname = c.getString("cowname");
                            breed = c.getString("breed");
                            group = c.getString("group");
                            dam = c.getString("dam");
                            // Birth weight is read as a number and stored as text; for example, 30
                            // becomes "30.0".
                            bweight = String.valueOf(c.getDouble("bweight"));
                            sire = c.getString("sire");
                            lactation = c.getString("lactations");
                            color = c.getString("color");
                            category = c.getString("category");
                            cowcode = c.getString("cowcode");
                            source = c.getString("source");
                            grand_sire = c.getString("grand_sire");
                            grand_dam = c.getString("grand_dam");
                            ksb = c.getString("ksb_no");
                            target = c.getString("milk_target");
                            grade = c.getString("grade");
                            // A record without row_id keeps "none" as its id instead of failing.
                            id = "none";
                            try {
                                id = c.getString("row_id");
                            } catch (Exception e2) {
                            }
                            // Cows without a code get one generated from their position
                            if (cowcode == null || cowcode.isEmpty() || cowcode.equals("")) {
                                cowcode = Cow_Adapter.this.getCode(i);
                            }
                            Cow cow = new Cow(cowname, dob, bweight, breed, lactation, color, group, category, sire, dam, cowcode, "sent", id, source, grand_sire, grand_dam, ksb, "Active", target, grade);
                            fetched.add(cow);
                        }
                        // Clearing happens only after every record has parsed. A JSONException
                        // jumps past this point, so the existing cow table survives a malformed
                        // response.
                        db.clearCows();
                        // Each cow is saved with status "sent", and its same-named cow_records
                        // entry is also marked "sent".
                        for (Cow cow : fetched) {
                            db.addCow(cow);
                            db.updateStatus("cow_records", "name", cow.getName(), "sent");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            Cow_Adapter.this.pDialog.dismiss();
            try {
                HerdActivity.progress.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
            Cow_Adapter.this.redefine();
        }
    }

    /**
     * Caches the views of one cow row so binding does not search the layout again.
     */
    class Cow_Holder extends RecyclerView.ViewHolder {
        ImageButton analysis;
        ImageView icon;
        RelativeLayout layout;
        TextView detail;
        ImageView status;
        View selected;
        TextView title;

        public Cow_Holder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.row_title);
            this.detail = (TextView) view.findViewById(R.id.row_detail);
            this.icon = (ImageView) view.findViewById(R.id.cow_image);
            this.status = (ImageView) view.findViewById(R.id.status);
            this.selected = view.findViewById(R.id.selected);
            this.analysis = (ImageButton) view.findViewById(R.id.analysis);
            this.layout = (RelativeLayout) view.findViewById(R.id.cow_press);
        }
    }

    /**
     * Caches the views of one death row; the status icon lives in the icon field.
     */
    class Death_Holder extends RecyclerView.ViewHolder {
        TextView cause;
        TextView date;
        ImageView icon;
        RelativeLayout layout;
        TextView name;
        View selected;

        public Death_Holder(View view) {
            super(view);
            this.name = (TextView) view.findViewById(R.id.row_name);
            this.date = (TextView) view.findViewById(R.id.row_date);
            this.cause = (TextView) view.findViewById(R.id.row_cause);
            this.icon = (ImageView) view.findViewById(R.id.status);
            this.selected = view.findViewById(R.id.selected);
            this.layout = (RelativeLayout) view.findViewById(R.id.cow_press);
        }
    }

    /**
     * Implemented by the hosting context. getItemCount calls one of the two methods every time the
     * list size is queried.
     */
    public interface EmptyListener {
        void isEmpty();

        void isPopulated();
    }

    /**
     * Implemented by the hosting context. It receives the bound item and its position at the time
     * of the click.
     */
    public interface ClickListener {
        void onObjectClicked(Object object, int position);

        void onObjectLongClicked(Object object, int position);
    }

    /**
     * Implemented by the hosting context. It is called after each full reload of the list.
     */
    public interface OnCowListChanged {
        void onChange();
    }

    /**
     * Caches the views of one sale row. Money fields are hidden once, when the holder is created.
     */
    class Sale_Holder extends RecyclerView.ViewHolder {
        TextView client;
        TextView cost;
        TextView currency;
        TextView date;
        ImageView icon;
        RelativeLayout layout;
        TextView name;
        View selected;

        public Sale_Holder(View view) {
            super(view);
            this.name = (TextView) view.findViewById(R.id.row_name);
            this.client = (TextView) view.findViewById(R.id.row_client);
            this.cost = (TextView) view.findViewById(R.id.row_cost);
            this.date = (TextView) view.findViewById(R.id.row_date);
            this.currency = (TextView) view.findViewById(R.id.textView4);
            this.icon = (ImageView) view.findViewById(R.id.sales_image);
            this.selected = view.findViewById(R.id.selected);
            this.layout = (RelativeLayout) view.findViewById(R.id.cow_press);
            // For a limited user, the currency label and the cost are both hidden.
            this.currency.setVisibility(MainActivity.limited_user ? View.GONE : View.VISIBLE);
            this.cost.setVisibility(MainActivity.limited_user ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The context must implement EmptyListener, ClickListener and OnCowListChanged, or these casts
     * throw ClassCastException.
     */
    public Cow_Adapter(Context context, FragmentManager manager, Activity activity) {
        this.activity = activity;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.emptyListener = (EmptyListener) context;
        this.clickListener = (ClickListener) context;
        this.cowListChanged = (OnCowListChanged) context;
        this.manager = manager;
        this.db = new DbHandler(context);
    }

    /**
     * Type 1 inflates a sale row and type 2 a death row; any other value falls back to the cow
     * row.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != COW) {
            switch (viewType) {
                case SALE:
                    return new Sale_Holder(this.inflater.inflate(R.layout.cow_sales_row, parent, false));
                case DEATH:
                    return new Death_Holder(this.inflater.inflate(R.layout.death_row, parent, false));
                default:
                    break;
            }
        }
        return new Cow_Holder(this.inflater.inflate(R.layout.cow_row, parent, false));
    }

    /**
     * Casts the holder and item according to the view type. This is only valid because
     * getItemViewType derived that type from the same item.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case COW:
                final Cow_Holder holderCow = (Cow_Holder) holder;
                final Cow cow = (Cow) this.populator.get(position);
                holderCow.title.setText(cow.getName().toUpperCase());
                holderCow.detail.setText(cow.getCategory());
                holderCow.layout.setTag(cow);
                // Uses a cached image named by the cow code when one exists, decoded at 100 by
                // 100. Otherwise it shows the default cow drawable.
                File file = C.getTempImage(cow.getCowcode());
                if (file.exists()) {
                    Bitmap myBitmap = C.decodedBitmap(file.getAbsolutePath(), 100, 100);
                    holderCow.icon.setImageBitmap(myBitmap);
                } else {
                    holderCow.icon.setImageResource(R.drawable.cow);
                }
                // Only the exact status "sent" gets the sent icon; any other status shows the
                // double tick.
                if (cow.getStatus().equals("sent")) {
                    holderCow.status.setImageResource(R.drawable.sent);
                } else {
                    holderCow.status.setImageResource(R.drawable.double_tick);
                }
                // The selection marker is recomputed on every bind, so toggling only needs the row
                // to be rebound.
                holderCow.selected.setVisibility(this.selection.contains(cow) ? View.VISIBLE : View.GONE);
                // The listeners read getAdapterPosition at click time, so they report where the
                // row is now, even after moves made since it was bound.
                holderCow.layout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Cow_Adapter.this.clickListener.onObjectLongClicked(cow, holderCow.getAdapterPosition());
                        return true;
                    }
                });
                holderCow.layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Cow_Adapter.this.clickListener.onObjectClicked(cow, holderCow.getAdapterPosition());
                    }
                });
                holderCow.analysis.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent i = new Intent(Cow_Adapter.this.context, AnalysisActivity.class);
                        i.putExtra("code", cow.getCowcode());
                        Cow_Adapter.this.context.startActivity(i);
                    }
                });
                return;
            case SALE:
                final Sale_Holder holderSale = (Sale_Holder) holder;
                final Cow_sale sale = (Cow_sale) this.populator.get(position);
                holderSale.client.setText(sale.getClient());
                // Cost text goes through number for thousands grouping; text that is not numeric
                // is shown unchanged.
                holderSale.cost.setText(number(sale.getCost()));
                holderSale.date.setText(DbHandler.displayDate(sale.getDate()));
                holderSale.name.setText(sale.getName());
                // A sale with status "sent" shows the dollar icon; any other status shows the
                // unsent icon.
                if (sale.getStatus().equals("sent")) {
                    holderSale.icon.setImageResource(R.drawable.dollar);
                } else {
                    holderSale.icon.setImageResource(R.drawable.unsent);
                }
                holderSale.selected.setVisibility(this.selection.contains(sale) ? View.VISIBLE : View.GONE);
                holderSale.layout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Cow_Adapter.this.clickListener.onObjectLongClicked(sale, holderSale.getAdapterPosition());
                        return true;
                    }
                });
                holderSale.layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Cow_Adapter.this.clickListener.onObjectClicked(sale, holderSale.getAdapterPosition());
                    }
                });
                return;
            case DEATH:
                final Death_Holder holderDeath = (Death_Holder) holder;
                final Death death = (Death) this.populator.get(position);
                holderDeath.cause.setText(death.getCause());
                holderDeath.name.setText(death.getName());
                holderDeath.date.setText(DbHandler.displayDate(death.getDate()));
                if (death.getStatus().equals("sent")) {
                    holderDeath.icon.setImageResource(R.drawable.sent);
                } else {
                    holderDeath.icon.setImageResource(R.drawable.double_tick);
                }
                holderDeath.selected.setVisibility(this.selection.contains(death) ? View.VISIBLE : View.GONE);
                holderDeath.layout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Cow_Adapter.this.clickListener.onObjectLongClicked(death, holderDeath.getAdapterPosition());
                        return true;
                    }
                });
                holderDeath.layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Cow_Adapter.this.clickListener.onObjectClicked(death, holderDeath.getAdapterPosition());
                    }
                });
                return;
            default:
                return;
        }
    }

    public int getItemViewType(int position) {
        if (this.populator.get(position) instanceof Cow) {
            return COW;
        }
        // Anything that is neither a Cow nor a Cow_sale is treated as a death, and
        // onBindViewHolder then casts it to Death.
        return this.populator.get(position) instanceof Cow_sale ? SALE : DEATH;
    }

    // Zero-padded, 1-based code for the cow at the given index
    public String getCode(int position) {
        position++;
        // Pads to four digits: index 4 gives position 5 and returns "0005"; index 99 gives 100 and
        // returns "0100".
        return (position > 99 ? "0" : position > 9 ? "00" : "000") + position;
    }

    public List<Object> getSelection() {
        return this.selection;
    }

    /**
     * Reloads from the database for the current type. The load method it calls already notifies
     * the view and the listener, so onChange fires twice here.
     */
    public void redefine() {
        if (this.type == 0) {
            refreshFromDatabase(null);
        } else if (this.type == 1) {
            loadDeaths();
        } else if (this.type == 2) {
            loadSales();
        }
        // Plain cow loads go through refreshFromDatabase without a filter. A mixed loadAll list
        // therefore becomes cows only after a reload.
        notifyDataSetChanged();
        this.cowListChanged.onChange();
        this.selection.clear();
    }

    /**
     * Shows local data at once and starts a background download; when the download ends, its
     * onPostExecute calls redefine to show the updated rows.
     */
    public void refresh() {
        if (this.type == 0) {
            new LoadAllProducts().execute(new String[0]);
            refreshFromDatabase(null);
        } else if (this.type == 1) {
            // TABLE must be set before LoadAll runs, because its worker thread reads the array key
            // from this static field.
            TABLE = TABLE_DEATHS;
            new LoadAll().execute(new String[0]);
            loadDeaths();
        } else if (this.type == 2) {
            TABLE = TABLE_SALES;
            new LoadAll().execute(new String[0]);
            loadSales();
        }
        this.selection.clear();
    }

    /**
     * Switches the adapter to sales mode and fills the list with every stored sale, using the
     * "ALL" query with no further argument.
     */
    public void loadSales() {
        this.type = 2;
        this.populator.clear();
        for (Cow_sale sale : this.db.getCowsSold("ALL", null)) {
            this.populator.add(sale);
        }
        notifyDataSetChanged();
        this.cowListChanged.onChange();
        this.selection.clear();
    }

    /**
     * Switches the adapter to deaths mode and fills the list with every stored death record.
     */
    public void loadDeaths() {
        this.type = 1;
        this.populator.clear();
        for (Death death : this.db.getDeaths()) {
            this.populator.add(death);
        }
        notifyDataSetChanged();
        this.cowListChanged.onChange();
        this.selection.clear();
    }

    /**
     * Builds a mixed list: cows first, then deaths, then sales. It sets type 0, so refresh and
     * redefine afterwards reload cows only.
     */
    public void loadAll() {
        this.type = 0;
        this.populator.clear();
        for (Cow cow : this.db.getCows()) {
            this.populator.add(cow);
        }
        for (Death death : this.db.getDeaths()) {
            this.populator.add(death);
        }
        for (Cow_sale sale : this.db.getCowsSold("ALL", null)) {
            this.populator.add(sale);
        }
        notifyDataSetChanged();
        this.cowListChanged.onChange();
        this.selection.clear();
    }

    /**
     * A null filter loads every cow. Any other value is passed to getCows(filter), and the cow
     * mode is set either way.
     */
    public void refreshFromDatabase(String filter) {
        this.type = 0;
        this.populator.clear();
        if (filter == null) {
            this.populator.addAll(this.db.getCows());
        } else {
            this.populator.addAll(this.db.getCows(filter));
        }
        notifyDataSetChanged();
        this.cowListChanged.onChange();
        this.selection.clear();
    }

    /**
     * Reports emptiness to the host as a side effect on every call, which RecyclerView makes
     * often.
     */
    public int getItemCount() {
        if (this.populator.size() == 0) {
            this.emptyListener.isEmpty();
        } else {
            this.emptyListener.isPopulated();
        }
        return this.populator.size();
    }

    /**
     * Removes one item and notifies the view at that position only, so the removal animates; the
     * removed model is returned.
     */
    public Object removeItem(int position) {
        Object deletedModel = this.populator.remove(position);
        notifyItemRemoved(position);
        return deletedModel;
    }

    public void addItem(int position, Object model) {
        this.populator.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Moves an item by removing it and inserting it at the target index. The target index is read
     * after the removal, which matches how notifyItemMoved treats positions.
     */
    public void moveItem(int fromPosition, int toPosition) {
        Object model = this.populator.remove(fromPosition);
        this.populator.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Walks backwards so removing an item does not shift the indices still to be checked.
     */
    private void applyRemovals(List<Object> newModels) {
        for (int i = this.populator.size() - 1; i >= 0; i--) {
            if (!newModels.contains(this.populator.get(i))) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserts each missing model at its index in the new list. This expects removals to have run
     * already, so that the earlier positions line up.
     */
    public void applyAdditions(List<Object> newModels) {
        for (int i = 0; i < newModels.size(); i++) {
            Object object = newModels.get(i);
            if (!this.populator.contains(object)) {
                addItem(i, object);
            }
        }
    }

    /**
     * Walks from the end and moves each model that is present but out of place. The tail ends up
     * in order first, then the head.
     */
    public void applyMovements(List<Object> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            Object object = newModels.get(toPosition);
            int fromPosition = this.populator.indexOf(object);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Order matters: removals, then additions, then moves. For example, a current list [A,B,C]
     * with new models [C,A] first becomes [A,C] when B is removed; there are no additions; then A
     * moves from 0 to 1, giving [C,A].
     */
    public void animateTo(List<Object> models) {
        applyRemovals(models);
        applyAdditions(models);
        applyMovements(models);
    }

    /**
     * Returns the live backing list, not a copy, so changes made by callers bypass adapter
     * notifications.
     */
    public List<Object> getList() {
        return this.populator;
    }

    /**
     * Circularly reveals the view from its centre on Lollipop and later. On older versions the
     * view is left untouched.
     */
    void enterReveal(View myView) {
        int cx = myView.getWidth() / 2;
        int cy = myView.getHeight() / 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The end radius is the full diagonal; a 300 by 400 view gives 500, more than the 250
            // from centre to corner, so the reveal covers the view early.
            float finalRadius = (float) Math.hypot(myView.getWidth(), myView.getHeight());
            Animator animator = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0.0f, finalRadius);
            myView.setVisibility(View.VISIBLE);
            animator.setDuration(700);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
    }

    /**
     * Formats a numeric string with thousands separators and no decimals. For example, "12500"
     * becomes "12,500" and "12500.7" becomes "12,501". Unparsable input, including null, is
     * returned as given.
     */
    public String number(String amount) {
        try {
            amount = new DecimalFormat("#,###").format(Double.parseDouble(amount));
        } catch (Exception e) {
        }
        return amount;
    }

    /**
     * Adds the item if it is absent and removes it if present, then rebinds just that row so its
     * selection marker updates.
     */
    public void toggleSelection(Object o, int position) {
        if (this.selection.contains(o)) {
            this.selection.remove(o);
        } else {
            this.selection.add(o);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        this.selection.clear();
        notifyDataSetChanged();
    }

    /**
     * Selects every item in the current list, replacing any earlier selection.
     */
    public void selectAll() {
        this.selection.clear();
        this.selection.addAll(this.populator);
        notifyDataSetChanged();
    }

    /**
     * Drops the selected items from the in-memory list only. The database and the selection itself
     * are left as they are.
     */
    public void deleteSelection() {
        for (Object o : this.selection) {
            this.populator.remove(o);
        }
        notifyDataSetChanged();
    }

    /**
     * Compares sizes only, so two empty lists count as all selected.
     */
    public boolean allSelected() {
        return this.selection.size() == this.populator.size();
    }
}
