/*
 * Downloads a vendor's catalog from the server and shows it in one of two adapters chosen by the
 * "breed" argument: BreedCatalogAdapter for raw semen catalog JSON objects, or CatalogAdapter for
 * Catalog items built from the catalog data. onCreateView starts the LoadDetails task with the
 * "vendor_id" and "vendor" arguments until one download has completed. The task fetches in the
 * background, reports progress per item, and fills the adapter on the main thread when done.
 * Downloaded data is kept in catalogs and semenItems, so when the view is rebuilt after
 * onDestroyView the new adapters are refilled from them and the download is skipped.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Adapters.BreedCatalogAdapter;
import com.apps.intersofteagles.myherd.Adapters.CatalogAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.POJOs.Catalog;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyCatalog extends Fragment {
    /**
     * Retained Catalog items that survive view recreation; clear empties this list together with
     * the catalog adapter.
     */
    private List<Catalog> catalogs = new ArrayList<>();
    RecyclerView recycler;
    CatalogAdapter catalogAdapter;
    BreedCatalogAdapter breedCatalogAdapter;
    /**
     * destroyed marks that an earlier view existed, breed selects the adapter, and inited marks
     * that a download has finished.
     */
    private boolean destroyed = false, breed, inited = false;
    /**
     * The semen catalog array kept from the last breed download, used to refill the breed adapter
     * when the view is recreated.
     */
    private JSONArray semenItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_company_orders, container, false);
        Bundle bundle = getArguments();
        catalogAdapter = new CatalogAdapter(getActivity());
        breedCatalogAdapter = new BreedCatalogAdapter(getActivity());
        breed = bundle.getBoolean("breed", false);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recycler.setAdapter(breed ? breedCatalogAdapter : catalogAdapter);

        if (recycler.getAdapter() == catalogAdapter)
            Log.e("ADAPTER", "catalog");
        else Log.e("ADAPTER", "else");

        // On view recreation the new adapters are refilled from the retained data instead of
        // downloading again.
        if (destroyed) {
            catalogAdapter.setPopulator(catalogs);
            if (semenItems != null)
                for (int i = 0; i < semenItems.length(); i++)
                    breedCatalogAdapter.addItem(semenItems.optJSONObject(i));
        }

        // args[0] is the vendor id, sent as row_id, and args[1] is the vendor name stored in each
        // Catalog.
        if (!inited)
            new LoadDetails().execute(bundle.getString("vendor_id", null), bundle.getString("vendor", null));
        return view;
    }

    /**
     * The adapter is null only before the first onCreateView; the item is kept in catalogs in
     * either case.
     */
    public void addItem(Catalog catalog) {
        if (catalogAdapter != null)
            catalogAdapter.addItem(catalog);
        catalogs.add(catalog);
    }

    public void clear() {
        catalogs.clear();
        catalogAdapter.clear();
    }

    public void notifyAdapter() {
        // Notifies whichever adapter the recycler currently shows.
        recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
    }

    class LoadDetails extends AsyncTask<String, Integer, String> {
        JSONParser jParser = new JSONParser();
        ProgressDialog pDialog;
        private int total = 0;
        /**
         * Both catalog arrays are read from the response whatever the breed flag, but only the one
         * matching it is used.
         */
        JSONArray semen_data, catalog_data, orders_data;
        /**
         * Catalog items are built on the background thread and collected here, then handed to the
         * adapter in onPostExecute on the main thread.
         */
        private final List<Catalog> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.show();
            try {
                // Existing rows are emptied before a new download, so results are not appended to
                // old ones.
                clear();
            } catch (Exception ex) {
            }
        }

        @Override
        protected String doInBackground(String... args) {

            // The request carries the user id and the vendor id as row_id and is sent by GET.
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
            params.add(new BasicNameValuePair("row_id", args[0]));
            C.print(params);
            JSONObject json = jParser.makeHttpRequest("https://" + C.URL + ".appspot.com/android_vendors_catalog", "GET", params);
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString());

                } catch (Exception e) {
                }
                try {
                    int success = json.getInt("success");
                    // Nothing is parsed unless success equals 1; otherwise total stays 0 and
                    // onPostExecute reports that no records were found.
                    if (success == 1) {
                        semen_data = json.getJSONArray("semen_catalog_list");
                        catalog_data = json.getJSONArray("catalog_data");
                        // total is taken from the array whose items drive the progress steps.
                        total = breed ? semen_data.length() : catalog_data.length();
                        int i = 0;
                        if (breed) {
                            for (i = 0; i < semen_data.length(); i++) {
                                JSONObject layout = semen_data.getJSONObject(i);
                                // handed to the adapter on the main thread in onPostExecute
                                publishProgress(i);
                            }
                        } else {
                            for (i = 0; i < catalog_data.length(); i++) {
                                JSONObject layout = catalog_data.getJSONObject(i);
                                // unit_price is read as a double and turned into a string, so a
                                // price of 250 becomes "250.0".
                                Catalog catalog = new Catalog(null, layout.getString("organization_id"), args[1], "", layout.getString("item_name"), "", layout.getString("desc"), "" + layout.getDouble("unit_price"));
                                loaded.add(catalog);
                                publishProgress(i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops parsing, but items collected before it are still
                    // shown.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // Progress is the item index over total, computed in double so it is not truncated
                // to 0: with 4 items, index 2 shows 50 percent.
                double perc = (values[0] / (double) total) * 100;
                // setting progress percentage
                pDialog.setProgress((int) perc);
                pDialog.setMessage("Downloading breeding records..");
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onCancelled(String aVoid) {
            try {
                pDialog.dismiss();
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(String args) {
            for (Catalog catalog : loaded)
                addItem(catalog);
            // Semen rows are added only when breed is set and the download returned at least one,
            // and the array is kept in semenItems for view recreation.
            if (breed && total > 0) {
                semenItems = semen_data;
                for (int i = 0; i < semen_data.length(); i++)
                    breedCatalogAdapter.addItem(semen_data.optJSONObject(i));
            }
            // The toast is skipped when the fragment is no longer attached, because getActivity
            // then returns null.
            if (total == 0 && getActivity() != null)
                Toast.makeText(getActivity(), "No records found", Toast.LENGTH_SHORT).show();
            pDialog.dismiss();
            // Setting inited stops later view creations from starting another download.
            inited = true;
            try {
                notifyAdapter();
            } catch (Exception ex) {
            }
            // The breed adapter is notified as well, because notifyAdapter reaches only the
            // adapter the recycler shows.
            if (breedCatalogAdapter != null) breedCatalogAdapter.notifyDataSetChanged();
        }
    }

}
