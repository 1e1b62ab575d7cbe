/*
 * Shows the farmer's clients in a swipe-to-refresh list, loading rows from the local database
 * first and then, when needed, from the server. loadData passes the stored rows to the adapter
 * through onLoad, then may start a background task that downloads clients, saves each one to the
 * database and passes the downloaded list through onLoad again. onResume asks for a local-first
 * load, while a swipe always goes to the network. performAction edits or deletes the adapter's
 * selection, and performSearch filters the adapter's originalList.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.sales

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
import com.apps.intersofteagles.myherd.Activity.ClientDetail
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.ClientAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.Client
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import java.util.Locale

@Suppress("DEPRECATION")
class ClientsFragment : RecordsFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the fragment_cows layout, so it must contain the recycler and refresh views used
        // below.
        return inflater.inflate(R.layout.fragment_cows, container, false)
    }
    private var adapter: ClientAdapter? =null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
         // Tapping a client opens ClientDetail with its name under "name"; the second callback
         // argument is ignored.
         adapter = ClientAdapter(activity!!) { cow, type ->
            goTo(ClientDetail::class.java, false, mapOf("name" to cow.name))
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).setAdapter(adapter)
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener { loadData(false) }
    }

    override fun onResume() {
        super.onResume()
        loadData(true)
    }

    /**
     * onLoaded runs even for an empty list, so the base class sees every load result, but an empty
     * list leaves the adapter's contents unchanged.
     */
    private fun onLoad(records: List<Client>){
       onLoaded(records)
        hideProgress()
        if (records.isEmpty()){
            return
        }
        adapter?.addAll(records)
    }


    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)

        //Load locally/from api
        val clients = mutableListOf<Client>()
        clients.addAll(db.clients)
        onLoad(clients)
        // With local true and at least one stored client, no request is made. For example,
        // onResume with 3 stored clients shows those 3 and stops. A swipe (local false) or an
        // empty table goes on to the download.
        if (clients.isNotEmpty() && local) return
        class LoadCows(val db: DbHandler) : AsyncTask<String?, String?, List<Client>>() {
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<Client> {

                val list = mutableListOf<Client>()
                val params = ArrayList<NameValuePair>()
                // The GET request carries only the current user id, under the key C.farmerID.
                params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val url =  Constants.CLIENTSDOWNLOAD
                val json = CowUtils.jParser.makeHttpRequest(url, "GET", params)
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())
                        // The response must hold a "clientsdata" array; entries for which
                        // Client.fromJson returns null are skipped.
                        val jsonArray = json.getJSONArray("clientsdata")
                        (0 until jsonArray.length()).forEach { i ->
                            Client.fromJson(jsonArray.getJSONObject(i))?.let { cow ->

                                list.add(cow)
                                db.addClient(cow)
                                // The status row is matched by client name, so clients sharing a
                                // name share one status update.
                                db.updateStatus("clients", "name", cow.name, "sent")
                            }
                        }
                    } catch (ex: Exception) {
                        Log.e("All Cows: ", "Failed to read clients", ex)
                        // An exception stops parsing partway. Clients read before it stay in the
                        // list and the database, and the flag makes onPostExecute report an
                        // incomplete download.
                        failed = true
                    }

                }

                return list
            }

            override fun onPostExecute(result: List<Client>) {
                super.onPostExecute(result)
                hideProgress()
                if (failed) downloadIncomplete("clients")
                if (result.isEmpty()) return
                // Results reach the adapter only while the fragment still has its view; otherwise
                // they remain only in the database.
                if (view?.findViewById<SwipeRefreshLayout>(R.id.refresh) == null){

                }else {
                    onLoad(result.toMutableList())
                }
            }

        }
        LoadCows(db).execute()
    }

    override fun performAction(action: ListAction) {
       when(action){
           ListAction.Edit -> {
               // Edit needs exactly one selected client, and a null selection counts as zero. The
               // selection is cleared whether or not the editor opens.
               if (adapter?.selection?.size?:0 ==1) {
                   val cow = adapter?.selection?.get(0)
                   val intent = Intent(activity, AddActivity::class.java)
                   intent.putExtra("msg", "Client")
                   intent.putExtra("name", cow?.name)
                   startActivity(intent)
               } else toast("Please select one record to edit")
               adapter?.clearSelection()

           }
           ListAction.Delete -> {
               activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                   adapter?.selection?.forEach { c ->
                       db.deleteClient(c.name)
                       // The deletion is queued under "clients" when the type equals "client"
                       // ignoring case, and under "consumers" for any other type.
                       db.addDelete(c.id,if (c.type.lowercase(Locale.getDefault()) == "client") "clients" else "consumers") //This should handle deletion both from consumer and client
                       adapter?.cows?.removeAll { it.name == c.name }
                   }
                   adapter?.clearSelection()
                   super.performAction(action)
               }
           }
           else -> {}
       }
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.let {
            it.isRefreshing = true
        }
    }

    override fun hideProgress() {
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.let {
            it.isRefreshing = false
        }
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "Client")
        startActivity(intent)
    }

    override fun uploadRecords() {
        val activity = activity!!
        // Uploads unsent Client records, showing the refresh spinner until the upload ends.
        DataUtils.uploadUnsent(activity, arrayOf(ViewContext.Client),{showProgress()},{ hideProgress() }, {}, 0L)
    }

    override fun performSearch(query: String?) {
        // A blank query restores the full originalList. Otherwise the match is a case-insensitive
        // substring test on name or location, and a null field never matches.
        if (query.isNullOrBlank()) {
            adapter?.let {
                it.addAll(it.originalList)
            }

        } else {
            adapter?.let {
                val list = it.originalList.filter { p ->
                    (p.name?.contains(query, true) ?: false ) || (p.location?.contains(query, true) ?: false )

                }.toMutableList()
                adapter?.addAll(list)
            }

        }
    }


}
