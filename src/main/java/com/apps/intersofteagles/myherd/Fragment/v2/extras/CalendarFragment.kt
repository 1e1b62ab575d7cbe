/*
 * Shows calendar events in a swipe-to-refresh list. It fills the list first from the local
 * database through DbHandler. When nothing is stored, or a refresh forces it, it downloads events
 * for MainActivity.USER_ID on a background task. Each downloaded event is marked "sent", saved
 * with addCalendar and handed to the adapter. onResume starts a local-first load, and a swipe
 * always goes to the server. Inherited list actions edit one selected event, delete selected
 * events after confirmation, or filter by event text.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.extras

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.FCalendarAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.FCalendar
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class CalendarFragment : RecordsFragment() {

    /**
     * Created in onViewCreated and null before that, so every use goes through a safe call.
     */
    private var adapter: FCalendarAdapter? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The click callback does nothing; performAction reads adapter.selection instead.
        adapter = FCalendarAdapter(activity!!) { }

        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setHasFixedSize(true)
            adapter = this@CalendarFragment.adapter
        }

        // Passing local=false skips the early return in loadData, so a swipe always runs the
        // download.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    private fun onLoad(records: MutableList<FCalendar>) {

        // The parent's onLoaded sees every result, even an empty one, before the empty check
        // returns early.
        super.onLoaded(records)

        hideProgress()

        if(records.isEmpty())
            return

        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)

        // Load from local database
        val records = mutableListOf<FCalendar>()
        val calendars = db.calendars
        records.addAll(calendars)

        // Stored rows are shown at once, before any network result. For example, with 3 stored
        // events and local=true the list shows those 3 and returns; with 0 stored events the
        // download runs.
        onLoad(records)

        if (records.isNotEmpty() && local) {
            return
        }

        // doInBackground runs off the main thread, while onPreExecute and onPostExecute run on it,
        // so the spinner and adapter are only touched there.
        class LoadCows : AsyncTask<String, String, List<FCalendar>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<FCalendar> {
                val records = mutableListOf<FCalendar>()

                val params = mutableListOf<NameValuePair>()

                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                val json = CowUtils.jParser.makeHttpRequest(Constants.CALENDAR_DOWNLOAD, "GET", params)

                if(json!=null) {
                    try {
                        Log.e("All Cows: ", json.toString())

                        val events = json.getJSONArray(FCalendar.downloadTag)

                        for(i in 0 until events.length()){
                            val eventJson = events.getJSONObject(i)

                            // Entries that fromJson turns into null are skipped instead of ending
                            // the download.
                            val event = FCalendar.fromJson(eventJson) ?: continue

                            records.add(event)
                            // The object in records is the same one saved, so the stored row and
                            // the returned list both carry the "sent" status.
                            event.status = "sent"

                            db.addCalendar(event)
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read calendar events", e)
                        // Any parse error stops the loop. Events already read stay saved and are
                        // still returned, and the flag reports a partial download afterwards.
                        failed = true
                    }
                }

                return records
            }

            override fun onPostExecute(result: List<FCalendar>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("calendar events")
                // The result is applied only if the refresh view still exists, so a fragment whose
                // view is gone gets no update.
                if(result.isNotEmpty() && view?.findViewById<SwipeRefreshLayout>(R.id.refresh)!=null){
                    onLoad(result.toMutableList())
                }
            }

        }
        LoadCows().execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {

                // Editing needs exactly one selected record, and the selection is cleared whatever
                // the outcome.
                if (adapter?.selection?.size == 1) {

                    val dt = adapter?.selection?.get(0)

                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "event")

                    // The event id travels under the extra key "name".
                    intent.putExtra("name", dt?.id)
                    intent.putExtra("date", dt?.date)

                    startActivity(intent)

                } else {
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }

            ListAction.Delete -> {
                activity?.apply {
                    alert("Delete?",
                        "Are you sure you want to delete these records?",
                        "DELETE") {

                        // Each selected event is deleted locally, recorded with addDelete under
                        // "calendar", and removed from adapter.cows by identity (===), so only
                        // those exact objects leave the list.
                        adapter?.selection?.forEach {
                            db.delete(
                                "event",
                                "date",
                                it.event,
                                it.date,
                                "calendar",
                                it.id
                            )

                            db.addDelete(it.id, "calendar")

                            adapter?.cows?.removeAll { dt -> dt === it }
                        }

                        adapter?.clearSelection()
                        // The parent action runs only after the user confirms, which is why the
                        // final line skips it for Delete.
                        super.performAction(action)
                    }
                }
            }
            else -> {}
        }

        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "event")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads only calendar records and shows the refresh spinner while it works.
        DataUtils.uploadUnsent(
            activity!!,
            arrayOf(ViewContext.Calendar),
            this::showProgress,
            this::hideProgress, {}, 0L
        )
    }

    override fun performSearch(query: String?) {
        adapter?.apply {
            val list = mutableListOf<FCalendar>()
            // A null or blank query restores originalList. Otherwise events whose text contains
            // the query, ignoring case, are kept, so "vac" matches "Vaccination".
            if (query.isNullOrBlank())
                addAll(originalList)
            else {
                originalList.filterTo(list) {
                    it.event.contains(query, true)
                }

                addAll(list)
            }
        }
    }

}
