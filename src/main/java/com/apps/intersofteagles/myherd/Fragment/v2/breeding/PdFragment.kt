/*
 * Shows pregnancy diagnosis records in a swipe-to-refresh list. The list is filled first from the
 * local database and then, when needed, from a server download that is saved back locally.
 * onResume calls loadData(true), which stops after the local read if it found records; a swipe
 * calls loadData(false), which always goes on to download. The download runs in a nested AsyncTask
 * that turns the refresh spinner on and off through showProgress and hideProgress and hands its
 * results to onLoad. Delete, edit and upload actions work on the adapter's current selection and
 * mostly end by handing the action back to the base class.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.breeding

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.PdAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class PdFragment : RecordsFragment() {

    /**
     * Created in onViewCreated, so calls made before the view exists reach no adapter and do
     * nothing.
     */
    private var adapter: PdAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_cows,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emptyMessage = requireView().findViewById<AppCompatTextView>(R.id.emptyMessage)
        emptyMessage.text =
            "PD means Pregnancy Diagnosis or Confirmation. Add records for cows confirmed or not confirmed pregnant here."

        // The row callback ignores both of its arguments, so tapping a row triggers nothing from
        // this fragment.
        adapter = PdAdapter(requireActivity()) { _, _ -> }

        requireView().findViewById<RecyclerView>(R.id.recycler)
            .setHasFixedSize(true)

        requireView().findViewById<RecyclerView>(R.id.recycler).adapter =
            adapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener {
                loadData(false)
            }
    }

    override fun onResume() {
        super.onResume()

        loadData(true)
    }

    fun d(d: String?): Double {
        if (d == null || d == "") return 0.0

        return d.toDouble()
    }

    /**
     * The base class always gets the records, even an empty list, and the spinner always stops; an
     * empty list leaves the adapter untouched, so rows already shown stay.
     */
    private fun onLoad(records: MutableList<PDiagnostics>) {
        super.onLoaded(records)

        hideProgress()

        if (records.isEmpty()) return

        adapter?.addAll(records)
    }

    /**
     * Filtering always starts from originalList, so a new query does not narrow the previous
     * result. The match is a case-insensitive substring of cowname, so "bel" matches "Bella"; a
     * null or blank query restores the full list.
     */
    override fun performSearch(query: String?) {
        if (query == null || query.isBlank()) {
            adapter?.addAll(adapter!!.originalList)
        } else {
            adapter?.addAll(adapter!!.originalList.filter { it.cowname.contains(query, true) })
        }
    }

    /**
     * The local records are shown at once, before any download starts.
     */
    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val list = mutableListOf<PDiagnostics>()

        //load local cows
        list.addAll(db.getPDiagnostics(true, false))
        onLoad(list)

        // For example, resuming with three stored records stops here, while resuming with none, or
        // any swipe refresh, goes on to download.
        if (list.isNotEmpty() && local) return

        @SuppressLint("StaticFieldLeak")
        class LoadCows(
            private val date1: String?,
            private val date2: String?,
            private val db: DbHandler
        ) : AsyncTask<String, String, List<PDiagnostics>>() {

            /**
             * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
             * background work finishes.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()

                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<PDiagnostics> {
                val list = mutableListOf<PDiagnostics>()

                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))

                // The date range is sent only when both bounds are given; one bound alone is
                // dropped.
                if (date1 != null && date2 != null) {
                    params.add(BasicNameValuePair("date1", date1))
                    params.add(BasicNameValuePair("date2", date2))
                }

                val jsono =
                    CowUtils.jParser.makeHttpRequest(Constants.PDDDOWNLOAD, "GET", params)

                try {
                    if (jsono != null) {
                        Log.i(
                            "All Cows: ",
                            jsono.toString()
                        )

                        // Any exception, including a missing array or a null from fromJson, sets
                        // failed. Records parsed before the failure remain in the list and the
                        // database, so partial results are still shown.
                        val diagnoses = jsono.getJSONArray(PDiagnostics.downloadTag)

                        for (i in 0 until diagnoses.length()) {
                            val pd = PDiagnostics.fromJson(
                                diagnoses.getJSONObject(i),
                                activity
                            )!!
                            // Downloaded records are marked "sent" before they are stored.
                            pd.status = "sent"

                            list.add(pd)
                            // Each record is saved as soon as it is parsed, so a later onResume
                            // finds it locally and skips the download.
                            db.addPDiagnostics(pd)
                        }
                    }
                } catch (e: Exception) {
                    failed = true
                    Log.e("PdFragment", "Could not load PD records", e)
                }

                return list
            }

            override fun onPostExecute(pDiagnostics: List<PDiagnostics>) {
                super.onPostExecute(pDiagnostics)

                hideProgress()

                // The failure notice appears even when some records arrived; an empty result then
                // returns without updating the list.
                if (failed) downloadIncomplete("pregnancy diagnoses")

                if (pDiagnostics.isEmpty()) return

                // Results are delivered only while the fragment's view still exists.
                if (view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null)
                    onLoad(pDiagnostics.toMutableList())
            }
        }

        LoadCows(date1, date2, db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Delete -> {
                activity?.let { activity ->
                    alert(activity, "Delete?", "Are you sure you want to delete these records?", "DELETE") {
                        // For each selected record, the pd_records row is deleted, the deletion is
                        // logged through addDelete, and every adapter item sharing its
                        // insemination_id is removed.
                        adapter?.selection?.forEach { p ->
                            db.delete("insemination_id", null, p.insemination_id, null, "pd_records", p.idd)
                            db.addDelete(p.idd, "pd_records")

                            adapter?.cows?.removeAll { it.insemination_id == p.insemination_id}
                        }

                        adapter?.clearSelection()

                        // Runs only after the user confirms, which is why the final base call
                        // excludes Delete.
                        super.performAction(action)
                    }
                }
            }

            ListAction.Edit -> {
                // Editing needs exactly one selected record, whose insemination_id and date are
                // passed as extras; the selection is cleared in either case.
                if (adapter?.selection?.count() == 1) {
                    val pd = adapter?.selection?.get(0)

                    val intent =
                        Intent(requireActivity(), AddActivity::class.java)

                    intent.putExtra("msg", "pregnancy diagnostic")
                    intent.putExtra("name", pd?.insemination_id)
                    intent.putExtra("date", pd?.date)

                    startActivity(intent)
                } else toast("Please select one record to edit")

                adapter?.clearSelection()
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
        val intent = Intent(requireActivity(), AddActivity::class.java)
        intent.putExtra("msg", "pregnancy diagnostic")

        startActivity(intent)
    }

    /**
     * Uploads unsent records for the PD context only, with empty callbacks.
     */
    override fun uploadRecords() {
        DataUtils.uploadUnsent(
            requireActivity(),
            arrayOf(ViewContext.PD),
            {},
            {},
            {},
            0L)
    }

    override fun showProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    /**
     * Uses the nullable view, so it does nothing once the view is gone.
     */
    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }
}
