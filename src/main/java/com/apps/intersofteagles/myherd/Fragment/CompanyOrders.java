/*
 * Shows the farmer's orders to one vendor, fetched once from the web service and kept across view
 * rebuilds. On the first view creation, LoadDetails clears the list, downloads and parses the
 * orders in the background, then hands them to addItem on the UI thread. addItem writes each order
 * to both the adapter and the orders field. When the view is rebuilt after onDestroyView, the kept
 * orders are handed back to the new adapter instead of being fetched again.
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
import com.apps.intersofteagles.myherd.Adapters.OrdersAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.POJOs.V_Order;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyOrders extends Fragment{
    RecyclerView recycler;
    OrdersAdapter adapter;
    /**
     * Outlives the view, so the orders can be restored when the view is rebuilt.
     */
    private List<V_Order> orders = new ArrayList<>();
    /**
     * destroyed is set by onDestroyView, and inited is set once a load has finished; together they
     * decide between restoring and downloading.
     */
    private boolean destroyed = false, inited = false;

    public CompanyOrders(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_company_orders,container,false);
        // The arguments must be set before the view is created, because getString is called on
        // this bundle directly below when no load has finished yet.
        Bundle savedBundle = this.getArguments();
        adapter = new OrdersAdapter(getActivity());
        recycler = (RecyclerView)view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recycler.setAdapter(adapter);

        // A rebuilt view gets a new adapter, so it is handed the orders kept from the earlier
        // view.
        if(destroyed)
        {
            adapter.setPopulator(orders);
        }

        // Only the first argument, vendor_id, reaches the request, as row_id; the vendor name is
        // passed but not read by LoadDetails.
        if(inited == false) {
            new LoadDetails().execute(savedBundle.getString("vendor_id", null),savedBundle.getString("vendor",null));
        }

        return view;
    }


    /**
     * Adds to the adapter when a view exists, and always to the kept list, so the order is there
     * if the view is later rebuilt.
     */
    public void addItem(V_Order order){
        if(adapter != null) adapter.addItem(order);
        orders.add(order);
    }

    /**
     * Requires onCreateView to have run, because adapter is set there.
     */
    public void clear(){
        orders.clear();
        adapter.clear();
    }

    public void notifyAdapter(){
        recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        destroyed = true;
    }

    /**
     * Builds results in its own list, loaded, while off the UI thread, and only passes them to the
     * fragment in onPostExecute.
     */
    class LoadDetails extends AsyncTask<String, Integer, String>
    {
        JSONParser jParser = new JSONParser();
        JSONArray orders_data, catalog_data, agents_data;
        ProgressDialog pDialog;
        private int total = 0;
        private final List<V_Order> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pDialog = new ProgressDialog(CompanyOrders.this.getActivity());
            pDialog.setMessage("Connecting. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
            pDialog.setProgress(0);
            pDialog.show();
            // Empties the list before a new download so orders are not shown twice; any failure
            // here is ignored.
            try{ clear(); }
            catch (Exception e){
                //ignore
            }
        }

        @Override
        protected String doInBackground(String... args){
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(C.farmerID,MainActivity.USER_ID));
            params.add(new BasicNameValuePair("row_id",args[0]));
            C.print(params);
            // A GET request built from C.URL, carrying the user id under the key C.farmerID and
            // the vendor id as row_id.
            JSONObject json = jParser.makeHttpRequest("https://www-dot-"+ C.URL+".appspot.com/android_farmers_orders_to_vendors", "GET", params);
            if (json != null)
            {
                try { Log.i("All Products: ", json.toString()); } catch (Exception e) {}

                try
                {
                    int success = json.getInt("success");
                    // Any value other than 1, or a null response, leaves loaded empty and total at
                    // 0, which onPostExecute reports as no records.
                    if (success == 1)
                    {
                        orders_data = json.getJSONArray("orders_data");
                        total = orders_data.length(); int count = 0;
                        for (int i = 0; i < orders_data.length(); i++) {
                            JSONObject c = orders_data.getJSONObject(i);
                            // The quantity is passed twice, once as text and once as a number, and
                            // the first argument is null.
                            V_Order order = new V_Order(null,
                                    c.getString("organization_id"),
                                    c.getDouble("quantity")+"",
                                    c.getString("date"),
                                    c.getString("item_name"),
                                    c.getDouble("quantity"),
                                    c.getDouble("total_cost"),
                                    c.getString("delivery_status"));

                            loaded.add(order);
                            // The count is published before it is incremented, so with 4 orders
                            // the values sent are 0, 1, 2 and 3.
                            publishProgress(count); ++count;
                        }
                    }
                }
                catch (JSONException e){ e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            try
            {
                // With total 4 and count 1 this gives 1 / 4 * 100 = 25 percent, and the last
                // update for 4 orders is 75.
                double prog = ((double)progress[0]/(double)total)*100;
                pDialog.setProgress((int) prog);
                pDialog.setMessage("Downloading breeding records..");
            }
            catch (Exception e)
            {
                //progress display is optional
            }
        }

        @Override
        protected void onCancelled(String s){
            try{ pDialog.dismiss(); }
            catch (Exception d){ /*the dialog may not be showing*/ }
        }

        @Override
        protected void onPostExecute(String s){
            // total stays 0 both when the service has no orders and when the request or parsing
            // fails, so both cases show this toast.
            if (total == 0 && getActivity() != null) Toast.makeText(getActivity(), "No records found", Toast.LENGTH_SHORT).show();
            pDialog.dismiss();
            // Runs on the UI thread, so the adapter is safe to update here; each order also goes
            // into the kept list through addItem.
            for (V_Order order : loaded) addItem(order);
            // Marks loading as done, so a rebuilt view restores the orders instead of downloading
            // them again.
            inited = true;
            try{ notifyAdapter(); } catch (Exception e)
            {
                //the view may already be gone
            }
        }


    }
}
