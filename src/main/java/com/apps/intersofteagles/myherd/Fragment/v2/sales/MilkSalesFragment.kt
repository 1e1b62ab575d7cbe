/*
 * Shows either milk sale or milk consumption records in a swipe-to-refresh list, depending on a
 * boolean fragment argument that also picks the database table, download URL, JSON key and screen
 * labels. Each resume loads local rows from DbHandler and shows them grouped under date header
 * rows. A background download runs when no local rows exist, or on every pull-to-refresh, and
 * saves each parsed record locally as "sent". List actions open AddActivity for one selected
 * record, or delete selected rows locally after confirmation and log each deletion by id.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.sales

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.MilkSalesAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Milk_sale
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class MilkSalesFragment : RecordsFragment() {
    companion object {
        /**
         * Stores the flag under "isSales", which onViewCreated reads back.
         */
        fun newInstance(isSales: Boolean): MilkSalesFragment {
            val fragment = MilkSalesFragment()
            val args = Bundle()
            args.putBoolean("isSales", isSales)
            fragment.arguments = args
            return fragment
        }
    }

    private var adapter: MilkSalesAdapter? = null
    private var isSales: Boolean = true

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments
        // Without arguments the flag becomes false, so the fragment shows consumption records even
        // though the field starts as true.
        this.isSales = (arguments != null && arguments.getBoolean("isSales"))

        var ctx: Context = activity!!
        this.adapter = MilkSalesAdapter(ctx) {
        }

        recycler.setHasFixedSize(true)
        recycler.adapter = this.adapter

        refresh.setOnRefreshListener {
            this.loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        this.loadData(true)
    }

    /**
     * The ungrouped records go to onLoaded before headers are added. An empty list returns before
     * addAll, so the adapter keeps whatever it showed before.
     */
    private fun onLoad(records: List<Milk_sale>) {
        super.onLoaded(records)
        this.hideProgress()

        if (records.isEmpty()) {
            return
        }
        // Insert a date header record before each group of records sharing a date
        val list = mutableListOf<Milk_sale>()
        // Headers only split adjacent runs. For example, dates A, A, B give header A, r1, r2,
        // header B, r3, but A, B, A would give two A headers.
        records.forEachIndexed { index, milk_sale ->
            if (index == 0 || milk_sale.date != records.get(index - 1).date) {
                list.add(Milk_sale(milk_sale.date, true))
            }
            list.add(milk_sale)
        }

        this.adapter?.addAll(list)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val list = mutableListOf<Milk_sale>()
        val records: List<Milk_sale> = db.getMilk_sales("ALL", null, 0, isSales)

        list.addAll(records)
        this.onLoad(list)

        // onResume passes local = true, so having local rows skips the network. Pull-to-refresh
        // passes false and always downloads.
        if (list.isNotEmpty() && local) {
            return
        }

        // Declared inside loadData so it can reach isSales and the fragment's progress methods.
        // The failed flag is set on the background thread and read in onPostExecute.
        class LoadCows(private val db: DbHandler) : AsyncTask<String, String, List<Milk_sale>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<Milk_sale> {
                val list = mutableListOf<Milk_sale>()
                val params = ArrayList<NameValuePair>()
                // The server request is keyed only by the logged-in farmer id.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                val url = if (isSales) Constants.MILKSALES_DOWNLOAD else Constants.MILKCONSUMPTION_DOWNLOAD
                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)

                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        // An exception on any element stops parsing the rest. Records already
                        // added stay in the result and are already saved to the database.
                        var jsonArray = json.getJSONArray(if (isSales) "sales_data" else "consumption_data")
                        for (i in 0 until jsonArray.length()) {
                            var cowObj = jsonArray.getJSONObject(i)
                            val record = Milk_sale.fromJson(cowObj)
                            if (record != null) {
                                record.isSale = isSales
                                record.status = "sent"
                                list.add(record)
                                // Each record is written locally as soon as it is parsed, marked
                                // as a sale or consumption by the same flag.
                                db.addMilksale(record, isSales)
                            }

                        }
                    } catch (ex: Exception) {
                        Log.e("All Cows: ", "Failed to read milk sales", ex)
                        failed = true
                    }
                }

                return list
            }

            override fun onPostExecute(result: List<Milk_sale>) {
                super.onPostExecute(result)
                hideProgress()
                // The user is warned even when some records were read before the failure.
                if (failed) downloadIncomplete("milk ${if (isSales) "sales" else "consumption records"}")
                if (result.isNotEmpty()) {
                    // Skips the list update if the fragment's view is gone by the time the task
                    // finishes.
                    val c = view?.findViewById<View>(R.id.refresh)
                    if (c != null) {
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
                // Editing needs exactly one selected record. The selection is cleared in both
                // cases.
                if ((adapter?.selection?.size ?: 0) == 1) {
                    val record = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", if (isSales) "Milk sale" else "Milk consumption")
                    // Name and date are the only key passed to AddActivity.
                    intent.putExtra("name", record?.name)
                    intent.putExtra("date", record?.date)
                    startActivity(intent)
                } else {
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.let { it1 ->
                    alert(it1, "Delete?", "Are you sure you want to delete these records?", "DELETE") {
                        this.adapter?.selection?.forEach {
                            if (isSales) {
                                // Sales are matched by name, date and period, while consumption
                                // records are matched by name and date only. The id is then logged
                                // against the table name.
                                db.deleteMilksale(it.name, it.date, it.period)
                                db.addDelete(it.id, "milk_sales")
                            } else {
                                db.deleteMilk_con(it.name, it.date)
                                db.addDelete(it.id, "milk_consumption_records")
                            }
                            // The row is removed from the adapter's list by the same key as the
                            // local delete.
                            adapter?.cows?.removeAll { record -> record.name == it.name && record.date == it.date && (!isSales || record.period == it.period) }
                        }
                        adapter?.clearSelection()

                        // For Delete, the base handling runs only here, after confirmation. If the
                        // user cancels, it never runs.
                        super.performAction(action)
                    }
                }
            }
            else -> { }
        }
        // Every action except Delete reaches the base class immediately.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", if (isSales) "Milk sale" else "Milk consumption")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads unsent records for the one record type this fragment shows. The callbacks do
        // nothing.
        DataUtils.uploadUnsent(
                activity!!, arrayOf(if (isSales) ViewContext.MilkSales else ViewContext.MilkConsumption),
                { }, { }, { }, 0
        )
    }

    override fun showProgress() {
        // The refresh view is looked up on each call, so this does nothing once the view is
        // destroyed. hideProgress works the same way.
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        // A blank query restores the adapter's original list. Otherwise rows are kept when their
        // non-null name contains the query, ignoring case.
        if (query.isNullOrBlank()) {
            if (this.adapter != null) {
                this.adapter!!.addAll(this.adapter!!.originalList)
            }
        } else {
            if (this.adapter != null) {
                val cows = this.adapter!!.originalList.filter {
                    (it.name != null && it.name!!.contains(query!!, true))
                }
                this.adapter!!.addAll(cows)
            }
        }
    }
}
