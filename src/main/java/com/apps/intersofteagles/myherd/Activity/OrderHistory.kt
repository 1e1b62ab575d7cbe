/*
 * Shows the farmer's past orders in a RecyclerView, loaded once when the screen is created by the
 * LoadOrders AsyncTask. The task clears the adapter first. It then requests the order list for
 * MainActivity.USER_ID through JSONParser, turns each element of "sales_orders_list" into a
 * CartItem with Gson and appends the batch to adapter.orders on the UI thread. onPostExecute
 * decides between the list and the empty view. Pulling to refresh only stops the indicator and
 * does not fetch again.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.Adapters.OrderHistoryAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.POJOs.CartItem
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONArray
import org.json.JSONException

class OrderHistory : BaseActivity() {

    /**
     * Assigned in onCreate before LoadOrders starts; onPreExecute and the background step both use
     * it.
     */
    lateinit var adapter: OrderHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_history)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Order History")
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                finish()
            }
        })

        // Both callbacks are empty, so clicks and empty-state notices from the adapter are ignored
        // here.
        adapter = OrderHistoryAdapter(this,object : OrderHistoryAdapter.SearchListener{
            override fun onClick(product: CartItem?) {

            }

            override fun emptyCheck(empty: Boolean) {

            }

        })

        adapter.editable = false

        findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // Only clears the indicator; no request is made.
                findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            }

        })

        LoadOrders().execute()
    }

    inner class LoadOrders : AsyncTask<String,Int,String>(){

        var jParser = JSONParser()
        /**
         * Stays null unless the response has success == 1; onPostExecute reads its length to
         * choose the empty view.
         */
        var products: JSONArray? = null
        /**
         * Only set on a JSONException; a null response leaves it false with products null, which
         * shows "Nothing yet".
         */
        var failed = false

        override fun onPreExecute() {
            super.onPreExecute()

            adapter.clear()
            adapter.notifyDataSetChanged()

            findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true

        }

        override fun doInBackground(vararg args: String): String? {

            // Building Parameters
            val mParams = ArrayList<NameValuePair>()

            // C.farmerID is the parameter name and the user ID its value.
            mParams.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

            //getting JSON string from URL
            val json = jParser.makeHttpRequest(C.order_history_url, "GET", mParams);


            if(json!=null) {
                try {

                    //Log all the Products from JSONObject
                    Log.e("All Products: ", json.toString());

                }catch (e : Exception){

                    Log.e("EXCEPT",e.localizedMessage,e)
                }

                try {
                    // Checking for SUCCESS TAG
                    var success = json.getInt("success");

                    //Placeholder for the orders

                    val orders = ArrayList<CartItem>()

                    // Any other success value leaves products null and adds nothing.
                    if ( success == 1) {

                        products = json.getJSONArray("sales_orders_list");

                        val gson = Gson()

                        for (i in 0 until products!!.length()) {
                            var c = products!!.getJSONObject(i);

                            // Checked for each element; orders parsed before cancellation are
                            // still added below.
                            if(isCancelled){

                                break
                            }

                            val cartItem = gson.fromJson(c.toString(),CartItem::class.java)

                            orders.add(cartItem);

                            publishProgress(i);
                        }

                        // Orders are collected in a local list and added in one UI-thread post, so
                        // the adapter's list is only changed on the main thread.
                        runOnUiThread { adapter.orders.addAll(orders); adapter.notifyDataSetChanged() }

                    }
                } catch (e: JSONException) {
                    e.printStackTrace();
                    failed = true
                }
            }



            return null;
        }

        override fun onCancelled(s: String) {
            // Any exception from the refresh view is swallowed so the notify below still runs.
            try{
                findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
            }catch (e : Exception){

            }

            adapter.notifyDataSetChanged()
        }

        override fun onPostExecute(file_url: String?) {

            //Show the empty view when no orders came back
            if(!failed && products != null  && products!!.length()>=1){

                findViewById<AppCompatTextView>(R.id.empty).visibility = View.GONE

            }else{

                toast(if (failed) "Could not load orders" else "Nothing yet")

                findViewById<AppCompatTextView>(R.id.empty).visibility = View.VISIBLE

            }

            // The indicator is stopped on every path, whether orders loaded or not.
            findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false

            adapter.notifyDataSetChanged()

        }

    }

}
