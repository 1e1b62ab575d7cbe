/*
 * Shows weight target records in a recycler list with pull-to-refresh. On each resume,
 * loadData(true) first shows the rows stored in DbHandler and goes to the server only when none
 * are stored; a refresh always downloads. The background task fetches the targets for
 * MainActivity.USER_ID, saves each one locally as "sent", and hands the list to the adapter on the
 * main thread. performAction edits or deletes what is selected in the adapter, and newRecord and
 * Edit both open AddActivity.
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
import com.apps.intersofteagles.myherd.Adapters.v2.WeightTargetAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.WTarget
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.view.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class WeightTarget : RecordsFragment() {

    private var adapter: WeightTargetAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity!! throws if the fragment has no host activity when the view is built.
        adapter = WeightTargetAdapter(activity!!) { cow -> }
        requireView().recycler.setHasFixedSize(true)
        requireView().recycler.adapter = adapter
        // Refresh passes local=false, so the download runs even when stored rows already exist.
        requireView().refresh.setOnRefreshListener { loadData(false) }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume brings in records that were added or edited in AddActivity.
        loadData(true)
    }

    private fun onLoad(records: List<WTarget>) {
        super.onLoaded(records)
        hideProgress()
        // An empty list leaves the adapter untouched, so rows already shown stay on screen;
        // onLoaded still runs first.
        if (records.isEmpty()) return
        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val records = mutableListOf<WTarget>()
        records.addAll(db.wTargets)
        onLoad(records)
        // For example, local=true with 5 stored rows stops here, while local=true with 0 rows, or
        // any local=false call, goes on to the download.
        if (records.isNotEmpty() && local) return

        // This local class calls the fragment's showProgress, hideProgress and onLoad from its
        // callbacks.
        class LoadCows(private val dbHandler: DbHandler) : AsyncTask<String, String, List<WTarget>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<WTarget> {
                val list = mutableListOf<WTarget>()
                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                val url = Constants.WTARGET_DOWNLOAD
                // A null response returns an empty list without setting failed, so no
                // incomplete-download notice is shown.
                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        val targets = json.getJSONArray(WTarget.downloadTag)
                        for (i in 0 until targets.length()) {
                            val target = WTarget.fromJson(targets.getJSONObject(i))
                            // Entries that fromJson turns into null are skipped.
                            if (target != null) {
                                list.add(target)
                                // The status is set before addWTarget, so the saved row carries
                                // "sent".
                                target.status = "sent"
                                dbHandler.addWTarget(target)
                            }
                        }

                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read weight targets", e)
                        // A parse error ends the loop, but targets read before it stay in the list
                        // and in the database.
                        failed = true
                    }

                }
                return list
            }

            // After the download, hide the refresh indicator and show the records
            override fun onPostExecute(result: List<WTarget>) {
                super.onPostExecute(result)
                // A null view means the fragment's view was destroyed during the download;
                // returning keeps requireView in hideProgress from throwing.
                if (view == null) return
                hideProgress()
                if (failed) downloadIncomplete("weight targets")
                if (result.isNotEmpty()) {
                    if (requireView().refresh != null) onLoad(result.toMutableList())
                }
            }
        }

        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Edit needs exactly one selected record, and the selection is cleared either way.
                if (adapter?.selection?.size == 1) {
                    val record = adapter?.selection?.get(0)
                    val add = Intent(activity, AddActivity::class.java)
                    add.putExtra("msg", "weight target")
                    // months goes under the "name" key and weight under "date".
                    add.putExtra("name", record?.months)
                    add.putExtra("date", record?.weight)
                    startActivity(add)

                } else toast("Please select one record to edit")
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                    adapter?.selection?.forEach {
                        // Each selected row is deleted by months and row_id and logged with
                        // addDelete; then every adapter row with the same months is dropped.
                        db.delete("months", null, it.months, null,
                                "weight_targets", it.row_id)
                        db.addDelete(it.row_id, "weight_targets")
                        adapter?.cows?.removeAll { record -> record.months == it.months }
                    }
                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            else -> {
            }
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        requireView().refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        requireView().refresh?.isRefreshing = false
    }

    override fun newRecord() {
        val add = Intent(activity, AddActivity::class.java)
        add.putExtra("msg", "weight target")
        startActivity(add)
    }

    override fun uploadRecords() {
        // Only WeightTarget records are uploaded, and the refresh indicator is shown and hidden
        // through the callbacks.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.WeightTarget),
                { showProgress() }, { hideProgress() }, {}, 0L)
    }

    override fun performSearch(query: String?) {
        // A null or blank query restores originalList; otherwise weight is matched
        // case-insensitively as a substring, so "25" matches "250".
        if (query.isNullOrBlank()) adapter?.addAll(adapter?.originalList!!)
        else adapter?.addAll(adapter?.originalList!!.filter { it.weight.contains(query.toString(), true) })
    }
}
