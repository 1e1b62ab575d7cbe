/*
 * Shows feed stock items from the local database and refreshes them from the server, picking one
 * of two download endpoints from the "isStores" argument. loadData reads DbHandler.stock and
 * passes it through onLoad into the adapter. If local is false or the table is empty, a background
 * task then downloads "stock_data", stores each item as "sent" and feeds the adapter again. The
 * adapter's originalList is the base for search and the active-only filter, while its selection
 * drives edit, delete and activation. Progress shows as the SwipeRefreshLayout spinner.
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
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.StockAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Dialogs.FeedConstituent
import com.apps.intersofteagles.myherd.POJOs.Stock
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class StockFragment : RecordsFragment() {
    private var adapter: StockAdapter? = null
    /**
     * Read from arguments in onViewCreated; it chooses both the download endpoint and the
     * ViewContext used for uploads.
     */
    private var isStores: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument means the plain stock list.
        isStores = arguments?.getBoolean("isStores") ?: false

        // Tapping an item opens the FeedConstituent dialog, passing the item's item_id under the
        // key "id".
        adapter =
            StockAdapter(requireActivity()) { cow, isStore ->
                val dialog = FeedConstituent()
                val bundle = Bundle()
                bundle.putString("id", cow.item_id)
                dialog.arguments = bundle
                dialog.show(childFragmentManager, "jkj")
            }

        view.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // Pull-to-refresh passes false, so the network download runs even when local rows exist.
        view.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Passes true, so the server is only contacted when the local stock table is empty.
        loadData(true)
    }

    companion object {
        fun newInstance(isStores: Boolean): StockFragment {
            val fragment = StockFragment()
            val args = Bundle()
            // The key must match the one read back in onViewCreated.
            args.putBoolean("isStores", isStores)
            fragment.arguments = args
            return fragment
        }
    }

    override fun performSearch(query: String?) {
        val adapter = adapter ?: return
        // A null or blank query restores the full list. Otherwise items are matched
        // case-insensitively on name, so "hay" keeps "Hay bales". Each search filters
        // originalList, so widening a query starts again from the full set.
        if (query.isNullOrBlank()) {
            adapter.addAllAfterLoad(adapter.originalList)
        } else {
            ArrayList<Stock>()
                .apply {
                    for (item in adapter.originalList) {
                        if (item.name.contains(query, ignoreCase = true)) {
                            add(item)
                        }
                    }
                }.let {
                    adapter.addAll(it)
                }
        }
    }

    private fun onLoad(records: MutableList<Stock>) {
        super.onLoaded(records)
        hideProgress()
        // An empty list leaves the adapter's contents as they were, so an empty download does not
        // blank the screen.
        if (records.isEmpty()) {
            return
        }
        adapter?.addAllAfterLoad(records)
    }

    override fun loadData(
        local: Boolean,
        date1: String?,
        date2: String?,
    ) {
        val dbHandler = DbHandler(activity)
        val data = ArrayList<Stock>()

        dbHandler.stock.apply {
            data.addAll(this)
        }

        // Local rows are shown at once, before any network call.
        onLoad(data)
        // For example, onResume with five local rows stops here, while a swipe refresh with the
        // same rows goes on to download.
        if (data.isNotEmpty() && local) {
            return
        }

        // Declared inside loadData so it can use the fragment's isStores, progress methods and
        // view.
        class LoadCows(private val dbHandler: DbHandler) : AsyncTask<String, String, MutableList<Stock>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): MutableList<Stock> {
                val cows = ArrayList<Stock>()
                val params = ArrayList<NameValuePair>()
                // The request is filtered by the current farmer through MainActivity.USER_ID.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                val url =
                    if (isStores == true) {
                        Constants.STOCK_STORESDOWNLOAD
                    } else Constants.STOCKDOWNLOAD
                val jsonObject = CowUtils.jParser.makeHttpRequest(url, "GET", params)

                try {
                    // A null response yields an empty list without setting failed.
                    jsonObject?.let { json ->
                        Log.e("All Cows: ", json.toString())

                        val dataJson = json.getJSONArray("stock_data")
                        for (i in 0 until dataJson.length()) {
                            // Entries that fromJson returns as null are skipped. Each kept item is
                            // stored locally and marked "sent" by name, so it is not later picked
                            // up as unsent.
                            Stock.fromJson(dataJson.getJSONObject(i))?.apply {
                                cows.add(this)
                                dbHandler.addStock(this)
                                dbHandler.updateStatus("feed_stock", "name", this.name, "sent")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Parsing stops at the first exception. Items read before it are still stored
                    // and returned, and failed makes onPostExecute report an incomplete download.
                    Log.e("All Cows: ", "Failed to read stock", e)
                    failed = true
                }
                return cows
            }

            override fun onPostExecute(result: MutableList<Stock>?) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("stock items")
                // The view may be gone if the user left the screen, so the list is only updated
                // while the refresh layout is still present.
                if (result?.isNotEmpty() ?: false) {
                    view?.let { v ->
                        v.findViewById<SwipeRefreshLayout>((R.id.refresh))?.let {
                            onLoad(result!!)
                        }
                    }
                }
            }
        }
        LoadCows(dbHandler).execute()
    }

    override fun uploadRecords() {}

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Editing needs exactly one selected item; AddActivity gets "Stock" and that
                // item's name. The selection is cleared in either case.
                if (adapter?.selection?.size == 1) {
                    val cow = adapter?.selection?.first()

                    val intent = Intent(requireActivity(), AddActivity::class.java)
                    intent.putExtra("msg", "Stock")
                    intent.putExtra("name", cow?.name)
                    startActivity(intent)
                } else {
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }

            ListAction.Delete -> {
                activity?.apply {
                    // After confirmation, each selected item is deleted locally by name, recorded
                    // for deletion under "feed_stock" by its id, and removed from the adapter's
                    // cows by name.
                    alert(this, "Delete?", "Are you sure you want to delete these records?", "DELETE") {
                        adapter?.selection?.forEach {
                            db.deleteStock(it.name)
                            db.addDelete(it.id, "feed_stock")
                            adapter?.cows?.removeAll { item ->
                                item.name == it.name
                            }
                        }
                        adapter?.clearSelection()
                        super.performAction(action)
                    }
                }
            }

            else -> {}
        }
        super.performAction(action)
        super.performAction(action)
    }

    override fun newRecord() {
        // Unlike edit, no "name" extra is passed, which is how AddActivity is opened for a new
        // stock item.
        startActivity(
            Intent(requireActivity(), AddActivity::class.java).apply {
                putExtra("msg", "Stock")
            },
        )
    }

    fun deactivateItems(activate: Boolean) {
        // Every selected item gets isActive set to the given value and is saved locally. Its
        // unsent rows are then uploaded for the matching context. On completion the selection is
        // cleared, edit mode ends and the list reloads from the local table.
        if (adapter!!.selection.isEmpty()) {
            toast("Nothing selected")
        } else {
            adapter?.selection?.forEach {
                it.isActive = activate
                // Marking the row "unsent" is what lets uploadUnsent pick it up for the Stock
                // (or StockStores) context.
                it.status = "unsent"
                db.addStock(it)
            }
            DataUtils.uploadUnsent(
                activity!!,
                arrayOf(if (isStores) ViewContext.StockStores else ViewContext.Stock),
                ::showProgress,
                ::hideProgress,
                {
                    adapter?.selection?.clear()
                    adapter?.editMode = false
                    loadData(true)
                },
                0L,
            )
        }
    }

    fun toggleDeactivated(show: Boolean) {
        // With show false, only items whose isActive is true are kept from originalList; with
        // true, the full list returns.
        adapter!!.addAll(if (show) adapter!!.originalList else adapter!!.originalList.filter { it.isActive })
    }

    override fun showProgress() {
        // Both progress methods do nothing once the fragment's view is gone.
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.let {
            it.isRefreshing = true
        }
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.let {
            it.isRefreshing = false
        }
    }
}
