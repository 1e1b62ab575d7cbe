/*
 * Shows calf milk-feeding records in a pull-to-refresh list, reading the local database first and
 * downloading from the server only when nothing is stored locally or the user pulls to refresh.
 * Downloaded rows are marked "sent", saved to the database and then added to the adapter on the
 * main thread. Edit, delete and search all work from the adapter's selection or its originalList,
 * and the refresh spinner doubles as the progress indicator for downloads and uploads.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.calffeeding

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.MilkFeedingAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Milk_record
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.view.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class MilkFeedingFragment : RecordsFragment() {
    /**
     * Created in onViewCreated, so every later use goes through a safe call.
     */
    private var adapter: MilkFeedingAdapter?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter=MilkFeedingAdapter(activity!!){

        }
        requireView().recycler.setHasFixedSize(true)
        requireView().recycler.adapter = adapter
        // A pull passes local=false, which always starts a download even when stored rows exist.
        requireView().refresh.setOnRefreshListener {
            loadData(false)
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so rows saved in AddActivity appear on return without touching the
        // network when the database already has rows.
        loadData(true)
    }

    private fun onLoad(records:List<Milk_record>) {
        super.onLoaded(records)
        hideProgress()
        // An empty list leaves the adapter as it is, so a download that returns nothing does not
        // blank the local rows already shown.
        if (records.isEmpty()) return
        adapter?.addAll(records)
    }

    override fun loadData(local:Boolean,date1:String?,date2:String?){
        //load from database
        val db= DbHandler(activity)
        val local_data=ArrayList<Milk_record>()
        local_data.addAll(db.getCMilks("ALL",null,null))
        onLoad(local_data)
        // With 3 stored rows, a resume shows them and stops here, while a pull shows the same 3
        // and still downloads.
        if (local_data.isNotEmpty()&&local) return
        //download new records and receive in a list
        class LoadCows (private val db:DbHandler): AsyncTask<String, String, List<Milk_record>>(){
            /**
             * Set on the background thread and read later in onPostExecute to decide whether to
             * report a partial download.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<Milk_record> {
                val received_data = ArrayList<Milk_record>()

                // getting records by making HTTP request
                val params = ArrayList<NameValuePair>().apply {
                    add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                }

                val url= Constants.CFEEDING_DOWNLOAD

                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                // A null response returns an empty list without setting failed, so no
                // incomplete-download notice appears.
                if (json!=null){
                    try {
                        Log.e("All Cows: ",json.toString())
                        val cowsData = json.getJSONArray("milkdata")
                        for (i in 0 until cowsData.length()){
                            val data = cowsData.getJSONObject(i)
                            // A record that fails to parse ends the loop: with 5 items and a bad
                            // third one, the first 2 are already saved and returned and failed is
                            // set.
                            val record = Milk_record.fromJson(data) ?: throw NullPointerException()
                            record.status = "sent"
                            received_data.add(record)
                            //save to db
                            db.addCMilk(record)
                        }
                    }catch (e:Exception){
                        Log.e("All Cows: ", "Failed to read calf milk feeding records", e)
                        failed = true
                    }

                }
                return received_data
            }

            override fun onPostExecute(result: List<Milk_record>) {
                super.onPostExecute(result)
                // The view can be gone if the fragment closed during the download; returning here
                // keeps requireView from throwing.
                if (view == null) return
                hideProgress()
                if (failed) downloadIncomplete("milk feeding records")
                if (result.isNotEmpty()&& requireView().refresh!=null)
                    onLoad(result.toMutableList())
            }

        }
        // fire download task
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when(action){
            ListAction.Edit -> {
                // Exactly one selected record is needed, since only one record's name and date are
                // passed to AddActivity; zero or several gives the toast.
                if(adapter?.selection?.size ?:0 == 1){
                    val record = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java).apply {
                        putExtra("msg","calf feeding: milk")
                        putExtra("name",record?.name)
                        putExtra("date",record?.date)
                    }
                    startActivity(intent)
                }else{
                    toast("Please select one record to edit")
                }
                // The selection is cleared whether or not the edit screen opened.
                adapter?.clearSelection()

            }
            ListAction.Delete -> {
                // Nothing is removed until the user confirms. Each selected record is deleted
                // locally by code and date, its id is logged for the calf_feeding_milk deletion,
                // and matching rows leave the adapter's list.
                activity?.alert("Delete?","Are you sure you want to delete these records?","DELETE"){
                    adapter?.selection?.forEach { f->
                        db.deleteCMILK(f.code, f.date)
                        db.addDelete(f.id,"calf_feeding_milk")
                        // Removes the listed rows with this code and date.
                        adapter?.cows?.removeAll { c-> c.code == f.code && c.date == f.date }
                    }
                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            else -> {

            }
        }
        if (action != ListAction.Delete) super.performAction(action)
        //clear and prepare for new selection parsing (a delete clears it once confirmed)
        if (action != ListAction.Delete) adapter?.apply {
            // Resets selection and edit mode for every other action right away, then redraws the
            // list.
            selection?.clear()
            editMode=false
            notifyDataSetChanged()
        }
    }
    override fun showProgress() {
        requireView().refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        requireView().refresh?.isRefreshing =false
    }

    override fun newRecord() {
        startActivity(Intent(activity, AddActivity::class.java).apply {
            putExtra("msg","calf feeding: milk")
        })
    }

    override fun uploadRecords() {
        // Uploads only calf milk-feeding records, showing the spinner while the upload runs and
        // doing nothing extra when it finishes.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.CalfFeedingMilk),::showProgress,::hideProgress,{},0L)
    }

    override fun performSearch(query: String?) {
        // Null or blank text restores the full originalList.
        if (query.isNullOrBlank()){
            adapter?.apply {
                addAll(originalList)
            }
        }else{
            adapter?.apply {
                val newData = ArrayList<Milk_record>()
                // Matches ignore case, so "bel" keeps both "Bella" and "Isabel".
                originalList.forEach { r->
                    if (r.name.contains(query,true)){
                        newData.add(r)
                    }
                }
                addAll(newData)
            }
        }


    }



}
