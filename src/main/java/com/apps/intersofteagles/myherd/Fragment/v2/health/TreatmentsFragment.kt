/*
 * Shows treatment records in a list, either for the cow whose id arrives in the "cowcode" argument
 * or for all cows, with entries grouped under date headers. loadData reads the local database
 * first and shows those rows through onLoad. It may then download from the server in a background
 * task that stores each record, marks it sent and shows the result through onLoad as well. The
 * adapter built in onViewCreated is shared by loading, searching and the delete and edit actions,
 * and cowcode narrows both the database query and the download.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.health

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
import com.apps.intersofteagles.myherd.Adapters.v2.TreatmentAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Dialogs.TreatDetail
import com.apps.intersofteagles.myherd.POJOs.Treatment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class TreatmentsFragment : RecordsFragment() {
    private var adapter: TreatmentAdapter? = null
    /**
     * Null when no "cowcode" argument was given; it is then left out of the download request.
     */
    private var cowcode: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.cowcode = arguments?.getString("cowcode")
        // The callback gets the tapped treatment and opens a TreatDetail dialog keyed by its name
        // and date.
        this.adapter = TreatmentAdapter(requireActivity()) {
            TreatDetail().apply {
                arguments = Bundle().apply {
                    putString("name", it.name)
                    putString("date", it.date)
                }
            }.also { dialog ->
                // Only one detail dialog at a time
                if (activity?.supportFragmentManager?.findFragmentByTag("treat") != null) return@also
                dialog.show(activity?.supportFragmentManager ?: throw NullPointerException(), "treat")
            }
        }

        with(requireView()) {
            this.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
            this.findViewById<RecyclerView>(R.id.recycler).adapter = this@TreatmentsFragment.adapter
            this.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
                // Passing false makes a swipe always reach the server, even when local records
                // exist.
                loadData(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // With a cowcode the server is always queried; without one, it is queried only when the
        // database has no treatments.
        loadData(cowcode == null)
    }

    /**
     * Inserts a header Treatment(date, true) before each run of consecutive records sharing a
     * date. For example, dates A, A, B give header A, A, A, header B, B. Equal dates that are not
     * adjacent get separate headers. An empty list returns after hiding progress, so the adapter
     * keeps whatever it held before.
     */
    private fun onLoad(records: List<Treatment>) {
        super.onLoaded(records)
        hideProgress()

        if (records.isEmpty()) return

        val finalList = mutableListOf<Treatment>().apply {
            records.forEachIndexed { index, treatment ->
                if (index != 0) {
                    val prev = records[index - 1]
                    if (treatment.date != prev.date)
                        this.add(Treatment(treatment.date, true))
                } else
                    this.add(Treatment(treatment.date, true))

                this.add(treatment)
            }
        }

        adapter?.addAll(finalList)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val records = mutableListOf<Treatment>().apply {
            // cow is null when no cow has the id given as cowcode, and null is then passed on as
            // the cow code.
            val cow = db.getCowById(cowcode)
            this += db.getTreatments("ALL", cow?.cowcode)
        }

        // Local rows are shown at once, before any network work starts.
        onLoad(records)

        // Skips the download only when local loading was asked for and something was found.
        if (records.isNotEmpty() && local)
            return

        class LoadCows(private val db: DbHandler) : AsyncTask<String, String, List<Treatment>>() {
            /**
             * Set when reading the response throws. Treatments parsed before the exception are
             * still stored and returned.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }
            override fun doInBackground(vararg params: String?): List<Treatment> {

                val treatments = mutableListOf<Treatment>()
                val params: MutableList<NameValuePair> = mutableListOf()
                // The farmer id is always sent, and cowID is added only when cowcode is set.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                cowcode?.let {
                    params.add(BasicNameValuePair("cowID", it))
                }

                val json = CowUtils.jParser.makeHttpRequest(
                    Constants.HEALTH_DOWNLOAD,
                    "GET", params
                )

                if (json != null) {

                    try {
                        Log.e("All Cows: ", json.toString())
                        val cows = json.getJSONArray("treatments")

                        for (i in 0 until cows.length()) {
                            val item = cows.getJSONObject(i)

                            val c = Treatment.fromJson(item)
                            // Items that fromJson cannot turn into a Treatment are skipped.
                            if (c != null) {
                                treatments.add(c)
                                db.addTreatment(c)
                                // The stored row, matched by name and date, is marked "sent".
                                db.updateStatus("treatment_records", "name", c.name, "date", c.date, "sent")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read treatments", e)
                        failed = true
                    }

                }

                return treatments
            }

            override fun onPostExecute(result: List<Treatment>?) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("treatments")

                // The refresh view check stops the list from being rebuilt once the fragment's
                // view is gone. An empty result leaves the locally loaded list on screen.
                if (result?.isNotEmpty() == true &&
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null
                ) {
                    onLoad(result.toMutableList())
                }
            }
        }
        LoadCows(db).execute()
    }

    /**
     * For Delete, super.performAction runs only inside the confirmation callback, after the rows
     * are removed. The final line excludes Delete so it is not also called before the user
     * confirms.
     */
    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Delete -> {
                activity?.alert(
                    "Delete?",
                    "Are you sure you want to delete these records?", "DELETE"
                ) {
                    adapter?.also { a ->
                        a.selection?.forEach {
                            db.deleteTreat(it.name, it.date)
                            db.addDelete(it.id, "treatment_records")
                            // Removes every adapter entry with the same name and date, so
                            // duplicates of a deleted record disappear too.
                            adapter?.cows?.removeAll { f -> f.name == it.name && f.date == it.date }
                        }
                    }

                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            ListAction.Edit -> {

                // Editing needs exactly one selected record, and the selection is cleared whether
                // or not the editor opened.
                if (adapter?.selection?.size == 1) {
                    val treatment = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "Treatment")
                    intent.putExtra("name", treatment?.name)
                    intent.putExtra("date", treatment?.date)
                    startActivity(intent)
                } else
                    toast("Please select one record to edit")

                adapter?.clearSelection()
            }
            else -> {

            }
        }

        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "Treatment")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads unsent Treatment records with empty callbacks, so this screen is not refreshed
        // when the upload ends.
        DataUtils.uploadUnsent(
            requireActivity(),
            arrayOf(ViewContext.Treatment),
            {},
            {},
            {},
            2000L,
        )
    }

    override fun showProgress() {
        // Uses requireView, so it must be called while the view exists. hideProgress, by contrast,
        // does nothing without a view.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    /**
     * A blank or null query restores the adapter's originalList. Otherwise the list is filtered to
     * names containing the query, ignoring case. If the adapter or its originalList is null,
     * nothing changes.
     */
    override fun performSearch(query: String?) {
        if (query.isNullOrBlank())
            adapter?.addAll(adapter?.originalList ?: return)
        else
            adapter?.addAll(adapter?.originalList?.filter {
                it.name!!.contains(query, true)
            } ?: return)
    }
}
