/*
 * Shows vaccination records, either for one cow or for the whole farmer, in a pull-to-refresh
 * list. loadData first shows what the local database holds, then may download from the server in
 * an AsyncTask that also saves each record locally. Both paths pass rows through onLoad, which
 * adds date headers before handing them to the adapter. Delete and edit work on the adapter's
 * current selection, and search filters the adapter's original list by name.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.health

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.VaccinationAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Vaccination
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import kotlinx.android.synthetic.main.fragment_cows.view.*

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class VaccinationFragment : RecordsFragment() {
    /**
     * Read from the "cowcode" argument; when null, no cowID parameter is sent to the server.
     */
    private var cowcode: String? = null
    private var adapter: VaccinationAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cowcode = arguments?.getString("cowcode")
        adapter = VaccinationAdapter(activity!!) {

        }
        requireView().recycler.setHasFixedSize(true)
        requireView().recycler.adapter = adapter
        // Pull-to-refresh passes local = false, so the download runs even when local records were
        // found.
        requireView().refresh.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // With no cow code this is a local-first load that skips the download if local rows exist;
        // for a single cow it always downloads.
        loadData(cowcode == null)
    }

    private fun onLoad(records: List<Vaccination>) {
        super.onLoaded(records)
        hideProgress()
        // On an empty list the adapter is not touched, so any rows it already shows stay visible.
        if(records.isEmpty()) return
        // Example: dates A, A, B become header A, record, record, header B, record; a date that
        // comes back later gets a second header.
        val list = mutableListOf<Vaccination>()
        // Insert a date header before the first record of each date
        records.forEachIndexed { i, vc ->
            if(i == 0) {
                list.add(Vaccination(vc.date, true))
            } else if (vc.date != records[i - 1].date) {
                list.add(Vaccination(vc.date, true))
            }
            list.add(vc)
        }
        adapter?.addAll(list)
    }

    override fun loadData(local: Boolean, start: String?, end: String?) {
        // This local class captures cowcode and the fragment's progress methods, so it only works
        // while this fragment instance is alive.
        class LoadCows(private val db: DbHandler) : AsyncTask<String, String, List<Vaccination>>() {
            /**
             * Set on the background thread and read in onPostExecute after the task finishes.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<Vaccination> {
                val records = mutableListOf<Vaccination>()
                val params = mutableListOf<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                if (cowcode != null) {
                    params.add(BasicNameValuePair("cowID", cowcode))
                }
                val url = Constants.HEALTH_DOWNLOAD
                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)

                // A null response returns an empty list without setting failed, so no
                // incomplete-download notice is shown.
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        val vaccinations = json.getJSONArray("vaccinations")
                        for (i in 0 until vaccinations.length()) {
                            val jsonObject = vaccinations.getJSONObject(i)
                            val vaccination = Vaccination.fromJson(jsonObject)
                            // Entries that fromJson cannot turn into a record are skipped.
                            if (vaccination != null) {
                                records.add(vaccination)
                                db.addVaccination(vaccination)
                                // Each downloaded record is also stored locally, and its row is
                                // flagged "sent" by name and date.
                                db.updateStatus(
                                    "vaccination_records",
                                    "name",
                                    vaccination.name,
                                    "date",
                                    vaccination.date,
                                    "sent"
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("VaccinationFragment", "Failed to load vaccinations", e)
                        // Records parsed before the exception are still returned and shown.
                        failed = true
                    }

                }

                return records
            }

            override fun onPostExecute(result: List<Vaccination>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("vaccinations")
                // An empty result is not passed on, and the view check skips onLoad when the
                // fragment's view is already gone.
                if (result.isNotEmpty() && view?.refresh != null) {
                    onLoad(result.toMutableList())
                }
            }
        }
        val db = DbHandler(activity)
        val records = mutableListOf<Vaccination>()
        val cow = db.getCowById(cowcode)
        val vaccines = db.getVaccinations("ALL", cow?.cowcode)
        records.addAll(vaccines)
        onLoad(records)
        // Example: local = true with zero local rows still downloads; local = false always
        // downloads.
        if (records.isNotEmpty() && local) return
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Delete -> {
                val ctx = activity
                if (ctx != null) {
                    // The block runs only after the user confirms, so nothing is deleted if the
                    // dialog is dismissed.
                    ctx.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                        adapter?.selection?.forEach { item ->
                            db.deleteVacc(item.name, item.date)
                            db.addDelete(item.id, "vaccination_records")
                            // Removes the adapter row with the deleted item's name and date.
                            adapter?.cows?.removeAll { it.name == item.name && it.date == item.date }
                        }
                        adapter?.clearSelection()
                        // Called here, after confirmation, which is why the last line of this
                        // method skips Delete.
                        super.performAction(action)
                    }
                }
            }
            ListAction.Edit -> {
                // The elvis binds tighter than ==, so a null adapter or selection counts as zero
                // and shows the toast.
                if (adapter?.selection?.size ?: 0 == 1) {
                    val item = adapter?.selection?.get(0)
                    val add = Intent(activity, AddActivity::class.java)
                    // AddActivity receives the same "Vaccines" message as newRecord, plus the name
                    // and date of the selected record.
                    add.putExtra("msg", "Vaccines")
                    add.putExtra("name", item?.name)
                    add.putExtra("date", item?.date)
                    startActivity(add)

                } else {
                    toast("Please select one record to edit")
                }
                // The selection is cleared whether or not the edit screen was opened.
                adapter?.clearSelection()
            }
            else -> {
            }
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val add = Intent(activity, AddActivity::class.java)
        add.putExtra("msg", "Vaccines")
        startActivity(add)
    }

    override fun uploadRecords() {
        // Queues upload of unsent vaccination records, with no-op callbacks.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.Vaccination), {}, {}, {}, 2000L)
    }

    override fun showProgress() {
        // Uses requireView, so it throws if the fragment has no view when the task starts.
        requireView().refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        // Tolerates a missing view, because it also runs from onPostExecute, which may finish
        // after the view is destroyed.
        view?.refresh?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        // A null or blank query restores the full original list; otherwise rows match on a
        // case-insensitive substring of the name, so "rab" matches "Rabies".
        if(query == null || query.isBlank()) adapter?.addAll(adapter?.originalList!!)
        else
            adapter?.addAll(adapter?.originalList?.filter {
                it.name.contains(query, ignoreCase = true)
            }!!)
    }

}
