/*
 * Shows feed orders grouped under date header rows, reading them from the local database and, when
 * that is empty on resume, downloading them from the server and saving them locally. The isStores
 * flag, set through newInstance, picks the download URL and the upload context. onResume and
 * pull-to-refresh call loadData, which passes the local rows, and later any downloaded rows,
 * through onLoad into the adapter. Delete, edit, new-record, upload and search actions work on the
 * adapter's selection and its original list.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.feeding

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
import com.apps.intersofteagles.myherd.Adapters.v2.OrdersAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Order
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class OrdersFragment : RecordsFragment() {

    private var adapter: OrdersAdapter? = null
    private var isStores: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing arguments bundle or key leaves the fragment in plain orders mode (false).
        isStores = arguments?.getBoolean("isStores", false) ?: false
        adapter = OrdersAdapter(requireActivity()) {}
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // Refresh passes local = false, so loadData only rereads the database; the download branch
        // needs local = true.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    /**
     * The base class is told about the raw records before header rows are added. On an empty list
     * the adapter is not updated at all.
     */
    private fun onLoad(records: List<Order>) {
        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty()) return
        // Headers are added only where the date differs from the previous record, so dates A, A, B
        // give header A, order, order, header B, order. If a date appears again later in the list,
        // it gets a second header.
        val result = mutableListOf<Order>()
        // insert a date header row before the first order of each date
        records.forEachIndexed { index, order ->
            if (index == 0) {
                result.add(Order(order.date, true))
            } else if (order.date != records[index - 1].date) {
                result.add(Order(order.date, true))
            }
            result.add(order)
        }

        adapter?.addAll(result)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val handler = DbHandler(requireActivity())
        val list = mutableListOf<Order>()
        // The local rows are shown at once, before any network call.
        list.addAll(handler.getOrders("ALL", null))
        onLoad(list)
        // Returns unless local is true and the database had no orders. The download therefore runs
        // only from onResume on an empty table.
        if (!(list.isEmpty() || !local)) return
        object : AsyncTask<String, String, List<Order>>() {
            /**
             * Set on the background thread and read in onPostExecute to report a partial download.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg params: String): List<Order> {
                val orders = mutableListOf<Order>()
                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                // Stores mode downloads from a separate endpoint, with the same farmer ID
                // parameter.
                val s: String = if (isStores) Constants.ORDERS_STOREDOWNLOAD else Constants.ORDERSDOWNLOAD

                val json = CowUtils.jParser.makeHttpRequest(s, "GET", params)
                // A null response returns an empty list without setting failed, so no
                // incomplete-download notice is shown.
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        val purchases = json.getJSONArray("purchases_data")
                        for (i in 0 until purchases.length()) {
                            val order: Order? = Order.fromJson(
                                purchases.getJSONObject(i),
                                isStores,
                                handler
                            )
                            // Entries that Order.fromJson cannot build (null) are skipped
                            // silently.
                            if (order != null) {
                                orders.add(order)
                                // Each downloaded order is saved locally and marked "sent" in
                                // feed_orders, matched by name and date.
                                handler.addOrder(order, true)
                                handler.updateStatus("feed_orders", "name", order.name, "date", order.date, "sent")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read purchases", e)
                        // Orders parsed and saved before the exception stay in the database and
                        // are still returned for display.
                        failed = true
                    }
                }
                return orders
            }


            override fun onPostExecute(result: List<Order>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("purchases")
                // Rows are only pushed to the adapter if the fragment still has its layout,
                // because the task can finish after the view is gone.
                if (result.isNotEmpty() && view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null) {
                    onLoad(result.toMutableList())
                }
            }
        }.execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Delete -> {
                // Nothing is deleted without an attached activity or without the user confirming
                // the dialog.
                if (activity != null)
                    alert(
                        activity!!,
                        "Delete?",
                        "Are you sure you want to delete these records?",
                        "DELETE"
                    ) {
                        // Each selected order is deleted locally by name and date. A delete is
                        // recorded by id for feed_orders, and the row with that name and date is
                        // dropped from the adapter's list.
                        adapter?.selection?.forEach { record ->
                            db.deleteOrder(record.name, record.date)
                            db.addDelete(record.id, "feed_orders")
                            adapter?.cows?.removeAll { it.name == record.name && it.date == record.date }
                        }
                        adapter?.clearSelection()
                        // For Delete, the base action runs only after confirmation, which is why
                        // the last line of this method leaves Delete out.
                        super.performAction(action)
                    }
            }
            ListAction.Edit -> {
                // Edit needs exactly one selected row; with zero or several, a toast is shown
                // instead. The selection is cleared in both cases.
                if (adapter?.selection?.size ?: 0 == 1) {
                    val record = adapter?.selection?.get(0)
                    val intent =
                        Intent(requireActivity(), AddActivity::class.java).apply {
                            // With name and date added, AddActivity receives the key used to find
                            // the order; newRecord sends only the "Orders" message.
                            putExtra("msg", "Orders")
                            putExtra("name", record?.name)
                            putExtra("date", record?.date)
                        }
                    startActivity(intent)
                } else {
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            else -> {
            }
        }
        // Every action except Delete reaches the base implementation here, right after its own
        // handling.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(requireActivity(), AddActivity::class.java).apply {
            putExtra("msg", "Orders")
        }
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Sends the records not yet uploaded for the Order or OrderStores context, depending on
        // isStores, with no-op callbacks.
        DataUtils.uploadUnsent(
            requireActivity(),
            if (isStores) arrayOf(ViewContext.OrderStores) else arrayOf(ViewContext.Order),
            {},
            {},
            {},
            2000L
        )
    }

    override fun showProgress() {
        // Both progress methods use the refresh spinner and do nothing once the view is gone.
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.run {
            isRefreshing = true
        }
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.run {
            isRefreshing = false
        }
    }

    override fun performSearch(query: String?) {
        // A null or blank query restores the full originalList. Otherwise only rows whose name
        // contains the query, ignoring case, are kept.
        if (query.isNullOrBlank()) {
            adapter?.run {
                addAll(originalList)
            }
        } else {
            adapter?.run {
                val filteredList = originalList.filter {
                    it.name.contains(query, ignoreCase = true)
                }
                addAll(filteredList)
            }
        }
    }


    companion object {
        /**
         * The mode is stored in the arguments bundle so it is read again in onViewCreated when the
         * fragment is recreated.
         */
        fun newInstance(isStores: Boolean): OrdersFragment {
            val fragment = OrdersFragment()
            val args = Bundle().apply {
                putBoolean("isStores", isStores)
            }
            fragment.arguments = args
            return fragment
        }
    }

}
