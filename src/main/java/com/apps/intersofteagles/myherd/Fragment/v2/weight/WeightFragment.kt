/*
 * Shows weight records in a pull-to-refresh list, loading them first from the local database and
 * downloading them for the current farmer when none are stored or a refresh is asked for. Each
 * downloaded record is saved to the database and added to the list. onResume and the refresh
 * gesture both go through loadData, which hands each batch to onLoad and the adapter, with the
 * refresh spinner acting as the progress indicator. List actions delete the selected records after
 * confirmation, open the add screen for exactly one selected record, or upload unsent weight
 * recordings. Searching narrows the adapter to rows from its original list whose name matches.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.weight

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.SingleWeightActivity
import com.apps.intersofteagles.myherd.Adapters.v2.WeightAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.WRecording
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.view.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class WeightFragment : RecordsFragment() {
    /**
     * Created in onViewCreated, so it is null until the view exists; the other methods reach it
     * with ?. for that reason.
     */
    private var adapter: WeightAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping a row opens the single-weight screen and passes that row's cow_id as "code".
        adapter = WeightAdapter(activity!!){
            startActivity(
                Intent(activity!!, SingleWeightActivity::class.java)
                    .putExtra("code", it.cow_id)
            )
        }

        requireView().recycler.setHasFixedSize(true)
        requireView().recycler.adapter = adapter

        // Refresh passes fromLocal = false, so the download runs even when local rows exist.
        requireView().refresh.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen; with fromLocal = true the network is skipped
        // whenever the database already holds rows.
        loadData(true)

    }
    /**
     * The parent's onLoaded gets the list even when it is empty, but the adapter is only given
     * non-empty lists, so an empty result leaves the rows already shown.
     */
    private fun onLoad(weight_records: MutableList<WRecording>) {
        super.onLoaded(weight_records)
        hideProgress()
        if (weight_records.isEmpty()) return

        adapter?.addAll(weight_records)
    }

    override fun loadData(fromLocal: Boolean, startDate: String?, endDate: String?) {
        val db = DbHandler(activity)
        val saved = mutableListOf<WRecording>()
        val all = db.getWRecording(null)
        saved.addAll(all)
        // Local rows are shown at once, before any download starts.
        onLoad(saved)
        // Local records are enough unless there are none or a refresh was requested
        if (saved.isNotEmpty() && fromLocal) return
        class LoadCows(private val db: DbHandler) : AsyncTask<String, String, List<WRecording>>() {
            /**
             * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards
             * on the main thread.
             */
            private var failed = false

            override fun onPreExecute() {

                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<WRecording> {
                val weight_records = mutableListOf<WRecording>()
                val params = arrayListOf<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val url = Constants.WRECORDING_DOWNLOAD
                // If no JSON comes back, an empty list is returned and failed stays false, so no
                // incomplete-download message is shown.
                val json: JSONObject? = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                if (json != null) {
                    // A parse failure part-way through ends the loop and is reported; rows already
                    // added stay stored locally and are still returned and shown.
                    try {
                        Log.e("All Cows: ", json.toString())
                        val data = json.getJSONArray(WRecording.downloadTag)

                        for (i in 0 until data.length()) {
                            // An entry that fromJson turns into null is skipped without marking
                            // the download as failed.
                            val wRecording = WRecording.fromJson(data.getJSONObject(i)) ?: continue
                            weight_records.add(wRecording)
                            db.addWRecording(wRecording)
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read weight records", e)
                        failed = true
                    }
                }
                return weight_records
            }

            override fun onPostExecute(result: List<WRecording>) {
                super.onPostExecute(result)
                // The fragment's view may be gone by the time the download ends, and requireView
                // would then throw, so the method stops here.
                if (view == null) return
                hideProgress()
                if (failed) downloadIncomplete("weight records")
                // Empty results are not passed on, so the locally loaded rows stay in place.
                if (result.isNotEmpty() && requireView().refresh != null)
                    onLoad(result.toMutableList())
            }

        }
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Delete -> {
                // Nothing is removed until the user confirms, and the parent's performAction runs
                // only inside this callback.
                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                    this.adapter?.selection?.forEach {
                        db.delete(
                            "id",
                            "date",
                            it.cow_id,
                            it.date,
                            "weight_records",
                            it.idd
                        )
                        db.addDelete(it.idd, "weight_records")
                        // Removes every adapter row with the same cow_id and date as the deleted
                        // record, so duplicates of that row disappear too.
                        adapter?.cows?.removeAll { recording -> recording.cow_id == it.cow_id && recording.date == it.date }
                    }
                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            ListAction.Edit -> {
                // Editing needs exactly one selected record; zero or several only show a toast,
                // and the selection is cleared in every case.
                when (adapter?.selection?.size ?: 0) {
                    1 -> {
                        val row = adapter?.selection?.get(0)
                        val intent = Intent(activity, AddActivity::class.java)
                        intent.putExtra("msg", "weight record")
                        intent.putExtra("name", row?.cow_id)
                        intent.putExtra("date", row?.date)
                        startActivity(intent)
                    }
                    else -> {
                        toast("Please select one record to edit")
                    }
                }
                adapter?.clearSelection()
            }
            else -> {
            }
        }
        // Delete is excluded here because its parent call already happens inside the confirmation
        // callback; calling it here as well would run it before, or without, confirmation.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        requireView().refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        requireView().refresh?.isRefreshing = false
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "weight record")
        startActivity(intent)
    }

    override fun uploadRecords() {
        val viewTypes = arrayOf(
            ViewContext.WeightRecording
        )
        // Only weight recordings are uploaded, with the spinner shown and hidden through these
        // method references, an empty completion callback and 0L.
        DataUtils.uploadUnsent(activity!!, viewTypes, ::showProgress, ::hideProgress, {

        }, 0L)
    }

    override fun performSearch(search: String?) {
        // A null or blank search restores the full original list; otherwise rows are kept whose
        // name contains the text, ignoring case.
        if (search.isNullOrBlank())
            adapter?.let {
                it.addAll(it.originalList)
            }
        else
            adapter?.let {
                val searched = it.originalList.filter {record ->
                        record.name.contains(search, ignoreCase = true)
                }
                it.addAll(searched)
            }
    }
}
