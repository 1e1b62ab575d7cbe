/*
 * Shows staff advance records in a list, drawing first on the local database and then on a server
 * download that runs in a background task. Each downloaded row is marked "sent" and saved locally,
 * and it is also shown. onResume loads with the cache allowed, while pull-to-refresh always
 * downloads. Edit, delete, search and upload requests from the base class act on the adapter's
 * selection or list and on the database. The swipe-refresh spinner serves as the progress
 * indicator.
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
import com.apps.intersofteagles.myherd.Adapters.v2.StaffAdvancesAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Advance
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class AdvancesFragment : RecordsFragment(){

    private var adapter: StaffAdvancesAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_cows, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The item callback is empty. Edit and delete read the chosen rows from adapter.selection
        // instead.
        adapter = StaffAdvancesAdapter(activity!!){ _,_ ->
        }
        // Inside the with block, this.adapter is the RecyclerView property, and the plain name
        // adapter resolves to this non-null local copy.
        val adapter = adapter!!
        with(view.findViewById<RecyclerView>(R.id.recycler)){
            setHasFixedSize(true)
            this.adapter = adapter
        }

        with(view.findViewById<SwipeRefreshLayout>(R.id.refresh)){
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
                override fun onRefresh() {
                    loadData(false)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    /**
     * The records go to the base class and the spinner stops before the empty check, so an empty
     * result still hides progress but leaves the adapter untouched.
     */
    private fun onLoad(records: MutableList<Advance>) {
        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty()) return
        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val advances = ArrayList<Advance>()
        db.getAdvances("ALL", null).run {
            advances.addAll(this)
        }
        onLoad(advances)
        // Cached rows are shown first. A resume (local = true) stops here when the cache has rows;
        // pull-to-refresh passes false, so it always downloads as well.
        if(advances.isNotEmpty() && local) return

        // The download runs in doInBackground off the main thread. onPreExecute and onPostExecute
        // run on the main thread, so only they touch the views.
        class LoadCows(val db : DbHandler): AsyncTask<String, String, List<Advance>>(){
            /**
             * This is set only when reading the response throws. A null response returns an empty
             * list without flagging a failure.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String): List<Advance> {
                val advances = ArrayList<Advance>()
                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val response = CowUtils.jParser.makeHttpRequest(Constants.ADVANCES_DOWNLOAD,"GET", params)
                if(response != null){
                    try {
                        Log.i("All Cows: ", response.toString())
                        val jsonArray = response.getJSONArray(Advance.downloadTag)
                        var advance:Advance
                        // Each object is converted, added to the result, marked "sent" and saved
                        // in order. If item 3 of 5 fails to parse, items 1 and 2 are already saved
                        // and are still returned.
                        for(i in 0 until jsonArray.length()){
                            val json = jsonArray.getJSONObject(i)
                            advance = Advance.fromJson(json)
                            advances.add(advance)
                            // The status is set after add, but it is the same object, so the
                            // returned list also carries "sent".
                            advance.status = "sent"
                            db.addAdvance(advance)
                        }
                    }catch (e:Exception){
                        Log.e("All Cows: ", "Failed to read advances", e)
                        failed = true
                    }
                }

                return advances
            }

            override fun onPostExecute(result: List<Advance>) {
                super.onPostExecute(result)
                hideProgress()
                // refresh is null once the fragment's view is gone, so a late result is not shown.
                // For example, 4 downloaded rows reach onLoad only while the view exists.
                if(result.isNotEmpty() && refresh != null) onLoad(result.toMutableList())
                // A partial download still shows the rows read before the error and then reports
                // the failure.
                if (failed) downloadIncomplete("advances")
            }
        }

        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
        when(action){
            ListAction.Edit -> {
                // Editing needs exactly one selected row. With 0 or 2 selected, only the toast
                // appears, and the selection is cleared in either case.
                val count = adapter?.selection?.size ?: 0
                if(count == 1){
                    val selection = adapter?.selection?.get(0)
                    val intent = Intent(activity, AddActivity::class.java)
                    intent.putExtra("msg", "advance")
                    intent.putExtra("name", selection?.name)
                    intent.putExtra("date", selection?.date)
                    startActivity(intent)
                }else toast("Please select one record to edit")
                adapter?.clearSelection()
            }
            ListAction.Delete -> {
                // Deletion happens only inside the confirmation callback, so a cancelled dialog
                // changes nothing.
                activity?.alert("Delete?","Are you sure you want to delete these records?","DELETE"){
                    adapter?.selection?.let { list ->
                        list.forEach {
                            db.deleteAdvence(it.name, it.date)
                            // The removed row's id is stored in the deletes table under
                            // "advances".
                            db.addDelete(it.id, "advances")
                            // This removes the row with the same name and date from the visible
                            // list.
                            adapter?.cows?.removeAll { item -> item.name == it.name && item.date == it.date }
                        }
                    }
                    adapter?.clearSelection()
                    // This base call comes only after confirmation. The check at the end of the
                    // method therefore skips Delete so the base action does not run early or
                    // twice.
                    super.performAction(action)
                }
            }
            else->{}
        }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "advance")
        startActivity(intent)
    }

    override fun uploadRecords() {
        // The upload is limited to the Advances context, and the three callbacks do nothing.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.Advances), {}, {}, {}, 0L)
    }

    override fun showProgress() {
        refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        refresh?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        adapter?.let { listAdapter ->
            val list = if(query.isNullOrBlank()) listAdapter.originalList else listAdapter.originalList.filter { it.name.contains(query, true) }
            listAdapter.addAll(list)
        }
    }
}
