/*
 * Lists vendors, or cooperatives when the launching intent sets isCoop, fetched from a web service
 * by the LoadCompany task and shown through CompanyAdapter. isCoop chooses the URL, the request
 * parameter, the JSON array key and the screen a tapped row opens. The title extra names the
 * screen, gives the uppercase category sent to the vendor service and fills the empty-list
 * message. A load starts 700 ms after creation and on each pull-to-refresh, and each load clears
 * the adapter before refilling it.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apps.intersofteagles.myherd.Adapters.CompanyAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Vendor;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyActivity extends AppCompatActivity implements CompanyAdapter.CompanyListener {
    RecyclerView recycler;
    CompanyAdapter adapter;

    public DbHandler db;

    private SwipeRefreshLayout refresh;
    private TextView text;
    private View placeholder;
    private String title;
    private int icon;
    /**
     * Read once in onCreate, then used by LoadCompany on its worker thread and by showContacts.
     */
    private boolean coop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);
        coop = getIntent().getBooleanExtra("isCoop", false);

        title = getIntent().getStringExtra("title");
        // A missing title falls back to empty, so getCategory and the empty-list message never
        // receive null.
        if (title == null) {
            title = "";
        }
        // The slide1 drawable is the icon handed to the adapter when no icon extra is given.
        icon = getIntent().getIntExtra("icon", R.drawable.slide1);
        db = new DbHandler(this);


        initUI();

        // The isRefreshing guard keeps this delayed first load from starting a second task when a
        // pull-to-refresh began during the 700 ms wait.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!refresh.isRefreshing()) {
                    refresh.setRefreshing(true);
                    new LoadCompany().execute();
                }
            }
        }, 700);
    }

    /**
     * Must run before the first LoadCompany, because that task's callbacks use the adapter, text,
     * placeholder and refresh views set here.
     */
    public void initUI() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        adapter = new CompanyAdapter(this, icon);

        text = (TextView) findViewById(R.id.text);
        placeholder = findViewById(R.id.placeholder);

        recycler = (RecyclerView) findViewById(R.id.recycler);

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(new DividerItemDecoration(CompanyActivity.this, DividerItemDecoration.VERTICAL));

        recycler.setHasFixedSize(true);

        refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refresh.setColorSchemeColors(ColorTemplate.COLORFUL_COLORS);
        // A swipe already shows the spinner itself, so only the task starts here; onPostExecute or
        // onCancelled turns the spinner off.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new LoadCompany().execute();

            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Allow pull-to-refresh only when the list is scrolled to the top
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();


                // The top of the first visible child is negative once the list is scrolled; for
                // example, -40 disables pull-to-refresh, and 0 or an empty list enables it again.
                refresh.setEnabled(topRowVerticalPosition >= 0);

            }
        });


    }

    /**
     * Adapter callback for a tapped row: copies the vendor's fields into extras and opens
     * CooperativeActivity for cooperatives or CompanyDetail otherwise.
     */
    @Override
    public void showContacts(Vendor vendor) {
        Intent intent = new Intent(this, coop ? CooperativeActivity.class : CompanyDetail.class);
        intent.putExtra("vendor_id", vendor.getVendor_id());
        intent.putExtra("contact", vendor.getContact_person());
        intent.putExtra("cat", vendor.getCategory());
        intent.putExtra("web", vendor.getWebsite());
        intent.putExtra("tel", vendor.getTel());
        intent.putExtra("mobile", vendor.getMobile());
        intent.putExtra("code", vendor.getCode());
        intent.putExtra("name", vendor.getCompany_name());
        intent.putExtra("email", vendor.getEmail());
        intent.putExtra("loc", vendor.getLocation());
        intent.putExtra("man", vendor.getManufacturer());
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.swipe_refresh_layout) {

            new LoadCompany().execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the dialer with the number filled in; a failure to start it shows the exception
     * message in a toast.
     */
    public void call(String s) {

        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + s));
            startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The second setType replaces text/plain with message/rfc822, so the chooser offers apps that
     * handle mail; the body is four blank lines followed by a sign-off with the app name.
     */
    public void sendEmail(String sendTo) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendTo});

        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n sent by " + getString(R.string.app_name));

        sendIntent.setType("message/rfc822");

        try {
            startActivity(Intent.createChooser(sendIntent, "Send using..."));
        } catch (Exception e) {
            Toast.makeText(CompanyActivity.this, "Unable to send email", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches and parses the list on a worker thread and fills the adapter on the main thread.
     * products and rows are written in doInBackground and read by the main-thread callbacks, so
     * the adapter is touched only from the main thread.
     */
    class LoadCompany extends AsyncTask<String, Integer, String> {
        // Creating JSON Parser object
        JSONParser jParser = new JSONParser();
        JSONArray products;
        List<Vendor> rows = new ArrayList<Vendor>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing first makes a refresh replace the list rather than append to it, and the
            // placeholder showing "0%" covers the list until the rows arrive.
            adapter.clear();
            adapter.notifyDataSetChanged();
            text.setText("0%");
            placeholder.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... args) {

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Cooperatives are requested for the signed-in user's ID, and vendors for the
            // uppercase title as the category.
            if (coop) {
                params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            }
            if (!coop) {
                params.add(new BasicNameValuePair("category", getCategory()));
            }

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(coop ? C.cooperatives_url : C.vendors_url,
                    "GET", params);


            // A null response leaves rows and products empty, so onPostExecute shows the no-items
            // message.
            if (json != null) {
                // Check your log cat for JSON response
                try {

                    Log.i("All Products: ", json.toString());
                } catch (Exception r) {

                }

                try {

                    // Checking for SUCCESS TAG
                    int success = json.getInt("success");

                    // Any value other than 1 skips parsing, and the list stays empty.
                    if (success == 1) {
                        // Getting Array of Products
                        products = json.getJSONArray(coop ? "cooperatives_list" : "organizations_list");

                        // looping through All Products
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject c = products.getJSONObject(i);
                            // Checked on every row, so a cancelled task stops parsing early;
                            // onCancelled then shows the rows parsed so far.
                            if (isCancelled()) break;

                            // getString throws JSONException when a key is missing, which ends the
                            // loop; rows parsed before that are kept and still shown.
                            String cat = c.getString("category");
                            String web = c.getString("website");
                            String address = c.getString("postal_address");
                            String tel = c.getString("tel");
                            String city = c.getString("city");
                            String mobile = c.getString("mobile");
                            String country = c.getString("country");
                            String name = c.getString("company");
                            String id = c.getString("row_id");
                            String conc = c.getString("contact_person");
                            String email = c.getString("email");
                            Vendor v = new Vendor(id, null, name, conc, tel, email, web, city, cat, null, country, mobile);
                            // Rows are collected on the worker thread and handed to the adapter in
                            // onPostExecute or onCancelled, so all rows appear together.
                            rows.add(v);

                            // Updating progress bar
                            publishProgress(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();


                }

            }
            return null;
        }

        /**
         * The percentage is the zero-based row index over the row count, so 4 rows show 0, 25, 50
         * and 75 and never reach 100 here; any error, such as products being unset, is swallowed.
         */
        protected void onProgressUpdate(Integer... progress) {

            try {
                double pr = progress[0];
                double pr2 = products.length();

                double per = pr / pr2 * 100;

                try {
                    text.setText(((int) per) + "%");
                } catch (Exception a) {
                }

            } catch (Exception u) {

            }

        }

        @Override
        protected void onCancelled(String s) {

            try {
                refresh.setRefreshing(false);
            } catch (Exception exception) {

            }

            for (Vendor r : rows) adapter.add(r);
            adapter.notifyDataSetChanged();

        }

        /**
         * The placeholder hides only when the service returned at least one row; otherwise it
         * stays up showing, for example, "No Feeds available" when the title is "Feeds".
         */
        protected void onPostExecute(String file_url) {
            if (products != null && products.length() >= 1) {
                placeholder.setVisibility(View.GONE);

            } else {
                text.setText("No " + title + " available");
            }
            refresh.setRefreshing(false);
            for (Vendor r : rows) adapter.add(r);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the title into the category sent to the vendor service, e.g. "Feeds" becomes "FEEDS",
     * or an empty string when no title extra was given.
     */
    public String getCategory() {
        return title.toUpperCase();
    }

}
