/*
 * Shows expense records grouped under date headers and keeps them in step with the server.
 * onResume calls loadData, which first renders every locally stored expense through onLoad; a
 * background download runs only when the database has none or the user swipes to refresh. Each
 * downloaded expense is written to the database, marked sent, and rendered through the same onLoad
 * path. Selected rows can be edited in AddActivity or deleted after a confirmation dialog, and
 * search filters the adapter's originalList by item name.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.expenses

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
import com.apps.intersofteagles.myherd.Adapters.v2.ExpensesAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Expense
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class ExpensesFragment : RecordsFragment() {
    private var adapter: ExpensesAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain the recycler and refresh views, because every method below looks
        // them up by those ids.
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter gets an empty lambda, so this fragment adds no behaviour of its own to that
        // callback.
        adapter = ExpensesAdapter(requireActivity()) { }

        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener {
                // Passing false skips the early return in loadData, so a swipe always starts a
                // server download, even when local records exist.
                loadData(false)
            }

    }

    override fun onResume() {
        super.onResume()

        // With local set to true, the server is contacted only when the database holds no
        // expenses.
        loadData(local = true)
    }

    /**
     * Rows must arrive grouped by date, since a header is added only when a date differs from the
     * row before it. For example, dates A, A, B become header A, row, row, header B, row, while A,
     * B, A would give header A twice. An empty list hides the progress indicator and returns
     * without calling addAll.
     */
    private fun onLoad(records: List<Expense>) {
        super.onLoaded(records)
        hideProgress()

        if (records.isEmpty()) {
            return
        }

        // Insert a date header before each group of records sharing the same date
        val listRecords = mutableListOf<Expense>()
        records.forEachIndexed { index, record ->
            if (index != 0) {
                val prevRecord = records[index - 1]
                if (record.date != prevRecord.date) {
                    listRecords.add(Expense(record.date, true))
                }
            }
            else {
                listRecords.add(Expense(record.date, true))
            }
            listRecords.add(record)
        }

        adapter?.addAll(listRecords)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)

        val data = mutableListOf<Expense>()

        db.getExpenses("ALL", null, 0).also { data.addAll(it) }
        
        // Local rows are shown at once, before any download is started.
        onLoad(data)

        if (data.isNotEmpty() && local) {
            return
        }

        class LoadCows(private val db: DbHandler) : AsyncTask<String, String, List<Expense>>() {
            /**
             * Set when reading the response throws. Rows parsed before the failure stay in the
             * list and in the database.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()

                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<Expense> {
                val list = mutableListOf<Expense>()

                val params = ArrayList<NameValuePair>().apply {
                    add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                }

                val json = CowUtils.jParser.makeHttpRequest(Constants.EXPENSES_DOWNLOAD,"GET", params)

                // A null response returns an empty list without setting failed, so no
                // incomplete-download message is shown.
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        val expenses = json.getJSONArray("expenses_data")

                        for (index in 0 until expenses.length()) {
                            val item = expenses.getJSONObject(index)

                            // Items that fromJson turns into null are skipped and are neither
                            // listed nor stored.
                            Expense.fromJson(item)?.let {
                                list.add(it)

                                // Each downloaded expense is stored locally, and its row in
                                // expense_records is marked "sent", matched by name and date.
                                db.addExpense(it)
                                db.updateStatus("expense_records", "name", it.item, "date", it.date, "sent")
                            }
                        }
                    }
                    catch (e: Exception) {
                        Log.e("ExpensesFragment", "Expenses download failed", e)
                        failed = true
                    }
                }

                return list
            }

            override fun onPostExecute(result: List<Expense>) {
                super.onPostExecute(result)
                // The view can be gone by the time the download finishes. Returning here avoids
                // requireView, which would throw.
                if (view == null) {
                    return
                }
                hideProgress()

                if (failed) downloadIncomplete("expenses")

                if (result.isNotEmpty() && requireView().findViewById<SwipeRefreshLayout>(R.id.refresh) != null) {
                    // Only a non-empty download replaces what is on screen, and it is regrouped
                    // with date headers by onLoad.
                    onLoad(result.toMutableList())
                }
            }

        }

        LoadCows(db).execute()

    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Editing needs exactly one selected row. Zero or several selected rows only show
                // a toast.
                val selection = adapter?.selection?.size ?: 0

                if (selection == 1) {
                    val record = adapter?.selection?.get(0)

                    // Intent
                    val intent = Intent(requireActivity(), AddActivity::class.java).apply {
                        putExtra("msg", "Expense")
                        putExtra("name", record?.item)
                        putExtra("date", record?.date)
                    }
                    startActivity(intent)
                }
                else {
                    toast("Please select one record to edit")
                }

                // The selection is cleared whether or not the editor was opened.
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                // Deletion runs only inside the block handed to alert, so nothing is removed until
                // that block is called.
                activity?.alert(
                    "Delete?",
                    "Are you sure you want to delete these records?",
                    "DELETE"
                ) {
                    // Each row is deleted by item and date, its id is logged under
                    // expense_records, and its rows are dropped from the adapter by the same pair.
                    adapter?.selection?.forEach { expense ->
                        db.deleteExpense(expense.item, expense.date)
                        db.addDelete(expense.id, "expense_records")
                        adapter?.cows?.removeAll { it.item == expense.item && it.date == expense.date }
                    }
                    adapter?.clearSelection()
                    // For Delete, the base action runs here, inside the callback, after the rows
                    // are removed. The check at the end of this method keeps it from also running
                    // before confirmation.
                    super.performAction(action)
                }
            }
            else -> {

            }
        }

        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        // Intent
        val intent = Intent(requireActivity(), AddActivity::class.java).apply {
            putExtra("msg", "Expense")
        }
        startActivity(intent)
    }

    override fun uploadRecords() {
        DataUtils.uploadUnsent(
            requireActivity(),
            arrayOf(ViewContext.Expenses),
            { },
            { },
            { },
            2000L
        )
    }

    override fun showProgress() {
        // requireView throws if the view has been destroyed, so callers must only call this while
        // the view exists.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        if (query.isNullOrBlank()) {
            // A null or blank query restores the full originalList.
            adapter?.addAll(adapter?.originalList ?: emptyList())
        }
        else {
            val results = adapter?.originalList?.filter {
                // Matching is a case-insensitive substring test on item alone. Date header rows in
                // originalList are kept only if their item matches.
                it.item.contains(query, true)
            }
            adapter?.addAll(results ?: emptyList())
        }
    }
}
