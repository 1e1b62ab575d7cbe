/*
 * Lists farm events in a RecyclerView and reloads them from the server on every resume and on each
 * swipe-to-refresh. loadData runs an AsyncTask that sends a blocking GET with the farmer id,
 * parses the "eventsdata" array, stores each event's tag through DbHandler and passes non-empty
 * results to the adapter. Through EventAdapter.EventListener, the user can open an event on a map
 * or toggle registration. Registration goes out as an asynchronous OkHttp request, after which the
 * list reloads and a dialog or toast reports the outcome. The swipe-refresh spinner serves as the
 * progress indicator for both flows.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.v2.MapActivity
import com.apps.intersofteagles.myherd.Adapters.EventAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Evnt
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import java.io.IOException

class EventsFragment : BaseFragment(), EventAdapter.EventListener {


    private var adapter: EventAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs an attached activity; the fragment itself receives the adapter's map and register
        // callbacks.
        adapter = EventAdapter(this.activity!!, this)
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setHasFixedSize(true)
            // The qualifier is needed because inside apply a bare adapter would refer to the
            // RecyclerView's own adapter property.
            adapter = this@EventsFragment.adapter

        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the list after returning from MapActivity or any
        // other screen.
        loadData(true)
    }

    private fun onLoad(records: MutableList<Evnt>) {

        hideProgress()
        // An empty result leaves the adapter's current contents untouched.
        if (records.isEmpty()) return

        adapter?.addAll(records)
    }

    fun loadData(local: Boolean) {
        // Created on the calling thread and then used inside doInBackground for each parsed event.
        val db = DbHandler(activity)
        // A local class, so its callbacks can reach the fragment's showProgress, hideProgress and
        // onLoad.
        class LoadCows internal constructor(private val db: DbHandler) : AsyncTask<String, String, List<Evnt>>() {
            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            // Runs off the main thread with a blocking request. A null response gives an empty
            // list, as does a response without an "eventsdata" array. Entries
            // that Evnt.fromJson returns null for are skipped.
            override fun doInBackground(vararg prms: String): List<Evnt> {
                val items: MutableList<Evnt> = mutableListOf()

                val params: MutableList<NameValuePair> = mutableListOf()
                // Sends the logged-in user's id under the key held in C.farmerID.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val url = C.events_url

                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)

                json?.also { response ->
                    try {
                        Log.e("All Cows: ", response.toString())
                    } catch (e: Exception) {

                    }

                    val array = response.optJSONArray("eventsdata") ?: return items
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        Evnt.fromJson(item)?.also { evnt ->
                            items.add(evnt)
                            db.addTag(evnt.event)
                        }
                    }
                }
                return items
            }

            override fun onPostExecute(result: List<Evnt>) {
                super.onPostExecute(result)
                hideProgress()
                // Results are delivered only while the refresh view still exists, so a task that
                // finishes after the view is destroyed changes nothing.
                if (result.isNotEmpty() && view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null) {
                    onLoad(result.toMutableList())
                }
            }

        }
        // AsyncTask.execute runs tasks one after another on the default serial executor.
        LoadCows(db).execute()
    }

    /**
     * Passes the event's coordinates and its raw JSON as a string under the keys lat, lng and
     * evnt.
     */
    override fun onViewMap(event: Evnt) {
        goTo(MapActivity::class.java, false, mapOf(Pair("lat", event.lat),
            Pair("lng", event.lng),
            Pair("evnt", event.raw.toString())))

    }

    override fun onRegister(event: Evnt) {
        // Only a true isRegistered sends UNREGISTER; any other value sends REGISTER.
        val response = when (event.isRegistered) {
            true -> "UNREGISTER"
            else -> "REGISTER"
        }

        updateRSVP(event, response)

    }

    private fun updateRSVP(event: Evnt, rsvp: String) {
        val client = OkHttpClient()

        // The host is MainActivity.URL as an appspot.com subdomain, and the farmer, event and
        // chosen response go in the query string.
        val url =
            "https://" + MainActivity.URL + ".appspot.com/eventConfirmationsData?farmerID=" + MainActivity.USER_ID + "&eventID=" + event.id + "&response=" + rsvp
        val request = Request.Builder()
            .url(url)
            .addHeader("content-type", "application/json")
            .build()

        // The spinner is shown before the call is queued, and each callback hides it again.
        showProgress()

        // enqueue returns at once; the callbacks run on an OkHttp background thread, so UI work is
        // posted with runOnUiThread and skipped when the fragment has no activity.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                Log.e("Confirmation failure", e.message, e)
                hideProgress()
                activity?.runOnUiThread {
                    toast("Failed, Try again")
                }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                hideProgress()
                val res = response.body()!!.string()

                Log.e("CONFIRMATION RESPONSE", res)
                val gson = Gson()

                activity?.runOnUiThread {
                    // The list reloads whatever the outcome, so it matches the server's current
                    // registration state.
                    loadData(false)
                    // A body that is not valid JSON becomes null and ends in the "Failed to
                    // update" toast.
                    val responseObj = try { gson.fromJson(res, JsonObject::class.java) } catch (e: Exception) { null }

                    // Success needs a "success" field equal to 1: {"success":1} shows the dialog,
                    // while {"success":0} or a missing field shows the toast.
                    if (responseObj != null && responseObj.has("success") && responseObj.get("success").asInt == 1) {

                        // The message depends on whether this was a registration. CALL opens the
                        // dialer with a fixed number, and any failure to start it is shown as a
                        // toast.
                        androidx.appcompat.app.AlertDialog.Builder(activity!!)
                            .setMessage(if (rsvp == "REGISTER") "Thank you for enrolling, we will get in touch with you soon.\nCall 0200000001 / 0700000002 for inquiries" else "You have successfully updated your response")
                            .setPositiveButton("CALL") { _, _ ->
                                try {
                                    val intent = Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel:0200000001"))
                                    startActivity(intent)

                                } catch (e: Exception) {
                                    toast(e.localizedMessage)
                                }
                            }
                            .create().show()
                    } else {
                        toast("Failed to update")
                    }
                }

            }

        })
    }

    override fun showProgress() {
        // Called on the main thread from onPreExecute and from updateRSVP; the safe calls do
        // nothing once the view is gone.
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true

    }

    override fun hideProgress() {
        // The RSVP callbacks call this off the main thread, so the view is touched on the UI thread.
        activity?.runOnUiThread { view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false }
    }

    override fun onStart() {
        super.onStart()
    }
}
