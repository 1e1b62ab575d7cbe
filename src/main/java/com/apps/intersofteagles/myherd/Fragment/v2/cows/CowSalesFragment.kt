/*
 * Lists sold-cow records, with pull-to-refresh, search, delete, edit and upload driven by the
 * RecordsFragment base. CowUtils.loadCows fetches records for the SoldCows context and feeds them
 * to the CowSalesAdapter created in onViewCreated. Every action then works on that adapter's
 * selection or lists, and edits and new records are handed to AddActivity through intent extras.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.cows

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Adapters.v2.CowSalesAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

class CowSalesFragment : RecordsFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    /**
     * Null until onViewCreated runs, so every use goes through a safe call.
     */
    private var adapter: CowSalesAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter's trailing callback does nothing here, because actions read the adapter's
        // selection instead.
        val a = CowSalesAdapter(activity!!) {  }
        adapter = a
        requireView().findViewById<RecyclerView>(R.id.recycler).run {
            setHasFixedSize(true)
            adapter = a
        }
        // A manual swipe passes local as false, while onResume passes true.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener { loadData(false) }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        // The first two callbacks turn the refresh spinner on and off around the load. They find
        // the view with safe calls because the view may already be destroyed when they run.
        CowUtils.loadCows(
            activity!!,
            ViewContext.SoldCows,
            { view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true },
            { view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false },
            local
        ) { adapter?.addAll(it) }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Delete -> {
                activity?.let { act ->
                    alert(
                        act,
                        "Delete?",
                        "Are you sure you want to delete these records?",
                        "DELETE"
                    ) {
                        // Runs only after the user confirms. For each selected sale, it deletes
                        // the sale by name and date, drops cows with the same code from the
                        // adapter's list, and records the id under "cows_sold" with addDelete.
                        adapter?.selection?.forEach {
                            db.deleteCowSale(it.name, it.date)
                            adapter?.cows?.removeAll{ c -> c.code == it.code }
                            db.addDelete(it.id, "cows_sold")
                        }

                        adapter?.clearSelection()
                        // The base handling for Delete runs here, after confirmation, which is why
                        // the check at the end of the method skips Delete.
                        super.performAction(action)
                    }
                }
            }

            ListAction.Edit -> {
                // Editing needs exactly one selected record, because its name and date identify
                // the sale to AddActivity.
                if (adapter?.selection?.size == 1) {
                    val a = adapter?.selection?.get(0)
                    Intent(activity, AddActivity::class.java).also {
                        it.putExtra("msg", "Cow sale")
                        it.putExtra("name", a?.name)
                        it.putExtra("date", a?.date)
                        startActivity(it)
                    }
                } else {
                    toast("Please select one record to edit")
                }

                adapter?.clearSelection()
            }

            else -> {}
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        Intent(activity, AddActivity::class.java).also {
            it.putExtra("msg", "Cow sale")
            startActivity(it)
        }
    }

    override fun uploadRecords() {
        // Sends unsent SoldCows records, using this fragment's showProgress and hideProgress
        // around the upload.
        DataUtils.uploadUnsent(
            activity!!,
            arrayOf(ViewContext.SoldCows),
            this::showProgress, this::hideProgress, {  })
    }

    override fun performSearch(query: String?) {
        // A null or blank query restores originalList. Otherwise only records whose name or client
        // contains the query, ignoring case, are kept, so "ais" matches the name "Daisy".
        if (query.isNullOrBlank()) {
            adapter?.let { it.addAll(it.originalList) }
        } else {
            adapter?.apply {
                addAll(originalList.filter { s ->
                    s.name.contains(
                        query,
                        true
                    ) || s.client.contains(query, true)
                })
            }
        }
    }
}
