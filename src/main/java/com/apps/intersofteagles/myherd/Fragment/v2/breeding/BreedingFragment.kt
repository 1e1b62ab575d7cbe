/*
 * Shows breeding (insemination) records in a swipe-to-refresh list, limited to one cow when a
 * "cowcode" argument is present. Each load first reads records from the local database and
 * displays them. It then downloads records from the server on a background task, stores them
 * locally with status "sent", and reloads, unless the local records were enough. List actions go
 * through performAction: Edit opens the add screen prefilled, Delete removes records locally after
 * confirmation and logs the deletion, and Upload hands unsent breeding records to DataUtils.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.BreedingAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Dialogs.BreedDetail
import com.apps.intersofteagles.myherd.POJOs.Breeding
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class BreedingFragment : RecordsFragment() {
    /**
     * Created in onViewCreated; the safe calls make list actions do nothing until it exists.
     */
    private var adapter: BreedingAdapter? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    /**
     * Cow filter read from the fragment arguments; null lists every cow and sends no cowID to the
     * server.
     */
    private var cowcode:String? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.emptyMessage).text = "Add records for insemination in this section. Click on a record to view pregnancy calendar for that cow"

        cowcode=arguments?.getString("cowcode")

        // The item callback opens a BreedDetail dialog carrying the record's name and its date
        // converted through MDate; the selected flag is not used.
        adapter = BreedingAdapter(requireActivity(), {cow,selected ->
            val dialog = BreedDetail()
            dialog.arguments = Bundle().apply {
                putString("name", cow.name)
                putString("date", MDate(cow.date).dBdate)
            }
            dialog.show(childFragmentManager,"bretail")
        }).also { adapter->
            requireView().findViewById<RecyclerView>(R.id.recycler).apply {
                setHasFixedSize(true)
                this.adapter = adapter
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).apply {
                // A manual pull passes local=false, so the server is queried even when local
                // records exist.
                setOnRefreshListener { this@BreedingFragment.loadData(false) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // With no cow filter, a non-empty local list skips the download; with a filter, local is
        // false and the server is always asked.
        loadData(cowcode==null)
    }


    /**
     * Passes records to the base class before stopping the spinner; an empty list leaves the
     * adapter's current contents unchanged rather than clearing them.
     */
    private fun onLoad(records: List<Breeding>) {
        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty())
            return
        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val all: ArrayList<Breeding> = ArrayList()

        // Example: with cowcode "C12" only rows whose cow_id equals "C12" are kept; with null
        // every row is kept.
        all.addAll(db.getBreedings("ALL",null).filter { cowcode == null || it.cow_id == cowcode })
        onLoad(all)
        // Falls through to the download when the list is empty or local is false, so the screen
        // shows local data first and then again after the download.
        if(all.isNotEmpty() && local)
            return

        // Downloads breeding records from the server and stores them locally
        class LoadCows(
            private val date1: String?,
            private val date2: String?,
            private val db: DbHandler
        ) : AsyncTask<String?, String?, List<Breeding>>() {
            /**
             * Set in doInBackground when parsing fails and read afterwards in onPostExecute.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<Breeding> {
                val records: MutableList<Breeding> = ArrayList<Breeding>()
                val params: MutableList<NameValuePair> = ArrayList<NameValuePair>()
                params.add(
                    BasicNameValuePair(
                        C.farmerID,
                        MainActivity.USER_ID
                    )
                )
                // The date range is sent only when both bounds are given; a single bound is
                // dropped.
                if (date1 != null && date2 != null) {
                    params.add(BasicNameValuePair("date1", date1))
                    params.add(BasicNameValuePair("date2", date2))
                }
                if(cowcode!=null)
                    params.add(BasicNameValuePair("cowID",cowcode))
                val jObj: JSONObject? = CowUtils.jParser
                    .makeHttpRequest(Constants.BREEDINGDOWNLOAD, "GET", params)
                // A null response leaves failed false and returns an empty list, so no message is
                // shown and no reload happens.
                if (jObj != null) {
                    try {
                        Log.i("All Cows: ", jObj.toString())
                        // Records parsed before an exception are already stored and returned, so a
                        // partial download both reloads the list and shows the incomplete message.
                        val arr = jObj.getJSONArray(Breeding.downloadTag)
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val cow = Breeding.fromJson(obj)
                            cow.status = "sent"
                            records.add(cow)
                            db.addBreeding(cow)
                        }
                    } catch (e: Exception) {
                        Log.e("All Cows: ", "Failed to read breeding records", e)
                        failed = true
                    }
                }
                return records
            }

            override fun onPostExecute(result: List<Breeding>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("breeding records")

                // Reloads with local=true only when something was downloaded and the view still
                // exists; if the filtered local list is then non-empty, that reload stops after
                // the database read instead of downloading again.
                if (result.isNotEmpty() && view?.findViewById<SwipeRefreshLayout>(R.id.refresh) != null)
                    loadData(true)
            }
        }
        LoadCows(date1, date2, db).execute()
    }

    override fun performAction(action: ListAction) {
        when (action) {
            ListAction.Edit->{
                // Edit needs exactly one selected record; the add screen gets msg "breeding" plus
                // that record's name and date, the same pair Delete uses to find rows.
                if(adapter?.selection?.size == 1){
                    val select = adapter?.selection?.get(0)
                    val intent = Intent(requireActivity(), AddActivity::class.java)
                    intent.putExtra("msg", "breeding")
                    intent.putExtra("name",select?.name)
                    intent.putExtra("date",select?.date)
                    startActivity(intent)
                }else {
                    toast("Please select one record to edit")
                }
                // The selection is cleared whether or not the edit screen was opened.
                adapter?.clearSelection()
            }
            ListAction.Delete->{
                // All deletion work runs inside the confirm callback, so dismissing the dialog
                // leaves the selection and data as they were.
                activity?.alert("Delete?","Are you sure you want to delete these records?","DELETE"){
                    adapter?.selection?.forEach {selection ->
                        db.deleteBreeding(selection.name,selection.date)
                        // Logs the record's id under "ai_records" after the local row is deleted
                        // by name and date.
                        db.addDelete(selection.id,"ai_records")
                        // Matches on name and date, so every adapter entry sharing both values is
                        // removed, not only the selected object.
                        adapter?.cows?.removeAll { it.name == selection.name && it.date == selection.date }
                    }
                    adapter?.clearSelection()
                    // The base action runs here, after the deletions, because the general call at
                    // the end skips Delete.
                    super.performAction(action)
                }
            }
            ListAction.Upload->{
                uploadRecords()
                adapter?.clearSelection()
            }
            else -> {}
        }

        // Runs for every action except Delete, which calls it once the dialog is confirmed.
        if (action != ListAction.Delete)
            super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(requireActivity(), AddActivity::class.java)
        intent.putExtra("msg", "breeding")
        startActivity(intent)
    }

    /**
     * Uploads only the Breeding context; all three callbacks are empty and 0L is passed as the
     * last argument.
     */
    override fun uploadRecords() {
        DataUtils.uploadUnsent(
            requireActivity(),
            arrayOf(ViewContext.Breeding),
            {

            },
            {

            },
            {

            },
            0L
        )
    }

    /**
     * Progress is shown through the swipe-refresh indicator; both methods do nothing once the view
     * is gone.
     */
    override fun showProgress() {
        val layout = view?.findViewById<SwipeRefreshLayout>(R.id.refresh)
        layout?.isRefreshing = true
    }

    override fun hideProgress() {
        val layout = view?.findViewById<SwipeRefreshLayout>(R.id.refresh)
        layout?.isRefreshing = false
    }

    /**
     * Filters the adapter's originalList by a case-insensitive substring of the name, so "bel"
     * matches "Bella". A null or blank query restores the whole original list.
     */
    override fun performSearch(query: String?) {
        adapter?.let { adapt->
            if(query == null || query.isBlank() )
                adapt.addAll(adapt.originalList)
            else{
                val filtered = ArrayList<Breeding>()
                for (f in adapt.originalList){
                    val report = f.name
                    if( report.contains(query,true))
                        filtered.add(f)
                }
                adapt.addAll(filtered)
            }
        }
    }
    fun d(d: String?): Double {
        return if (d != null && d != "" )d.toDouble() else 0.0
    }
}
