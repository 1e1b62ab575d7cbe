/*
 * Shows other-income records in a list, first from the local database and then from the server.
 * loadData reads the stored rows right away and passes them to onLoad. When asked to, or when
 * nothing is stored, it starts an AsyncTask that downloads JSON, saves each parsed record locally
 * marked "sent" and passes the result to onLoad on the main thread. The pull-to-refresh spinner
 * serves as the progress indicator. Edit, delete and search work on the adapter's selection and
 * lists, while newRecord and uploadRecords hand off to AddActivity and DataUtils.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.extras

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
import com.apps.intersofteagles.myherd.Adapters.v2.OtherIncomeAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.OtherIncome
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class OtherIncomeFragment : RecordsFragment() {
    private var adapter: OtherIncomeAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // activity!! throws if the fragment is not attached. The adapter gets an empty callback.
        adapter = OtherIncomeAdapter(activity!!) {
        }
        requireView().findViewById<RecyclerView>(com.apps.intersofteagles.myherd.R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(com.apps.intersofteagles.myherd.R.id.recycler).adapter = adapter
        // Passing local = false makes a pull-to-refresh always contact the server, even when
        // stored rows exist.
        requireView().findViewById<SwipeRefreshLayout>(com.apps.intersofteagles.myherd.R.id.refresh).setOnRefreshListener {
            loadData(local = false)
        }
    }

    override fun onResume() {
        super.onResume()
        // With local = true the server is contacted only when the local table is empty. For
        // example, 3 stored rows are shown with no request, while 0 rows starts a download.
        loadData(true)
    }

    /**
     * The base class is told about every load, even an empty one, and the spinner is stopped. An
     * empty list then returns early and leaves the adapter's current contents untouched.
     */
    private fun onLoad(records: MutableList<OtherIncome>) {
        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty()) return
        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db= DbHandler(activity)
        val records = ArrayList<OtherIncome>()
        records.addAll(db.getOtherIncoms(null, null))
        onLoad(records)
        // The stored rows are always shown first, so a refresh shows local data and then the
        // downloaded records.
        if(records.isNotEmpty() && local) return
        class LoadCows(private val db: DbHandler) : AsyncTask<String, String, List<OtherIncome>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<OtherIncome> {
                val records = ArrayList<OtherIncome>()
                val params = ArrayList<NameValuePair>()
                // The server request is a GET that carries only the current user's id under
                // C.farmerID.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                val url = Constants.OINCOME_DOWNLOAD

                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                // A null response returns an empty list with failed still false, so no
                // incomplete-download message is shown.
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        val jsonArray = json.getJSONArray(OtherIncome.downloadTag)
                        for (i in 0 until jsonArray.length()) {
                            val record = OtherIncome.fromJson(jsonArray.getJSONObject(i))
                            if (record != null) {
                                records.add(record)
                                // The status is set on the same object that was added to the list,
                                // so both the returned record and the stored copy carry "sent".
                                record.status = "sent"
                                db.addIncome(record)
                            }
                        }

                    } catch (e: Exception) {
                        // Any exception ends the loop. Records parsed before it stay in the list
                        // and stay stored, and failed makes onPostExecute report an incomplete
                        // download.
                        Log.e("All Cows: ", "Failed to read income records", e)
                        failed = true
                    }

                }
                return records
            }

            override fun onPostExecute(result: List<OtherIncome>) {
                super.onPostExecute(result)
                // The view is null if it was destroyed while the task ran. Returning here keeps
                // the later requireView calls from throwing.
                if (view == null) return
                hideProgress()
                if (failed) downloadIncomplete("income records")
                // Only a non-empty download is passed to onLoad, so an empty or failed result
                // leaves the list as it was.
                if (result.isNotEmpty() && requireView().findViewById<SwipeRefreshLayout>(com.apps.intersofteagles.myherd.R.id.refresh) != null) {
                    onLoad(result.toMutableList())
                }
            }
        }

        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Edit needs exactly one selected record. The selection is cleared whether or not
                // the editor opens.
                if (adapter?.selection?.size == 1) {
                    val record= adapter?.selection?.get(0)
                    startActivity(Intent(activity, AddActivity::class.java).apply {
                        putExtra("msg","other income")
                        putExtra("name",record?.id)
                        putExtra("date",record?.date)
                    })
                } else toast("Please select one record to edit")
                adapter?.clearSelection()
            }

            ListAction.Delete -> {
                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                    adapter?.selection?.forEach {
                        // Each selected record is deleted locally and logged with addDelete under
                        // "income". Its row is then removed from the adapter by item and date, so
                        // every row sharing both values goes with it.
                        db.delete("name", "date", it.item, it.date, "income", it.id)
                        db.addDelete(it.id, "income")
                        adapter?.cows?.removeAll { row -> row.item == it.item && row.date == it.date }
                    }
                    adapter?.clearSelection()
                    super.performAction(action)
                }

            }
            else -> {}
        }
        // For Delete, the base call runs inside the confirmation callback instead, so it happens
        // only after the user confirms.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        // requireView throws if the fragment has no view, so this must only run while the view
        // exists.
        if (requireView().findViewById<SwipeRefreshLayout>(com.apps.intersofteagles.myherd.R.id.refresh) != null)
            requireView().findViewById<SwipeRefreshLayout>(com.apps.intersofteagles.myherd.R.id.refresh).isRefreshing = true
    }

    override fun hideProgress() {
        if (requireView().findViewById<SwipeRefreshLayout>(com.apps.intersofteagles.myherd.R.id.refresh) != null)
            requireView().findViewById<SwipeRefreshLayout>(com.apps.intersofteagles.myherd.R.id.refresh).isRefreshing = false
    }

    override fun newRecord() {
        startActivity(Intent(activity, AddActivity::class.java).apply {
            putExtra("msg","other income")
        })
    }

    override fun uploadRecords() {
        // Only OtherIncome records are uploaded. The spinner is shown and hidden through the
        // callbacks, and the completion callback is empty.
        DataUtils.uploadUnsent(
            activity!!
            , arrayOf(ViewContext.OtherIncome)
            , { this.showProgress() }
            , { this.hideProgress() }
            , { }
            , 0
        )
    }

    override fun performSearch(query: String?) {
        // A blank query restores originalList. Otherwise a record matches by a case-insensitive
        // substring of item, so "milk" matches "Milk sales".
        if(query.isNullOrBlank())
            adapter?.addAll(adapter!!.originalList)
        else {
            adapter?.addAll(adapter!!.originalList.filter {
                it.item.contains(query,true)
            })
        }
    }

}
