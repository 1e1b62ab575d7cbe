/*
 * Shows the farm's stored semen records in a swipe-refreshable list. Records come from the local
 * database first and, when needed, from the server. loadData displays the local rows. It then
 * downloads from the server if the call was not local-only or no local rows exist. The background
 * task fetches the records, marks them "sent", saves each to the database and hands them to the
 * same display path. performAction edits, deletes or uploads the adapter's selection.
 * performSearch filters the adapter's originalList by bull name, and the refresh spinner serves as
 * the progress indicator.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.breeding

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.SemenAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Semen
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class SemenFragment : RecordsFragment() {

    private var adapter: SemenAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatTextView>(R.id.emptyMessage).text =
            "Add records for semen stored in your nitrogen tank. This can also be selected when adding new AI.\n"
        adapter = SemenAdapter(activity!!) { _, _ ->

        }
        view.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        view.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            // A swipe refresh passes false, so the server download runs even when local rows
            // already exist.
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Passing true means the server is contacted on resume only when the local table holds no
        // semen rows.
        loadData(true)
    }

    /**
     * An empty list returns before touching the adapter, so rows already on screen stay as they
     * are; the spinner is stopped either way.
     */
    private fun onLoad(records: MutableList<Semen>) {
        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty()) return

        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val handler = DbHandler(activity)
        val records: MutableList<Semen> = ArrayList<Semen>()
        // Local rows are shown first so the list fills without waiting on the network.
        records.addAll(handler.semen)
        onLoad(records)
        // Example: on resume with 3 local rows this returns; with 0 local rows, or after a swipe
        // refresh, execution continues to the download.
        if (records.isNotEmpty() && local)
            return

        // The task is declared inside the fragment so it can call showProgress, hideProgress and
        // onLoad, and it keeps an implicit reference to the fragment, hence the lint suppression.
        @SuppressLint("StaticFieldLeak")
        class LoadCows(private val date1: String?, private val date2: String?, private val db: DbHandler) :
            AsyncTask<String?, String?, List<Semen>>() {
            /**
             * Written on the background thread and read in onPostExecute, which runs only after
             * doInBackground returns.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            /**
             * Downloads the semen records from the server and stores them locally
             */
            override fun doInBackground(vararg args: String?): List<Semen> {
                val list: MutableList<Semen> = ArrayList()
                // Building Parameters
                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                // The date range is sent only when both bounds are non-null; a single bound is
                // ignored.
                if (this.date1 != null && date2 != null) {
                    params.add(BasicNameValuePair("date1", this.date1))
                    params.add(BasicNameValuePair("date2", this.date2))
                }
                // getting JSON string from URL
                val json = CowUtils.jParser.makeHttpRequest(Constants.SEMENDOWNLOAD, "GET", params)

                // Check your log cat for JSON reponse

                if (json != null) {
                    try {
                        Log.i("All Cows: ", json.toString())

                        // Getting Array of semen records

                        val semenRecords = json.getJSONArray(Semen.downloadTag)


                        // looping through all semen records
                        for (i in 0 until semenRecords.length()) {

                            // Call method from Semen Class to convert JSON Object to Semen
                            val semen: Semen = Semen.fromJson(semenRecords.getJSONObject(i))
                            // Rows coming from the server are saved with status "sent".
                            semen.status = "sent"
                            list.add(semen)
                            db.addSemen(semen)

                        }

                    } catch (e: Exception) {
                        // An error on any element stops the loop, but records parsed before it
                        // remain in the list and in the database.
                        Log.e("All Cows: ", "Failed to read semen records", e)
                        failed = true
                    }
                }

                // A null response yields an empty list without setting failed, so no
                // incomplete-download message appears.
                return list
            }

            /**
             * After completing background task hide the refresh indicator
             */
            override fun onPostExecute(result: List<Semen>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("semen records")
                if (result.isNotEmpty()) {
                    // The adapter update is skipped if the fragment's view is gone by the time the
                    // task finishes.
                    if (view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null) onLoad(result.toMutableList())

                }

            }
        }
        LoadCows(date1, date2, handler).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // With a null adapter the size is null, so the else branch shows the toast.
                adapter?.selection?.size.let {
                    var selected: Semen? = null
                    if (it == 1) {
                        selected = adapter!!.selection[0]
                        val intent =
                            Intent(activity, AddActivity::class.java)
                        intent.putExtra("msg", "semen catalog")
                        // The bull code travels under the "date" extra.
                        intent.putExtra("name", selected.bull_name)
                        intent.putExtra(
                            "date",
                            selected.bull_code
                        )
                        startActivity(intent)
                    } else {
                        toast("Please select one record to edit")
                    }
                }
                // The selection is cleared whether or not an edit was started.
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                // Deletion happens only after the user confirms, and the selection is read at that
                // moment.
                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                    adapter?.selection?.forEach { cow ->

                        db.deleteSemen(cow.bull_code)

                        // Besides the local delete, the record's id is passed to addDelete with
                        // the type name "semen".
                        db.addDelete(cow.id, "semen")
                        // Every row sharing the deleted record's bull code is dropped from the
                        // list.
                        adapter?.cows?.removeAll { it.bull_code == cow.bull_code }
                    }

                    adapter?.clearSelection()
                    // For Delete the parent's handling runs here, after confirmation, instead of
                    // at the end of performAction.
                    super.performAction(action)
                }
            }
            ListAction.Upload -> {
                uploadRecords()
                adapter?.clearSelection()
            }
            else -> {}
        }
        // Delete is excluded so the parent handler does not run before the user confirms or run a
        // second time.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {

        val intent =
            Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "semen catalog")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Only the Semen context is uploaded; the three callbacks do nothing.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.Semen), {}, {}, {}, 0L)
    }

    override fun showProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        // A blank query restores originalList; otherwise bull_name is matched case-insensitively
        // as a substring, so "hol" matches "Holstein Star".
        if (query.isNullOrBlank())
            adapter?.addAll(adapter!!.originalList)
        else
            adapter?.addAll(adapter!!.originalList.filter { it.bull_name.contains(query, true) }
                .toMutableList())
    }

    fun d(d: String?): Double {
        return if (d == null || d == "") {
            0.0
        } else d.toDouble()
    }

}
