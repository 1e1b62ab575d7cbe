/*
 * Shows disease records in a pull-to-refresh list. Rows already in the local database are shown
 * first; then, unless a cached load is enough, a background task downloads records for the current
 * farmer, saves each one locally marked sent, and adds it to the adapter. Selected rows can be
 * edited one at a time through AddActivity, or deleted after a confirmation dialog. Search filters
 * the adapter's original list, and the refresh spinner serves as the progress indicator for
 * downloads and uploads.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.health

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.DiseaseAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Dialogs.DiseaseDetail
import com.apps.intersofteagles.myherd.POJOs.Disease
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class DiseasesFragment : RecordsFragment() {

    private var adapter: DiseaseAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_cows, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping a row opens a DiseaseDetail dialog for that record's row_id, tagged with its
        // name; the Boolean passed to the callback is not used.
        adapter = DiseaseAdapter(activity!!){ cow, aBoolean ->
            DiseaseDetail.getInstance(cow.row_id)
                .show(activity?.supportFragmentManager!!, cow.name)
        }
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
        // A manual refresh passes local = false, so the server is queried even when local rows
        // exist.
        refresh.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // With local = true, the download only runs when the local database holds no diseases.
        loadData(true)
    }

    private fun onLoad(records: MutableList<Disease>) {
        super.onLoaded(records)
        hideProgress()
        // super.onLoaded still sees an empty list, but the adapter is left with what it already
        // shows.
        if (records.isEmpty()) return
        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val local_ = ArrayList<Disease>()
        local_.addAll(db.diseases)
        onLoad(local_)
        // With 5 cached rows and local = true, loading stops here. With local = false, or an empty
        // cache, the cached rows are shown and the download still runs.
        if (local_.isNotEmpty() && local) return
        // The task is a local class, so its callbacks reach the fragment's progress methods,
        // onLoad and the refresh view.
        class LoadCows(private val db: DbHandler) : AsyncTask<String, String, MutableList<Disease>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            /**
             * Any parse or storage exception is logged and flagged, and the list returned holds
             * only the records read before the failure, possibly none. Entries that Disease.fromJson
             * returns as null are skipped.
             */
            override fun doInBackground(vararg prms: String?): MutableList<Disease> {
                val diseases = ArrayList<Disease>()
                val params = ArrayList<NameValuePair>()
                // The farmer ID from MainActivity.USER_ID is the only request parameter.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val url = Constants.HEALTH_DOWNLOAD
                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        val data = json.getJSONArray("diseases_data")
                        for (index in 0 until data.length()) {
                            val disease = Disease.fromJson(data.getJSONObject(index))
                            disease?.let {
                                diseases.add(it)
                                db.addDisease(it)
                                // Each downloaded record is stored and its disease_records row is
                                // given status "sent".
                                db.updateStatus("disease_records", "disease_id", it.row_id, "sent")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read diseases", e)
                        failed = true
                    }

                }
                return diseases
            }

            override fun onPostExecute(result: MutableList<Disease>) {
                super.onPostExecute(result)
                hideProgress()
                // The incomplete-download notice appears even when some records were read before
                // the failure, and those records are still shown.
                if (failed) downloadIncomplete("diseases")
                if (result.isNotEmpty()) {
                    // refresh is null once the fragment's view is gone, so the results are only
                    // shown while the view exists.
                    if (refresh != null) {
                        onLoad(result)
                    }
                }
            }
        }
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Editing needs exactly one selected record. With none or several, a toast is
                // shown, and the selection is cleared in either case.
                if ((adapter?.selection?.size ?: 0) == 1) {
                    val record = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "Diseases")
                    intent.putExtra("id", record?.row_id)
                    startActivity(intent)
                } else {
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.let { mact ->
                    mact.alert(
                        "Delete?",
                        "Are you sure you want to delete these records?",
                        "DELETE") {
                        // Each selected record is deleted from disease_records, logged with
                        // addDelete and removed from the adapter's cows list.
                        adapter?.selection?.forEach {
                            db.delete(
                                "disease_id",
                                null,
                                it.row_id,
                                null,
                                "disease_records",
                                it.row_id
                            )
                            db.addDelete(it.row_id, "disease_records")
                            adapter?.cows?.removeAll { r -> r.row_id == it.row_id }
                        }
                        adapter?.clearSelection()
                        // For Delete, the parent action runs only here, after the user confirms
                        // and the rows are removed. The check below keeps it from running early or
                        // after a cancel.
                        super.performAction(action)
                    }
                }
            }
            else -> {}
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        refresh?.isRefreshing = false
    }

    override fun onStart() {
        super.onStart()
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "Diseases")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads unsent Disease records and shows the spinner while the upload runs. The last
        // callback does nothing.
        DataUtils.uploadUnsent(activity!!,
            arrayOf(ViewContext.Disease),
            { showProgress() }, { hideProgress() }, { })
    }

    override fun performSearch(query: String?) {
        val adapter = adapter
        // A null or blank query restores the full original list. Otherwise the match is
        // case-insensitive on name or symptoms, so "cough" matches a symptom of "Dry Cough".
        if (query == null || query.isBlank())
            adapter?.addAll(adapter.originalList)
        else {
            adapter?.addAll(adapter.originalList.filter {
                it.name.contains(query, true) ||
                        it.symptoms.contains(query, true)
            })
        }
    }

}
