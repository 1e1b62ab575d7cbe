/*
 * Shows the current user's service request history in a list, loaded over HTTP and reloaded by
 * pull-to-refresh. onCreate binds the adapter to the recycler and calls search once; each refresh
 * gesture calls it again. search sends a GET with the user ID, then on the UI thread parses the
 * "servicesdata" array into Service rows that replace the adapter's list. Every path, success or
 * failure, hides the progress view and stops the refresh spinner.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.Bundle
import android.util.Log

import com.apps.intersofteagles.myherd.Adapters.ServiceHistoryAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.POJOs.Service
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_help.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException

import java.io.IOException

class ServiceHistory : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(){
            finish()
        }
        supportActionBar?.title="Service History"
        // This listener replaces the one set above; both close the screen.
        toolbar.setNavigationOnClickListener{
            finish()
        }
        adapter= ServiceHistoryAdapter(this)
        recycler.adapter=adapter
        search()
        refresh.setOnRefreshListener {
            search()
        }
    }
    /**
     * Must be assigned before search runs, because the response callback writes into its list.
     */
    lateinit var adapter: ServiceHistoryAdapter


    private fun search() {
        val okHttpClient = OkHttpClient()
        val httpBuilder = HttpUrl.parse("http://www.herd-service.example/android_farmers_service_request_history")?.newBuilder()
        httpBuilder?.addQueryParameter("farmerID", MainActivity.USER_ID)
        val url = httpBuilder?.build().toString()
        val request = Request.Builder()
                .url(url)
                .build()
        showProgress()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                runOnUiThread() {
                    hideProgress()
                    toast("Please check your connection")
                    refresh?.isRefreshing=false
                }
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                // The body is read here on OkHttp's background thread because reading it performs
                // network IO; only the resulting string goes to the UI thread.
                val result = response?.body()?.string()
                runOnUiThread() {
                    hideProgress()
                    val items = ArrayList<Service>()
                    // A missing response, a non-2xx status or an absent body shows a retry toast
                    // and leaves the current rows unchanged.
                    if(response == null || !response.isSuccessful || result == null){
                        toast("Please try again")
                        refresh?.isRefreshing=false
                        return@runOnUiThread
                    }
                    try {
                        Log.e("RESULTS",result)
                        val gson= Gson()
                        // If the key is absent, get returns null and the next line throws; the
                        // outer catch then shows the retry toast.
                        val servicesData = gson.fromJson(result, JsonObject::class.java).get("servicesdata")
                        val arr=servicesData.asJsonArray
                        val servicesadatalist=ArrayList<JsonObject>()
                        // An element that is not a JSON object throws here and aborts the whole
                        // load, unlike per-item failures below.
                        for (i in 0 until arr.size()){
                            servicesadatalist.add(arr.get(i).asJsonObject)
                        }
                        for (services in servicesadatalist){
                            // A bad item is logged and skipped, so three entries with one failing
                            // still give two rows.
                            try {
                                val service=gson.fromJson(services,Service::class.java)
                                items.add(service)
                            }catch (e : Exception){
                                Log.e("ERROR",e.localizedMessage,e)
                            }

                        }
                        // The list is only replaced after parsing finished, so a failed load keeps
                        // the previous rows.
                        adapter.services.clear()
                        adapter.services.addAll(items)
                        adapter.notifyDataSetChanged()
                        refresh?.isRefreshing=false
                    } catch (jsonE: Exception) {
                        toast("Please try again")
                        refresh?.isRefreshing=false
                        jsonE.printStackTrace()
                    }
                }
            }
        })
    }
}
