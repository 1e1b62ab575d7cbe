/*
 * Shows the farm's drying records in a swipe-refresh list, read first from the local database and
 * then, when needed, from a server download that is saved back into that database. Resuming the
 * screen reads local rows and skips the network if any exist, while a pull to refresh always
 * downloads. List actions from the base class are routed here: edit opens the add screen with one
 * selected record, delete asks for confirmation before removing rows and logging the deletion, and
 * upload sends unsent drying records in the background. Search filters the adapter's original list
 * by insemination text.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.breeding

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
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.DryingAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Drying
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.gson.Gson
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

/**
 * Drying records fragment using RecordsFragment base class.
 */
class DryingFragment : RecordsFragment() {

    /**
     * Set in onViewCreated and null before then, so every use goes through ?. and does nothing
     * until the view exists.
     */
    private var adapter: DryingAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup empty message
        requireView().findViewById<AppCompatTextView>(R.id.emptyMessage)?.text =
            "Add records of cows you have dried (stopped milking) in preparation for calving."

        // Setup adapter
        adapter = DryingAdapter(requireActivity()) { _, _ ->
        }

        requireView().findViewById<RecyclerView>(R.id.recycler)?.apply {
            setHasFixedSize(true)
            // Qualified with this@DryingFragment because inside apply the bare name is the
            // RecyclerView's own adapter.
            adapter = this@DryingFragment.adapter
        }

        // Setup swipe refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.setOnRefreshListener {
            // Passing false makes loadData go on to the server download even when local records
            // exist.
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Passing true lets loadData stop after the local read whenever the database already holds
        // drying records.
        loadData(true)
    }

    private fun onLoad(records: List<Drying>) {
        // The base class is told of every load, empty ones included; only the adapter update below
        // is skipped for an empty list.
        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty()) return
        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val list = mutableListOf<Drying>()

        // The local read passes null for both dates, so date1 and date2 only narrow the server
        // request.
        val locals = db.getDryings(null, null)
        list.addAll(locals)

        onLoad(list)
        // Example: on resume with three stored records the method ends here; with none stored, or
        // on a pull to refresh, it continues to the download.
        if (list.isNotEmpty() && local) return

        class LoadCows(
            private val date1: String?,
            private val date2: String?,
            private val db: DbHandler
        ) : AsyncTask<String, String, List<Drying>>() {
            /**
             * Set when parsing throws; records parsed before the failure stay in the list and the
             * database. A null response leaves it false and yields an empty list.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<Drying> {
                val list = mutableListOf<Drying>()
                val params = ArrayList<NameValuePair>().apply {
                    add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                    // The date range is sent only when both ends are given; a single date is
                    // dropped.
                    if (date1 != null && date2 != null) {
                        add(BasicNameValuePair("date1", date1))
                        add(BasicNameValuePair("date2", date2))
                    }
                }
                val json = CowUtils.jParser.makeHttpRequest(Constants.DRYINGDOWNLOAD, "GET", params)
                if (json != null) {
                    try {
                        Log.i("All Cows: ", json.toString())
                        val drying = json.getJSONArray(Drying.downloadTag)
                        val gson = Gson()
                        for (i in 0 until drying.length()) {
                            val c = drying.getJSONObject(i)
                            val cow = Drying.fromJson(c, gson)
                            // Downloaded records are marked "sent" before being stored locally.
                            cow.status = "sent"
                            list.add(cow)
                            db.addDrying(cow)
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read drying records", e)
                        failed = true
                    }
                }
                return list
            }

            override fun onPostExecute(result: List<Drying>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("drying records")
                // Only non-empty results are shown, and only while the fragment's view still holds
                // the refresh layout, since the task can finish after the view is gone.
                if (result.isNotEmpty() && view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null) {
                    onLoad(result.toMutableList())
                }
            }
        }

        LoadCows(date1, date2, db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Edit needs exactly one selected record; zero or several show a toast instead,
                // and the selection is cleared in both cases.
                if ((adapter?.selection?.size ?: 0) == 1) {
                    val selected = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "Drying")
                    // The insemination id travels in the "name" extra together with the date.
                    intent.putExtra("name", selected?.insemination_id)
                    intent.putExtra("date", selected?.date)
                    startActivity(intent)
                } else {
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.let { context ->
                    alert(
                        context,
                        "Delete?",
                        "Are you sure you want to delete these records?",
                        "DELETE"
                    ) {
                        // Runs only after the user confirms: each selected record is deleted from
                        // the drying table, its row id is passed to addDelete, and adapter entries
                        // with the same insemination id are removed.
                        adapter?.selection?.forEach { drying ->
                            db.delete("drying", "date", drying.insemination_id, drying.date, "drying", drying.row_id)
                            db.addDelete(drying.row_id, "drying")
                            adapter?.cows?.removeAll { it.insemination_id == drying.insemination_id }
                        }
                        adapter?.clearSelection()
                        // Base delete handling runs here, inside the confirmation, which is why
                        // the final call below skips Delete.
                        super.performAction(action)
                    }
                }
            }
            ListAction.Upload -> {
                uploadRecords()
                adapter?.clearSelection()
            }
            else -> {}
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "Drying")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads unsent records for the drying context only, with empty callbacks for all three
        // hooks.
        DataUtils.uploadUnsent(
            requireActivity(),
            arrayOf(ViewContext.Drying),
            {},
            {},
            {},
            2000L
        )
    }

    override fun showProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    /**
     * Uses view?. rather than requireView, so the late call from onPostExecute does nothing
     * instead of throwing once the view is destroyed.
     */
    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    /**
     * Filtering always starts from originalList, so each query replaces the previous one rather
     * than narrowing it; "ab" matches an insemination of "CAB-12" regardless of case.
     */
    override fun performSearch(query: String?) {
        if (query.isNullOrBlank()) {
            adapter?.let { a ->
                a.addAll(a.originalList)
            }
        } else {
            adapter?.let { a ->
                val filtered = a.originalList.filter { drying ->
                    drying.insemination.contains(query, ignoreCase = true)
                }
                a.addAll(filtered)
            }
        }
    }

    fun d(d: String?): Double =
        if (d != null && d != "") d.toDouble() else 0.0
}
