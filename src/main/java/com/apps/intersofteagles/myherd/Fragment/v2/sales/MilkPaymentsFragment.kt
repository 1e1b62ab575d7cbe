/*
 * Shows milk payments in a list grouped by date and keeps the list in step with the local database
 * and the server. On each resume, loadData reads local rows and hands them to onLoad, which puts
 * an extra Milk_payment built from just the date and true ahead of each run of equal dates before
 * filling the adapter. A server download runs only when there are no local rows or the user pulls
 * to refresh; it stores every downloaded payment locally and then calls onLoad again. The refresh
 * spinner serves as the shared progress indicator, and edit, delete and search all act on the
 * adapter's selection or its original list.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.sales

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
import com.apps.intersofteagles.myherd.Adapters.v2.MilkPaymentAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Milk_payment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class MilkPaymentsFragment : RecordsFragment() {

    /**
     * Stays null until onViewCreated, so every use goes through a safe call.
     */
    private var adapter: MilkPaymentAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = MilkPaymentAdapter(activity!!) {

        }

        view.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // Pull-to-refresh passes local = false, which always falls through to the server download.
        view.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // With local = true, the server is only contacted when the database holds no milk
        // payments.
        loadData(true)
    }

    private fun onLoad(records: List<Milk_payment>) {
        super.onLoaded(records)
        hideProgress()
        // With an empty list the adapter is left unchanged, so rows already shown stay on screen.
        if (records.isEmpty()) return
        val mixed = mutableListOf<Milk_payment>()
        // A date row is added only when the date differs from the previous record, so the input
        // should already be sorted by date. For example, dates A, A, B give dateA, A1, A2, dateB,
        // B1; if a date reappears later without being adjacent, it gets a second date row.
        records.forEachIndexed { index, payment ->
            if (index != 0) {
                if (payment.date != records[index - 1].date) {
                    mixed.add(Milk_payment(payment.date, true))
                }
            } else {
                mixed.add(Milk_payment(payment.date, true))
            }
            mixed.add(payment)
        }
        adapter?.addAll(mixed)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {

        //Load local data
        val db = DbHandler(activity)
        val allRecords = mutableListOf<Milk_payment>()
        val localRecords = db.getMilk_payments("ALL", null, 0)
        allRecords.addAll(localRecords)
        onLoad(allRecords)
        // The server is skipped only when local rows exist and a local load was asked for.
        if (allRecords.isNotEmpty() && local) return

        //Fetch records from the server when none are stored locally or a refresh is requested

        class LoadCows(private val db: DbHandler): AsyncTask<String, String, List<Milk_payment>>() {
            /**
             * Set on the background thread and read in onPostExecute, which runs after
             * doInBackground returns.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }
            override fun doInBackground(vararg prms: String): List<Milk_payment> {
                val records = mutableListOf<Milk_payment>()
                val nameValuePairs = java.util.ArrayList<NameValuePair>()
                nameValuePairs.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val jsonParser = CowUtils.jParser
                val json = jsonParser.makeHttpRequest(Constants.MILKPAYMENTS_DOWNLOAD, "GET", nameValuePairs)
                // A null response returns an empty list without setting failed, so no download
                // warning is shown.
                if (json != null) try {
                    Log.i("All Cows: ", json.toString())
                    val jarray = json.getJSONArray("payments_data")
                    (0 until jarray.length()).forEach {
                        val obj = jarray.getJSONObject(it)
                        val payment = Milk_payment.fromJson(obj)
                        records.add(payment)
                        // Each payment is written locally before the next one is parsed, then
                        // marked "sent" by its id in milk_payments.
                        db.addMilkpayment(payment).let { res ->
                            db.updateStatus("milk_payments", "idd", payment.id, "sent")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("All Cows: ", "Failed to read milk payments", e)
                    // Payments stored before the exception stay in the database, and the returned
                    // list holds only the payments parsed up to that point.
                    failed = true
                }
                return records
            }

            override fun onPostExecute(result: List<Milk_payment>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("milk payments")
                // An empty result keeps the local list on screen, and the view check skips onLoad
                // when the fragment's view is already gone.
                if (result.isNotEmpty())
                    if (view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null)
                        onLoad(result.toMutableList())
            }
        }

        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when(action) {
            ListAction.Edit -> {
                // Exactly one selected record is needed; the elvis turns a missing selection into
                // 0. The selection is cleared whether or not an edit starts.
                if (adapter?.selection?.size ?: 0 == 1) {
                    val record = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "Milk payment")
                    intent.putExtra("name", record?.client_id)
                    intent.putExtra("date", record?.date)
                    startActivity(intent)
                } else toast("Please select one record to edit")
                adapter?.clearSelection()
            }

            ListAction.Delete -> {
                // Records are only removed if the user confirms; each one is deleted from the
                // database and also recorded through addDelete.
                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                    adapter?.selection?.forEach {
                        db.delete("client", "date", it.client_id, it.date, "milk_payments", it.id)
                        db.addDelete(it.id, "milk_payments")
                        // The deleted record is also removed from the adapter's list by client and
                        // date, so it disappears without a reload.
                        adapter?.cows?.removeAll { t -> t.client_id == it.client_id && t.date == it.date }
                    }
                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            else -> {}
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "Milk payment")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads only the MilkPayment context, with no-op callbacks.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.MilkPayment), {}, {}, {}, 0L)
    }

    override fun showProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }
    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        // A blank or null query restores the full original list; otherwise names are matched
        // case-insensitively.
        if (query.isNullOrBlank()) {
            adapter?.addAll(adapter?.originalList ?: listOf())
        } else adapter?.addAll(adapter?.originalList?.filter { it.name.contains(query, true) } ?: listOf())
    }
}
