/*
 * Shows a swipe-to-refresh list of abortion records, built on RecordsFragment. On each resume,
 * loadData reads all abortion rows from the local database and passes them through onLoad to the
 * adapter. It goes to the server only when the local table is empty or the call passes local as
 * false. In that case an AsyncTask fetches the records, marks each one "sent", saves it locally
 * and shows the result. performAction turns the adapter's current selection into an edit screen, a
 * confirmed delete or an upload, and performSearch filters the adapter's original list by cow
 * name.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.breeding

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.AbortionAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Abortion
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class AbortionFragment : RecordsFragment() {

    /**
     * Created in onViewCreated and null before then, so every use goes through a safe call.
     */
    private var adapter: AbortionAdapter? = null
    /**
     * Filled from the "cowcode" fragment argument when the view is created; stays null if no
     * argument was passed.
     */
    private var cowcode: String? = null



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container,
            false)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.emptyMessage).text = "Add records for cows that have aborted or miscarriage."
        cowcode = arguments?.getString("cowcode")
        // The callback does nothing; performAction reads adapter.selection at the moment an action
        // is chosen.
        adapter = AbortionAdapter(requireActivity()) { cow, checked ->

        }
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).adapter = adapter
        // A swipe passes local as false, so the server fetch runs even when local rows already
        // exist.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { loadData(false) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from AddActivity reloads the local rows.
        loadData(true)
    }

    /**
     * An empty list leaves the adapter's contents unchanged, so an empty server reply never clears
     * rows already shown.
     */
    private fun onLoad(records: List<Abortion>) {
        super.onLoaded(records)
        hideProgress()
        if(records.isEmpty()) return
        adapter?.addAll(records)
    }

    /**
     * date1 and date2 go to the server only when both are non-null; if only one is given, it is
     * dropped.
     */
    override fun loadData(local: Boolean, date1: String?, date2: String?) {

        val db = DbHandler(activity)
        var records = arrayListOf<Abortion>()
        // The local table is read first so the list fills without waiting on the network.
        db.getAbortions("ALL", null).let {
            records.addAll(it)
        }
        onLoad(records)
        // Example: a resume with 3 local rows returns here, while 0 rows or a swipe refresh falls
        // through to the download.
        if (records.isNotEmpty() && local)
            return

        class LoadCows : AsyncTask<String, String, List<Abortion>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }


            override fun doInBackground(vararg prms: String?): List<Abortion> {
                val cows = mutableListOf<Abortion>()
                val params = arrayListOf<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                date1?.let { d1 ->
                    date2?.let { d2 ->
                        params.add(BasicNameValuePair("date1", d1))
                        params.add(BasicNameValuePair("date2", d2))
                    }
                }
                val jsn = CowUtils.jParser.makeHttpRequest(
                    Constants.ABORTIONDDOWNLOAD,
                    "GET",
                    params
                )

                // A null response returns an empty list with failed still false, so no
                // incomplete-download message appears.
                jsn?.let {
                    try {
                        Log.i("All Cows: ", it.toString())

                        val jArr = jsn.getJSONArray(Abortion.downloadTag)
                        for (i in 0 until jArr.length()) {

                            val j = jArr.getJSONObject(i)
                            // Each record is saved as soon as it is parsed, so rows read before an
                            // exception stay stored and shown even though failed is set.
                            Abortion.fromJson(j).apply {
                                status = "sent"
                                cows.add(this)
                                db.addAbortion(this)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read abortion records", e)
                        failed = true
                    }
                }
                return cows
            }

            override fun onPostExecute(result: List<Abortion>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("abortion records")
                // Skips onLoad when the fragment's view is gone by the time the task finishes.
                if (result.isNotEmpty() && view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null ) {
                    onLoad(result)
                }
            }
        }
        LoadCows().execute()
    }


    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Exactly one selected record is required; none or two or more lead to the toast
                // instead.
                val cow = if (adapter?.selection?.size ?: 0 == 1) adapter?.selection?.get(0) else null
                if (cow != null) {
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "abortion")
                    // The "name" extra carries the insemination_id, which AddActivity receives
                    // together with the date.
                    intent.putExtra("name", cow.insemination_id)
                    intent.putExtra("date", cow.date)
                    startActivity(intent)
                }else{
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.let {
                    requireActivity().alert(
                        "Delete?", "Are you sure you want to delete these records?", "DELETE"
                    )
                    {
                        // Runs only after the user confirms. Each selected record is deleted
                        // locally and logged through addDelete. Adapter rows are removed by
                        // matching insemination_id, so every row sharing that id also disappears.
                        adapter?.selection?.forEach { cow ->

                            db.delete(
                                "insemination_id", null, cow.insemination_id,
                                null, "abortion_records", cow.idd
                            )
                            db.addDelete(cow.idd, "abortion_records")
                            adapter?.cows?.removeAll { s ->
                                s.insemination_id == cow.insemination_id
                            }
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
        intent.putExtra("msg", "abortion")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads unsent records for the Abortion context only, with no-op callbacks.
        DataUtils.uploadUnsent(requireActivity(), arrayOf(ViewContext.Abortion), {}, {}, {}, 0)
    }

    override fun showProgress() {
        // Uses requireView, so it throws if called when no view exists; hideProgress below
        // tolerates a destroyed view because onPostExecute may run after it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.setRefreshing(true)
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.setRefreshing(false)
    }

    override fun performSearch(query: String?) {
        // A blank query restores the full original list. Otherwise the match is a case-insensitive
        // substring of cowname, e.g. "bel" matches "Bella".
        if(query.isNullOrBlank()) adapter?.addAll(adapter?.originalList!!) else {
            val original = adapter?.originalList
            val matches = original?.filter { c -> c.cowname.contains(query, true) }
            adapter?.addAll(matches!!)
        }
    }

    // Parses a numeric string, treating null or empty as zero
    fun d(d: String?): Double = if (d != null && d != "") d.toDouble() else 0.0
}
