/*
 * Shows feed consumption records, or stores records when a flag is set, in a list grouped under
 * date rows, loading first from the local database and then from the server. onResume and
 * swipe-to-refresh both call loadData. loadData renders the local rows through onLoad and, unless
 * a local-only load already found rows, starts a background task. That task downloads records,
 * saves each one locally, marks it sent and renders the result. The isStores flag, read from the
 * arguments in onViewCreated, chooses the download URL, the upload context and the flag passed to
 * the add screen.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.feeding

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.ConsumptionAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Consumption
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class ConsumptionFragment : RecordsFragment() {

    private var adapter: ConsumptionAdapter? = null
    /**
     * Stays false until onViewCreated reads the arguments, so every path that reads it before then
     * runs in consumption mode.
     */
    private var isStores = false

    companion object {
        fun newInstance(isStores: Boolean): ConsumptionFragment {
            val fragment = ConsumptionFragment()
            val args = Bundle()
            // The key must match the one read in onViewCreated, where a missing value falls back
            // to false.
            args.putBoolean("isStores", isStores)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isStores = arguments?.getBoolean("isStores", false) ?: false
        // The click callback does nothing; edit and delete act on the adapter's selection through
        // performAction instead.
        adapter = ConsumptionAdapter(activity!!) { }
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            // Passing local as false means the download runs even when the database already holds
            // rows.
            loadData(false, null, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // With local as true, the network download is skipped whenever the database returned at
        // least one record.
        loadData(true, null, null)
    }

    private fun onLoad(records: MutableList<Consumption>) {
        // The parent receives the raw records, before any date rows are added.
        super.onLoaded(records)
        hideProgress()
        // An empty list returns before addAll, so the adapter keeps whatever it showed before.
        if (records.isEmpty()) return
        val withSections = mutableListOf<Consumption>()
        // insert a date header before the first record of each date
        records.forEachIndexed { index, o ->
            if (index != 0) {
                // Each record is compared only with the one before it, so dates A, A, B give a row
                // for A, A, A, a row for B, then B. Unsorted dates A, B, A give three date rows.
                if (o.date != records[index - 1].date) {
                    withSections.add(Consumption(o.date, true))
                }
            } else {
                withSections.add(Consumption(o.date, true))
            }
            withSections.add(o)
        }
        adapter?.addAll(withSections)
    }

    /**
     * date1 and date2 are not used; the database query always gets two nulls.
     */
    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val records = ArrayList<Consumption>()
        val consumptions = db.getConsumption(null,null)
        records.addAll(consumptions)
        onLoad(records)
        // A refresh, or an empty local table, falls through to the download below.
        if (records.isNotEmpty() && local) return
        class LoadCows (val db: DbHandler) : AsyncTask<String, String, List<Consumption>>(){
            /**
             * Set on the background thread in the catch block and read in onPostExecute.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<Consumption> {
                val records = ArrayList<Consumption>()
                val params = ArrayList <NameValuePair>()
                // The server is queried only by the current user ID, sent under the C.farmerID
                // key.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val doc = CowUtils.jParser.makeHttpRequest(if (isStores) Constants.CONSUMPTION_STOREDOWNLOAD else Constants.CONSUMPTIONDOWNLOAD,
                        "GET", params)
                try {
                    // A null response leaves the list empty and failed false, so no notice is
                    // shown.
                    if (doc != null) {
                        Log.e("All Cows: ", doc.toString())
                        val data = doc.getJSONArray("consumption_data")
                        (0 until data.length()).forEach { i ->
                            val json = data.getJSONObject(i)
                            // Entries that fromJson turns into null are skipped, neither shown nor
                            // stored.
                            val consumption = Consumption.fromJson(json, isStores, db)
                            if (consumption != null) {
                                records.add(consumption)
                                db.addConsumption(consumption, true)
                                // The stored row, matched by name and date in feed_consumption,
                                // gets the status "sent".
                                db.updateStatus("feed_consumption", "name", consumption.name, "date", consumption.date, "sent")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("ConsumptionFragment", "Failed to load consumption records", e)
                    failed = true
                }
                // Records parsed before an exception are still returned, so a partial download is
                // shown alongside the incomplete notice.
                return records.toList()
            }

            override fun onPostExecute(result: List<Consumption>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("consumption records")
                // Rendering happens only if the fragment's view, and its refresh layout, still
                // exist when the task finishes.
                if(result.isNotEmpty() && (view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh) != null))
                    onLoad(result.toMutableList())
            }
        }
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when(action) {
            ListAction.Edit -> {
                // Editing needs exactly one selected record; any other count shows a toast.
                if(adapter?.selection?.size == 1){
                    val record = adapter?.selection?.get(0)
                    val intent = Intent(activity as Context, AddActivity::class.java)
                    intent.putExtra("msg", "Consumption")
                    // AddActivity gets the name and date that identify the record, plus isStores
                    // under "bool".
                    intent.putExtra("name", record?.name)
                    intent.putExtra("date", record?.date)
                    intent.putExtra("bool", isStores)
                    startActivity(intent)
                } else {
                    toast("Please select one record to edit")
                }
                // The selection is cleared whether or not the edit screen opened.
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                // Nothing is deleted until the user confirms the dialog.
                activity?.alert("Delete?","Are you sure you want to delete these records?","DELETE"){
                    adapter?.selection?.forEach { consumption ->
                        db.deleteConsump(consumption)
                        // The id is recorded as a deletion for the feed_consumption table.
                        db.addDelete(consumption.id, "feed_consumption")
                        // Every list row with the same name and date is removed, not only the
                        // selected object.
                        adapter?.cows?.removeAll { it.name == consumption.name && it.date == consumption.date }
                    }
                    adapter?.clearSelection()
                    // This call runs only after the user confirms the dialog and the rows are
                    // removed.
                    super.performAction(action)
                }
            }
            else -> {}
        }
        // Delete is left out here because its parent call happens inside the confirmation
        // callback.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity as Context, AddActivity::class.java)
        intent.putExtra("msg", "Consumption")
        intent.putExtra("bool", isStores)
        startActivity(intent)
    }

    override fun uploadRecords() {
        // The upload context is OrderStores in stores mode and Consumption otherwise.
        DataUtils.uploadUnsent(activity!!,
                (if(isStores) arrayOf(ViewContext.OrderStores) else arrayOf(ViewContext.Consumption)),
                {}, {}, {}, 2000L)
    }

    override fun showProgress() {
        view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        // A blank query restores the full originalList; otherwise rows are kept whose name
        // contains the query, ignoring case.
        if(query.isNullOrBlank()) adapter?.let { it.addAll(it.originalList) }
        else adapter?.let { adapter -> adapter.addAll(adapter.originalList.filter { it.name.contains(query, true) }) }
    }

}
