/*
 * Lists deworming records, either for every cow or, when a "cowcode" argument is given, for one
 * cow. Each load first reads records from the local database, groups them under date header rows
 * and passes them to DewormAdapter, then may start a background download from the server.
 * Downloaded records are written to the database, marked "sent" and shown the same way. onResume
 * downloads only when nothing is stored or a cow is chosen, while pull-to-refresh always
 * downloads. Edit, delete, new-record, upload and search actions work on the adapter's selection
 * and its original list.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.health

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.DewormAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Deworm
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import kotlinx.android.synthetic.main.fragment_cows.*

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class DewormFragment : RecordsFragment() {
    private var adapter: DewormAdapter? = null
    private var cowcode: String? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stays null when no argument is given, and that null is what makes onResume try the local
        // database alone.
        cowcode = arguments?.getString("cowcode")
        adapter = DewormAdapter(activity!!) {

        }
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        refresh.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // With no cowcode, local is true, so the server is skipped if the database already holds
        // records; with a cowcode, every resume downloads as well.
        loadData(cowcode == null)
    }

    /**
     * Only consecutive records are grouped, so a date that recurs later gets a second header;
     * dates A, A, B give header A, record, record, header B, record.
     */
    private fun onLoad(records: MutableList<Deworm>){
        super.onLoaded(records)
        hideProgress()
        // An empty list returns before addAll, so the adapter keeps whatever it showed before.
        if (records.isEmpty())  return
        val all = mutableListOf<Deworm>()
        // Insert a date header before each group of records sharing a date
        records.forEachIndexed { idx, deworm ->
            if (idx == 0){
                all.add(Deworm(deworm.date, true))
            }else if (deworm.date != records[idx - 1].date){
                all.add(Deworm(deworm.date, true))
            }
            all.add(deworm)
        }
        adapter?.addAll(all)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val deworms = mutableListOf<Deworm>()
        // The cow id (given as cowcode) is resolved through the stored cow, so an unknown id passes
        // null rather than the raw argument.
        deworms.addAll(db.getDeworms("ALL", db.getCowById(cowcode)?.cowcode))

        onLoad(deworms)

        // The download runs when the database was empty or when the caller asked for a non-local
        // load.
        if (deworms.isNotEmpty() && local == true) return

        // Declared inside loadData so it can read cowcode and call the fragment's progress and
        // onLoad methods.
        class LoadCows(private val handler: DbHandler) : AsyncTask<String, String, List<Deworm>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg p0: String?): MutableList<Deworm> {
                val deworms = mutableListOf<Deworm>()
                val params: MutableList<NameValuePair> = mutableListOf()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                // The cow filter is sent only when the screen is limited to one cow; otherwise the
                // farmer's whole set is requested.
                if (cowcode != null) params.add(BasicNameValuePair("cowID",cowcode))

                val url = Constants.HEALTH_DOWNLOAD
                // getting JSON string from URL
                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                // A null response yields an empty list with failed still false, so no
                // incomplete-download notice is shown.
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())

                        val dewormings = json.getJSONArray("deworming")

                        for (idx in 0 until dewormings.length()) {
                            val item = dewormings.getJSONObject(idx)
                            val deworm = Deworm.fromJson(item)
                            if (deworm != null) {
                                deworms.add(deworm)

                                handler.addDeworm(deworm)
                                // The stored row is found by name and date and its status set to
                                // "sent" in deworming_records.
                                handler.updateStatus("deworming_records","name",deworm.name,"date",deworm.date,"sent")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("DewormFragment", "Failed to read deworming records", e)
                        // Records parsed before the exception stay in the list and are still
                        // returned and shown.
                        failed = true
                    }
                }
                return deworms
            }

            override fun onPostExecute(result: List<Deworm>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("deworming records")
                // refresh is null once the view is gone, so this check stops onLoad from touching
                // a destroyed view.
                if (result.isNotEmpty() && refresh != null){
                    onLoad(result.toMutableList())
                }
            }
        }
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit -> {
                // Editing needs exactly one selected record; with none or several a toast is
                // shown, and the selection is cleared either way.
                if ((adapter?.selection?.size ?: 0) == 1) {
                    val selection = adapter?.selection?.get(0)
                    val i = Intent(activity, AddActivity::class.java)
                    i.putExtra("msg", "Deworm")
                    i.putExtra("name", selection?.name)
                    i.putExtra("date", selection?.date)
                    startActivity(i)
                }else{
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                // Deletion happens only after the user confirms, so super.performAction is called
                // inside the callback rather than right away.
                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                    adapter?.selection?.forEach {
                        db.deleteDewo(it.name, it.date)
                        // Besides removing the row, the record's id is logged against
                        // deworming_records through addDelete.
                        db.addDelete(it.id, "deworming_records")

                        // The row is taken out of the adapter's list by name and date.
                        adapter?.cows?.removeAll { cow -> cow.name == it.name && cow.date == it.date }
                    }
                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            else -> {}
        }
        // Delete is excluded here because its super call already runs inside the confirmation
        // callback.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val i = Intent(activity, AddActivity::class.java)
        i.putExtra("msg", "Deworm")
        startActivity(i)
    }

    override fun uploadRecords() {
        // Only the Deworm context is uploaded, and all three callbacks are empty.
        DataUtils.uploadUnsent(
                activity!!, arrayOf(ViewContext.Deworm), {},
                {},
                {},
                2000L
        )
    }

    override fun showProgress() {
        // The synthetic view reference is null once the view is destroyed, so the spinner is
        // changed only while it exists.
        if (refresh != null) {
            refresh.isRefreshing = true
        }
    }

    override fun hideProgress() {
        if (refresh != null) {
            refresh.isRefreshing = false
        }
    }

    override fun performSearch(query: String?) {
        // A blank or null query restores the full original list.
        if (query.isNullOrBlank()) {
            adapter?.addAll(adapter?.originalList!!)
        } else {
            // Filtering always starts from originalList, so each new query is matched against all
            // records, ignoring case, not against the previous result.
            val filtered = adapter?.originalList?.filter {
                it.name.contains(query, true)
            }.orEmpty()
            adapter?.addAll(filtered)
        }
    }
}
