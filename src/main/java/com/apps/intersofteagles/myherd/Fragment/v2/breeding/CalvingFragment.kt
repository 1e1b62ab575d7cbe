/*
 * Shows calving records in a swipe-to-refresh list, in one of two modes chosen by the "post"
 * argument. In post mode it reads only the local database: stored calvings whose date is more than
 * 45 days ago, plus abortions. Otherwise it shows all local calvings and may then download records
 * in a background task, saving each one locally and adding it to the list. onLoad puts date header
 * rows between groups before handing rows to the adapter. Edit, delete and search work on the
 * adapter's selection and original list.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.breeding

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.CalvedAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Dialogs.CalvedDetail
import com.apps.intersofteagles.myherd.POJOs.Calved
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.view.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class CalvingFragment : RecordsFragment() {

    companion object {
        /**
         * Only the post flag is stored here; onViewCreated also reads an optional "cowcode"
         * argument, which limits the download to one cow.
         */
        fun newInstance(post: Boolean): CalvingFragment {
            val fragment = CalvingFragment()
            val bundle = Bundle()
            bundle.putBoolean("post", post)
            fragment.arguments = bundle
            return fragment
        }
    }
    /**
     * The default is replaced in onViewCreated, where a missing argument gives false, not true.
     */
    private var isPost: Boolean = true
    private var cowcode: String? = null
    private var adapter: CalvedAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isPost = arguments?.getBoolean("post")?: false
        cowcode = arguments?.getString("cowcode")
        requireView().emptyMessage.text =
            if(isPost) "Use this section to view cows that have already calved down but not yet served afterwards and take action accordingly."
        else "Add records for cows that have calved and their calf details. Calves will automatically be added to the herd."
        // Tapping a row opens the CalvedDetail dialog, passing the calf code of that record under
        // the key "code".
        adapter = CalvedAdapter(activity!!, isPost){calved, i ->
            val detail = CalvedDetail()
            val bundle = Bundle()
            bundle.putString("code", calved.calf_code)
            detail.arguments = bundle
            detail.show(childFragmentManager, "calf_detail")
        }
        requireView().recycler.setHasFixedSize(true)
        requireView().recycler.adapter = adapter
        // A pull-to-refresh passes local = false, so a download runs even when local records
        // exist, except in post mode.
        requireView().refresh.setOnRefreshListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // With no cowcode, local is true, so the download is skipped whenever the database already
        // has records; with a cowcode, the server is always asked.
        loadData(cowcode == null)
    }

    private fun onLoad(records: List<Calved>) {
        super.onLoaded(records)
        hideProgress()
        // An empty result returns before addAll, so nothing new is sent to the adapter.
        if(records.isEmpty()) return
        // The fold's accumulator is the index of the current record, used to compare its date with
        // the record before it. For dates A, A, B the list becomes header A, rec, rec, header B,
        // rec. Headers follow input order only, so unsorted dates repeat headers.
        val list = ArrayList<Calved>()
        // Insert a date header record before each group of records sharing a date
        records.fold(0){i, calved ->
            if(i == 0) list.add(Calved(calved.date, true))
            else if(calved.date != records[i - 1].date) list.add(Calved(calved.date, true))
            list.add(calved)
            i + 1
        }
        adapter?.addAll(list)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val handler = DbHandler(activity)
        val list = ArrayList<Calved>()
        // The SQLite modifier '-45 day' keeps only records dated more than 45 days before today.
        val postCalved = if(isPost) handler.getPostCalved("date(date) < date('now', '-45 day')")
        else handler.getCalved(null)
        list.addAll(postCalved)
        if(isPost){
            // Abortions become Calved rows carrying only the date and cow name. They are appended
            // after the calvings without sorting, so a date may get a second header.
            list.addAll(handler.getAbortions("ALL", null).map {
                val calved = Calved()
                calved.date = it.date
                calved.cow = it.cowname
                calved
            })
        }
        onLoad(list)
        // Local mode stops here once data exists, and post mode never downloads.
        if(list.isNotEmpty() && local) return
        if(isPost) return
        class LoadCows internal constructor(private val db: DbHandler): AsyncTask<String, String, List<Calved>>(){
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<Calved> {
                val list = ArrayList<Calved>()
                val pairs = ArrayList<NameValuePair>()

                pairs.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                // Without a cowcode, the request asks for every calving record of the farmer.
                if(cowcode != null) pairs.add(BasicNameValuePair("cowID", cowcode))

                val json = CowUtils.jParser.makeHttpRequest(Constants.CALVEDDOWNLOAD
                    , "GET", pairs)

                if(json != null){
                    try{
                        Log.e("All Cows: ", json.toString())
                        // Records that fromJson returns as null are skipped. Each kept record is
                        // marked "sent" before it is stored, so it is not queued for upload again.
                        val regular = json.getJSONArray(Calved.downloadTag)
                        for (k in 0 until regular.length()) {
                            val calved = Calved.fromJson(regular.getJSONObject(k), activity)
                            if(calved != null){
                                calved.status = "sent"
                                list.add(calved)
                                db.addCalved(calved)
                            }
                        }
                    }catch (e: Exception){
                        Log.e("All Cows: ", "Failed to read calving records", e)
                        // Records parsed before the exception stay in the list and in the
                        // database; the flag only triggers the warning in onPostExecute.
                        failed = true
                    }
                }
                return list
            }

            override fun onPostExecute(result: List<Calved>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("calving records")
                // The refresh check avoids touching the list after the fragment's view has been
                // destroyed.
                if(result.isNotEmpty() && view?.refresh != null) onLoad(result.toMutableList())
            }
        }
        LoadCows(handler).execute()
    }

    override fun performAction(action: ListAction) {
        when(action){
            ListAction.Edit -> {
                // Editing needs exactly one selected record. The selection is cleared in both
                // cases.
                if(adapter?.selection?.size == 1){
                    val calved = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "calved")
                    intent.putExtra("name", calved?.cow)
                    intent.putExtra("date", calved?.date)
                    startActivity(intent)
                } else toast("Please select one record to edit")
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                activity?.apply {
                    // The deletion runs only after confirmation. Each record is removed from the
                    // database, logged through addDelete with its id and the "calved" type, and
                    // dropped from the adapter by calf code.
                    alert("Delete?","Are you sure you want to delete these records?",
                        "DELETE"){
                        adapter?.selection?.forEach {
                            db.delCalved(it)
                            db.addDelete(it.id, "calved")
                            adapter?.cows?.removeAll { b -> b.calf_code == it.calf_code }
                        }
                        adapter?.clearSelection()
                        // super.performAction runs here, after confirmation, so the call after the
                        // when block skips Delete to avoid running it twice.
                        super.performAction(action)
                    }
                }

            }
            else -> {}
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "calved")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // Uploads unsent records of the Calved context only, with empty callbacks.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.Calved),
            {},{}, {}, 0)
    }

    override fun showProgress() {
        view?.refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        view?.refresh?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        when {
            query.isNullOrBlank() -> {
                // A blank or null query restores the full original list.
                adapter?.addAll(adapter!!.originalList)
            }
            else -> {
                adapter?.addAll(adapter!!.originalList.filter {
                    // The match is case-insensitive against either the calf name or the cow name.
                    it.calf_name.contains(query, true                ) || it.cow.contains(query, true)
                })
            }
        }

    }
}
