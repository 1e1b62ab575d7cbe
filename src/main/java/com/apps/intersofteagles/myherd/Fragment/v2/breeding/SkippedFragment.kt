package com.apps.intersofteagles.myherd.Fragment.v2.breeding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Adapters.v2.SkippedAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Skipped
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

/**
 * Skipped inseminations (cows on heat that were not served). The server offers no download of
 * these, so the list comes from the local database only.
 */
class SkippedFragment : RecordsFragment() {

    private var adapter: SkippedAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.emptyMessage)?.text =
            "Add records of cows that came on heat but were not inseminated."

        adapter = SkippedAdapter(requireActivity()) { _, _ ->
        }

        requireView().findViewById<RecyclerView>(R.id.recycler)?.apply {
            setHasFixedSize(true)
            adapter = this@SkippedFragment.adapter
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val records = DbHandler(activity).getSkippeds(null, null)
        super.onLoaded(records)
        hideProgress()
        adapter?.addAll(records)
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                if ((adapter?.selection?.size ?: 0) == 1) {
                    val selected = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "Skipped AI")
                    intent.putExtra("name", selected?.cow_id)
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
                        adapter?.selection?.forEach { skipped ->
                            db.delete("skipped_ai", "date", skipped.cow_id, skipped.date, "skipped_ai", skipped.row_id)
                            db.addDelete(skipped.row_id, "skipped_ai")
                            adapter?.cows?.removeAll { it.row_id == skipped.row_id && it.cow_id == skipped.cow_id && it.date == skipped.date }
                        }
                        adapter?.clearSelection()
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
        intent.putExtra("msg", "Skipped AI")
        startActivity(intent)
    }

    override fun uploadRecords() {
        DataUtils.uploadUnsent(
            requireActivity(),
            arrayOf(ViewContext.Skipped),
            {},
            {},
            { loadData(true) },
            2000L
        )
    }

    override fun showProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        adapter?.let { a ->
            if (query.isNullOrBlank()) a.addAll(a.originalList)
            else a.addAll(a.originalList.filter { (it.cow ?: "").contains(query, ignoreCase = true) })
        }
    }
}
