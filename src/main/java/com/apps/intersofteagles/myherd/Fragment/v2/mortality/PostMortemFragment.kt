/*
 * Shows post-mortem records in a pull-to-refresh list. Records come first from the local database,
 * then from a server download run on an AsyncTask, unless a local-only load already found rows.
 * Downloaded rows are saved locally with status "sent" and go through the same onLoad path that
 * fills the adapter. Edit and delete act on the adapter's current selection, and search refills
 * the adapter from its originalList.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.mortality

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
import com.apps.intersofteagles.myherd.Adapters.v2.PostMortemAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.PMRecords
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class PostMortemFragment : RecordsFragment() {
    private var adapter: PostMortemAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The click callback ignores both arguments, because performAction reads the chosen rows
        // from adapter.selection instead.
        adapter = PostMortemAdapter(activity!!) { _, _ -> }

        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        // Pull-to-refresh passes local=false, so the download always runs, while onResume passes
        // true and may stop after the local read.
        refresh.setOnRefreshListener { loadData(false) }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    private fun onLoad(data: MutableList<PMRecords>) {
        super.onLoaded(data)
        hideProgress()

        // An empty list still clears the spinner and reaches onLoaded, but it leaves the adapter
        // untouched.
        if (data.isEmpty()) return

        adapter?.addAll(data)

    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val records = mutableListOf<PMRecords>()

        // Both filters are null, and the local rows are read before any network work so the list
        // fills at once.
        val pmRecords = db.getPMRecords(null, null)
        records.addAll(pmRecords)

        onLoad(records)

        // For example, local=true with 3 local rows returns here, while local=true with 0 rows, or
        // any local=false call, goes on to download; date1 and date2 are not used.
        if (records.isNotEmpty() && local) return

        // The local task class holds a reference to the fragment, hence the lint suppression.
        @SuppressLint("StaticFieldLeak")
        class LoadCows(var db: DbHandler) 
            : AsyncTask<String, String, List<PMRecords>>() {
            /**
             * This is set on the background thread and read in onPostExecute, which runs after
             * doInBackground has finished.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?):
                    List<PMRecords> {
                val result = mutableListOf<PMRecords>()

                val params = ArrayList<NameValuePair>()
                params.add(
                    BasicNameValuePair(C.farmerID,
                        MainActivity.USER_ID)
                )
                val json = CowUtils.jParser.makeHttpRequest(
                    Constants.PM_DOWNLOAD,
                    "GET",
                    params
                )

                if (json != null) {

                    try {
                        Log.e("All Cows: ", json.toString())

                        // A missing array tag throws, and the catch below marks the load as
                        // failed.
                        val pmArray = json.getJSONArray(PMRecords.downloadTag)

                        // Downloaded records are stored locally as already sent
                        for (i in 0 until pmArray.length()) {
                            val c = pmArray.getJSONObject(i)

                            val record = PMRecords.fromJson(c, activity)
                            if (record != null){
                                result.add(record)

                                // The status is changed on the same object already added to
                                // result, so the returned rows also carry "sent".
                                record.status = "sent"
                                // Rows for which fromJson returns null are neither shown nor
                                // stored.
                                db.addPMRecord(record)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read post mortem records", e)
                        failed = true
                    }

                }

                // After an exception, this still returns the rows parsed before it, so a partial
                // list is shown along with the failure notice.
                return result
            }

            override fun onPostExecute(result: List<PMRecords>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("post mortem records")
                if (result.isEmpty()) return
                // refresh is the synthetic view reference, which is null once the view is gone, so
                // the list update is skipped.
                refresh ?: return

                // Only the downloaded rows are passed to adapter.addAll here.
                onLoad(result.toMutableList())
            }
        }
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {

        when(action){
            ListAction.Edit -> {
                // Edit needs exactly one selected row, so none, two or more, or a null adapter all
                // lead to the toast.
                val selected = adapter?.selection?.size == 1

                if (selected){

                    val record = adapter?.selection?.get(0)

                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "post mortem")
                    intent.putExtra("name", record?.cow_id)
                    intent.putExtra("date", record?.date ?: null)
                    startActivity(intent)
                }
                else{
                    toast("Please select one record to edit")
                }

                // The selection is cleared in both branches, whether or not an edit was opened.
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.alert("Delete?", "Are you sure you want to delete these records?",
                    "DELETE"){

                    adapter?.selection?.forEach {

                        // Each selected record is deleted by its death_id and date, and its idd is
                        // then passed to addDelete.
                        db.delete("id", "date", it.death_id, it.date,
                            "postmortem_records", it.idd)
                        db.addDelete(it.idd, "postmortem_records")

                        // This removes every list row with the same cow_id, not just the selected
                        // one, so other records for that cow also leave the list.
                        adapter?.cows?.removeAll { record ->
                            record.cow_id == it.cow_id
                        }

                    }

                    adapter?.clearSelection()

                    // For Delete, the base action runs only inside the confirmation callback, and
                    // the check below keeps it from also running before the user confirms.
                    super.performAction(action)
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

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "post mortem")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // The uploader receives only the PostMortem context, with callbacks that show and hide the
        // spinner.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.PostMortem),
        { showProgress() }, { hideProgress() },
            { }, 0L)
    }

    override fun performSearch(query: String?) {
        // A null or blank query restores the full originalList.
        if (query.isNullOrBlank()) {
            adapter?.let { currentAdapter -> currentAdapter.addAll(currentAdapter.originalList) }
            return
        }
        val q = query
        // The match is a case-insensitive substring match on name.
        adapter?.let { currentAdapter -> currentAdapter.addAll(currentAdapter.originalList.filter { it.name.contains(q, true) }) }
    }

}
