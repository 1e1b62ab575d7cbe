/*
 * Shows one of three server-fed lists (news, events or distributors), chosen by the "type" intent
 * extra, in a pull-to-refresh RecyclerView. onCreate reads the extras, sets the title and picks
 * the matching adapter, then starts a first load after a one-second delay. startLoad runs one
 * LoadDetails task at a time: it clears the adapters, fetches JSON off the UI thread, posts each
 * parsed item to its adapter, and finally toggles the empty view. Event rows call back through
 * EventAdapter.EventListener, which sends an RSVP with OkHttp and reports the outcome in a toast.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.Adapters.CNewsAdapter
import com.apps.intersofteagles.myherd.Adapters.DistributorAdapter
import com.apps.intersofteagles.myherd.Adapters.EventAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.CNews
import com.apps.intersofteagles.myherd.POJOs.Distributor
import com.apps.intersofteagles.myherd.POJOs.Evnt
import com.apps.intersofteagles.myherd.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONArray

import java.io.IOException

class CompanyMore : BaseActivity(), EventAdapter.EventListener {
    /**
     * Holds NEWS, EVENTS or DISTRIBUTOR, defaulting to NEWS when the extra is absent; any other
     * value is treated as distributors for the title and adapter.
     */
    private var type: Int = 0

    /**
     * Sent to the server only when gen is false.
     */
    private var row_id: String? = null

    /**
     * When true the news or events feed URL is used; when false the vendors URL is used with
     * row_id added.
     */
    private var gen: Boolean = false

    lateinit var refresh: SwipeRefreshLayout

    lateinit var recycler: RecyclerView

    lateinit var eventAdapter: EventAdapter

    lateinit var newsAdapter: CNewsAdapter

    lateinit var distributorAdapter: DistributorAdapter

    lateinit var db: DbHandler

    lateinit var empty: TextView

    /**
     * Keeps the last task so startLoad can refuse to start a second load while one is still
     * pending or running.
     */
    private var loadTask: LoadDetails? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_more)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        type = intent.getIntExtra("type", NEWS)
        gen =  intent.getBooleanExtra("gen", false)
        row_id = intent.getStringExtra("row_id")
        val context = this
        db = DbHandler(context)


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Any type other than NEWS or EVENTS falls through to "Distributors".
        supportActionBar!!.title = if (type == Companion.NEWS)
            "News & updates"
        else if (type == Companion.EVENTS)
            "Events"
        else
            "Distributors"

        empty = findViewById(R.id.empty)
        empty.visibility = View.GONE

        recycler = findViewById(R.id.recycler)
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))


        // All three adapters are built whatever the type, because LoadDetails clears and notifies
        // every one of them.
        eventAdapter = EventAdapter(context, this)

        newsAdapter = CNewsAdapter(context)
        distributorAdapter = DistributorAdapter(context)
        recycler.adapter = when(type){
            Companion.NEWS -> newsAdapter
            Companion.EVENTS -> eventAdapter
            else -> distributorAdapter
        }

        refresh = findViewById(R.id.refresh)


        // Shows the spinner by hand before the first load, since setting isRefreshing does not
        // fire the refresh listener.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                refresh.isRefreshing = true
                startLoad()
            }
        }, 1000)

        refresh.setOnRefreshListener { startLoad() }


    }

    /**
     * An AsyncTask instance can be executed only once, so each load creates a new LoadDetails; a
     * task in PENDING or RUNNING state makes this return without doing anything.
     */
    private fun startLoad() {
        val running = loadTask
        if (running != null && running.status != AsyncTask.Status.FINISHED) return
        loadTask = LoadDetails().apply { execute() }
    }

    override fun onViewMap(event: Evnt) {
        // Sends "UNREGISTER" if the event is already registered, otherwise "INTERESTED".
        updateRSVP(event, if (event.isRegistered()) "UNREGISTER" else "INTERESTED")
    }

    override fun onRegister(event: Evnt) {
        updateRSVP(event, "REGISTER")
    }

    // Sends the farmer's response for the event to the server
    private fun updateRSVP(event: Evnt, response: String) {
        val client = OkHttpClient()
        // Server host, farmer id, event id and response word are joined into the query string.
        val request = Request.Builder()
            .url("http://" + MainActivity.URL + ".appspot.com/eventConfirmationsData?farmerID=" + MainActivity.USER_ID + "&eventID=" + event.id + "&response=" + response)
            .addHeader("content-type", "application/json")
            .build()

        // Every path through the callback calls hideProgress.
        showProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Confirmation failure", e.message, e)
                hideProgress()
                // OkHttp callbacks run on a background thread, so the toast is posted to the UI
                // thread.
                runOnUiThread { toast("Failed, Try again") }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                hideProgress()
                // The body is read only to log it; "Done" versus failure depends on the HTTP
                // status alone.
                Log.e("CONFIRMATION RESPONSE", response.body()!!.string())
                runOnUiThread { toast(if (response.isSuccessful) "Done" else "Failed, Try again") }
            }
        })
    }

    /**
     * The three arrays start empty, so a key missing from the reply leaves that list at length
     * zero.
     */
    inner class LoadDetails : AsyncTask<String, Int, String>() {
        var news_data = JSONArray()
        var events_data = JSONArray()
        var dis_data = JSONArray()
        /**
         * Number of items in the array matching type; onPostExecute uses it to decide whether to
         * show the empty view.
         */
        private var total: Int = 0
        var jParser = JSONParser()

        /**
         * Runs on the UI thread before the background work, so a refresh replaces the lists
         * instead of appending to them.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            distributorAdapter.clear()
            eventAdapter.clear()
            newsAdapter.clear()
        }

        override fun doInBackground(vararg args: String): String? {
            var params = ArrayList<NameValuePair>()
            params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
            if (!gen){params.add(BasicNameValuePair("row_id", row_id))}
            C.print(params)
            // For example, gen true with type NEWS uses C.news_url, and gen false uses
            // C.vendors_url whatever the type.
            val url = if (gen)
                (if (type == Companion.NEWS) C.news_url else C.events_url)
            else
                C.vendors_url
            val json = jParser.makeHttpRequest(url, "GET", params)
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString())
                } catch (e: Exception) {
                }

                try {
                    // Throws when "success" is missing, which jumps to the outer catch so nothing
                    // is parsed; the value itself is not checked.
                    json.getInt("success")
                    try {
                        news_data = json.getJSONArray("news_data")
                    } catch (e: Exception) {
                    }
                    try {
                        events_data = json.getJSONArray("eventsdata")
                    } catch (e: Exception) {
                    }
                    try {
                        dis_data = json.getJSONArray("distributors_data")
                    } catch (e: Exception) {
                    }
                    try {
                        total = (if (type == Companion.NEWS)
                            news_data
                        else if (type == Companion.EVENTS)
                            events_data
                        else
                            dis_data)
                            .length()
                    } catch (e: Exception) {
                    }
                    var i = 0
                    // Items are built on the background thread, but adapter adds are posted to the
                    // UI thread because RecyclerView adapters are UI-bound.
                    if (type == Companion.NEWS) {
                        (0 until news_data.length()).forEach {
                            val c = news_data.getJSONObject(it)
                            val news = CNews(
                                c.getString("date"), c.getString("topic"),
                                c.getString("details"))
                            // Each news item's details are also stored through DbHandler.addTag.
                            db.addTag(news.details)
                            runOnUiThread { newsAdapter.add(news) }
                            publishProgress(i)
                            i++
                        }
                    }
                    if (type == Companion.EVENTS) {
                        (0 until events_data.length()).forEach {
                            val c = events_data.getJSONObject(it)
                            val evnt = Evnt.fromJson(c)
                            // A null from fromJson throws here; the outer catch then stops the
                            // loop, and items already posted stay in the list.
                            db.addTag(evnt!!.event)
                            runOnUiThread { eventAdapter.add(evnt) }
                            publishProgress(i)
                            i++
                        }
                    }
                    if (type == Companion.DISTRIBUTOR) {
                        (0 until dis_data.length()).forEach {
                            val c = dis_data.getJSONObject(it)
                            val distributor = Distributor(
                                c.getString("name"),
                                c.getString("city"),
                                c.getString("mobile"))
                            runOnUiThread { distributorAdapter.add(distributor) }
                            publishProgress(i)
                            i++
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return null
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, so the spinner still stops.
         */
        override fun onCancelled(s: String?) {
            try {
                refresh.isRefreshing = false
            } catch (e: Exception) {
            }

        }

        /**
         * Runs on the UI thread after the item adds that were posted earlier from doInBackground.
         */
        override fun onPostExecute(file_url: String?) {
            // total stays 0 when the request returned null, "success" was missing, or the array
            // was empty, so the empty message is shown in each of these cases.
            if (total == 0){empty.visibility = View.VISIBLE } else {empty.visibility = View.GONE }
            refresh.isRefreshing = false

            try {
                // Only the attached adapter is visible, but all three are notified.
                newsAdapter.notifyDataSetChanged()
                eventAdapter.notifyDataSetChanged()
                distributorAdapter.notifyDataSetChanged()
            } catch (ignored: Exception) {
            }

        }
    }

    companion object {

        /**
         * Values passed as the "type" extra to choose which list this screen shows.
         */
        var NEWS = 0
        var EVENTS = 1
        var DISTRIBUTOR = 2
    }

}
