/*
 * Shows calf feeding records in a pull-to-refresh list. Records are read from the local database
 * first, and when needed the farmer's records are downloaded from the server in a background task
 * that saves each one locally. loadData hands the local rows to onLoad, and it may do so again
 * with the downloaded rows. onLoad passes rows to the adapter and stops the refresh spinner.
 * performAction handles list actions: edit opens AddActivity for exactly one selected record, and
 * delete removes the selected rows from the database and the adapter after confirmation.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.calffeeding

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.CalfFeedingAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.CFeeding
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import kotlinx.android.synthetic.main.fragment_cows.*

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class CalfFeedingFragment : RecordsFragment() {
    /**
     * Set in onViewCreated; every use goes through a safe call, so calls made before the view
     * exists do nothing.
     */
    private var adapter: CalfFeedingAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = CalfFeedingAdapter(activity!!) { cow ->

        }

        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        // Pull-to-refresh passes false, so the server download runs even when local rows already
        // exist.
        refresh.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, for example after returning from AddActivity, but skips the
        // download when the database already holds rows.
        loadData(true)
    }

    private fun onLoad(records: List<CFeeding>) {
        // The base class is told about every load, empty ones included, while an empty list leaves
        // the adapter's current rows untouched.
        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty()) {
            return
        }
        adapter?.addAll(records)
    }

    @SuppressLint("StaticFieldLeak")
    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)

        var list: MutableList<CFeeding> = mutableListOf()

        db.cFeedings.also { list.addAll(it) }
        onLoad(list)

        // Example: local is true and 3 rows are stored, so it returns here; with local false, or
        // an empty table, it goes on to download.
        if (list.isNotEmpty() && local) return

        class LoadCows(private val db: DbHandler) :
            AsyncTask<String, String, List<CFeeding>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            /**
             * Sends a GET request carrying the farmer ID; each parsed record is marked "sent" and
             * stored locally, so the next local load finds it.
             */
            override fun doInBackground(vararg prms: String?): List<CFeeding> {
                val cows = mutableListOf<CFeeding>()

                // Making a request to url and getting response
                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val url = Constants.CFEEDING_DOWNLOAD
                val jsonObj = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                if (jsonObj != null) {
                    try {
                        Log.e("All Cows: ", jsonObj.toString())
                        val data = jsonObj.getJSONArray(CFeeding.downloadTag)

                        for (i in 0 until data.length()) {
                            val jsonObject = data.getJSONObject(i)
                            val record = CFeeding.fromJson(jsonObject)

                            // A record for which fromJson returns null is skipped rather than
                            // failing the whole download.
                            record?.let {
                                cows.add(it)

                                it.status = "sent"

                                db.addCFeeding(it)
                            }
                        }

                    } catch (e: Exception) {
                        // Any parse error ends the loop; records already stored and collected are
                        // still returned, and the flag makes onPostExecute report an incomplete
                        // download.
                        Log.e("All Cows: ", "Failed to read calf feeding records", e)
                        failed = true
                    }
                }
                return cows
            }

            override fun onPostExecute(result: List<CFeeding>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("calf feeding records")
                if (result.isNotEmpty()) {
                    // refresh is null once the view is gone, so downloaded rows are only shown
                    // while the layout still exists.
                    refresh?.let {
                        onLoad(result.toMutableList())
                    }
                }
            }
        }

        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Counts as 0 when there is no adapter or selection, which leads to the warning
                // toast.
                val selection = adapter?.selection?.size ?: 0

                if (selection == 1) {
                    val r = adapter?.selection?.get(0)
                    val intnt = Intent(activity, AddActivity::class.java)
                    intnt.putExtra("msg", "calf feeding")
                    intnt.putExtra("name", r?.calf_id)
                    intnt.putExtra("date", r?.date)
                    startActivity(intnt)
                } else {
                    toast("Please select one record to edit")
                }
                // The selection is cleared whether or not the edit screen opened.
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.let {
                    // All deletion runs only inside the confirmation callback; each record is
                    // removed from the calf_feeding table by calf_id and date, and its idd is then
                    // recorded through addDelete.
                    it.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                        adapter?.selection?.forEach { record ->
                            db.delete("id", "date", record.calf_id, record.date, "calf_feeding", record.idd)

                            db.addDelete(record.idd, "calf_feeding")

                            // This removes the displayed row with the same calf_id and date as the
                            // selected one.
                            adapter?.cows?.removeAll { it.calf_id == record.calf_id && it.date == record.date }
                        }
                        adapter?.clearSelection()
                        // For Delete, the base action runs only after confirmation, which is why
                        // the check below skips it here.
                        super.performAction(action)
                    }
                }
            }
            else -> {

            }
        }

        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        refresh?.isRefreshing = false
    }

    override fun newRecord() {
        val intnt = Intent(activity, AddActivity::class.java)
        intnt.putExtra("msg", "calf feeding")
        startActivity(intnt)
    }

    override fun uploadRecords() {
        // The upload shows the spinner and hides it through the first two callbacks; the third
        // callback is empty.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.CalfFeeding), {
            showProgress()
        }, {
            hideProgress()
        }, {

        }, 0L)
    }

    override fun performSearch(query: String?) {
        // A null or blank query restores the full originalList; otherwise rows are kept when their
        // name contains the query, ignoring case, e.g. "ab" keeps "Tabby".
        if(query.isNullOrBlank()) adapter?.let {
            it.addAll(it.originalList)
        } else {
            adapter?.let {
                val items = it.originalList.filter { record -> record.name.contains(query, true) }
                it.addAll(items)
            }
        }
    }
}
