/*
 * Shows P-level entries in a swipe-refresh list whose contents the adapter reloads itself, while
 * the fragment only wires up the list and refresh gesture. Resuming the screen and pulling to
 * refresh both end in adapter.refresh().
 */
package com.apps.intersofteagles.myherd.Fragment.v2.breeding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.Adapters.PLevelAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.enums.ListAction

/**
 * P-Level fragment using RecordsFragment base class.
 */
class PLevelFragment : RecordsFragment() {

    /**
     * Null until onViewCreated, so a loadData call before then refreshes nothing.
     */
    private var adapter: PLevelAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup adapter
        adapter = PLevelAdapter(requireActivity())

        requireView().findViewById<RecyclerView>(R.id.recycler)?.apply {
            setHasFixedSize(true)
            // Qualified with this@PLevelFragment because inside apply the bare name is the
            // RecyclerView's own adapter.
            adapter = this@PLevelFragment.adapter
        }

        // Setup swipe refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        // The local flag and both dates are ignored, so a resume and a pull to refresh do the same
        // thing.
        adapter?.refresh()
    }

    override fun showProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        // Uses requireView, so calling this after the view is destroyed throws
        // IllegalStateException.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performAction(action: ListAction) {
        // P-Level doesn't support edit/delete actions
    }

    override fun newRecord() {
        // P-Level doesn't support adding new records from this screen
    }

    override fun uploadRecords() {
        // P-Level doesn't support uploading
    }

    override fun performSearch(query: String?) {
        // P-Level search not implemented
    }
}
