/*
 * Shows staff records in a pull-to-refresh list, loading them from the local database and, when
 * needed, from the server. onResume calls loadData(true), which shows stored staff and downloads
 * only if none are stored; pull-to-refresh calls loadData(false), which always downloads. A local
 * AsyncTask fetches the current user's staff as JSON, saves each parsed record with status "sent",
 * and passes the results through onLoad to the adapter. Edit, delete, search and upload actions
 * work on the adapter's selection and the database, and a saved edit is followed by an upload.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.extras

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.StaffAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Dialogs.StaffDetail
import com.apps.intersofteagles.myherd.POJOs.Staff
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.CowUtils
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.fragment_cows.view.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class StaffFragment : RecordsFragment() {

    private var adapter: StaffAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_cows, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping a row opens a StaffDetail dialog whose only argument is the staff name; the
        // adapter's second callback value is not used.
        adapter = StaffAdapter(activity!!, { cow, multi ->
            val dialog = StaffDetail()

            val bundle = Bundle()
            bundle.putString("name", cow.name)
            dialog.arguments = bundle
            dialog.show(activity?.supportFragmentManager!!, "staff_detail")
        })

        requireView().recycler.setHasFixedSize(true)
        requireView().recycler.adapter = adapter
        // Refreshing passes local = false, so a download runs even when rows are already stored.
        requireView().refresh.setOnRefreshListener {
            this.loadData(local = false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every return to the screen reloads stored staff, and it goes to the network only when
        // none are stored.
        loadData(true)
    }

    private fun onLoad(records: List<Staff>){
        super.onLoaded(records)
        hideProgress()
        // An empty list returns after hiding progress, so the adapter is not touched.
        if (records.isEmpty()) return
        adapter?.addAll(records)
    }

    override fun loadData(local: Boolean, date1: String?, date2: String?) {

        val handler = DbHandler(activity)
        val staff: MutableList<Staff> = ArrayList()
        // Stored rows are shown before any download starts, so the list has content even without a
        // connection.
        staff.addAll(handler.staff)
        onLoad(staff)
        // Example: with 5 stored rows and local = true, the method returns here; with 0 stored
        // rows, or with local = false, it goes on to download.
        if (staff.isNotEmpty() && local)
            return

        // Downloads the farmer's staff from the server and caches each record locally
        class LoadCows(private val db: DbHandler): AsyncTask<String, String, List<Staff>>(){

            /**
             * Set only when parsing throws; any records parsed before the exception are still
             * returned and have already been saved.
             */
            private var failed = false

            @Deprecated("Deprecated in Java")
            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<Staff> {
                val records: MutableList<Staff> = ArrayList()
                val nameValuePairs = ArrayList<NameValuePair>()
                // The request sends the current user's id as a single GET parameter, under the
                // C.farmerID key.
                nameValuePairs.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                val json = CowUtils.jParser.makeHttpRequest(Constants.STAFF_DOWNLOAD, "GET", nameValuePairs)
                // A null response leaves failed false, so no incomplete-download message appears
                // and the result is empty.
                if (json != null) {
                    try {
                        Log.e("All Cows: ", json.toString())

                        val data = json.getJSONArray(Staff.downloadTag)
                        for (k in 0 until data.length()) {
                            val p: JSONObject = data.getJSONObject(k)
                            val record = Staff.fromJson(p)
                            if (record != null) {
                                records.add(record)

                                // Each record from the server is marked "sent" before it is
                                // written to the local database.
                                record.status = "sent"
                                db.addStaff(record)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("StaffFragment", "Staff download failed", e)
                        failed = true
                    }
                }

                return records
            }

            @Deprecated("Deprecated in Java")
            override fun onPostExecute(result: List<Staff>) {
                super.onPostExecute(result)
                // The view may be gone by the time the task finishes; returning here keeps
                // requireView from throwing.
                if (view == null) return
                hideProgress()
                if (failed) downloadIncomplete("staff records")
                // An empty download leaves the list as it was after the local load.
                if (result.isEmpty() || requireView().refresh == null) return
                onLoad(result.toMutableList())

            }

        }

        LoadCows(handler).execute()

    }

    override fun performAction(action: ListAction) {
        when(action){
            ListAction.Edit -> {
                // Editing needs exactly one selected record; the selection is cleared afterwards
                // in both cases.
                if ((adapter?.selection?.size ?: 0) == 1){
                    this.editStaff(adapter?.selection?.elementAt(0)!!)
                } else {
                    toast("Please select one record to edit")
                }

                adapter?.clearSelection()

            }
            ListAction.Delete ->
                activity?.alert(
                    "Delete?",
                    "Are you sure you want to delete these records?",
                    "DELETE"
                ) {
                    // For each selected record, it is deleted from the database, its id is logged
                    // as a "staff" deletion, and every adapter row with the same name is removed.
                    adapter?.selection?.let { items ->
                        for (staff in items) {
                            db.deleteStaff(staff)
                            db.addDelete(staff.getIdd(), "staff")
                            adapter?.cows?.removeAll { it.name == staff.getName() }
                        }
                    }
                    adapter?.clearSelection()
                    // For Delete, the parent action runs only here, after the user confirms the
                    // dialog.
                    super.performAction(action)

                }

            else -> {}
        }
        // This excludes Delete so the parent is not called a second time, before the user has
        // confirmed.
        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun showProgress() {
        requireView().refresh?.isRefreshing = true
    }

    override fun hideProgress() {
        requireView().refresh?.isRefreshing = false
    }

    override fun newRecord() {
        startActivity(
            Intent(activity, AddActivity::class.java)
                .putExtra("msg", "Staff"))
    }

    override fun uploadRecords(){
        // The first two callbacks start and stop the refresh spinner around the upload; the third
        // does nothing.
        DataUtils.uploadUnsent(this.activity!!,
            arrayOf(ViewContext.Staff),
            {showProgress()},
            {hideProgress()},
            {})
    }

    override fun performSearch(query: String?) {
        adapter?.apply {
            // A null or blank query restores the full originalList.
            if (query.isNullOrBlank()){
                addAll(originalList)
            } else {
                // The match is case-insensitive on name or contact. For example, "jo" matches a
                // record named "John".
                addAll(originalList.filter {
                    it.name.contains(query, true)
                            || it.contact.contains(query, true)
                })
            }
        }
    }

    fun editStaff(staff: Staff){
        val builder = AlertDialog.Builder(activity!!)
        // The name is shown lowercased and cannot be edited; it is the key passed to updateStaff.
        builder.setTitle("Edit ${staff.name.toLowerCase()}")
        val dialogLayout = layoutInflater.inflate(R.layout.edit_staff, null)
        val edtDept = dialogLayout.findViewById<View>(R.id.dept) as EditText

        val edtSalary = dialogLayout.findViewById<View>(R.id.salary) as EditText
        val edtContact = dialogLayout.findViewById<View>(R.id.contact) as EditText
        val edtId: EditText = dialogLayout.findViewById(R.id.id_number)

        edtDept.setText(staff.dept)
        edtSalary.setText(staff.salary)
        edtContact.setText(staff.contact)
        edtId.setText(staff.id)

        builder.setView(dialogLayout)
        builder.setNegativeButton("Cancel", null)
        // Values go to updateStaff in the order name, salary, dept, contact, id.
        builder.setPositiveButton("EDIT") { _, _ ->
            db.updateStaff(
                staff.name, edtSalary.text.toString(), edtDept.text.toString(),
                edtContact.text.toString(), edtId.text.toString()
            )

            // After the local update, unsent staff records are uploaded.
            uploadRecords()
        }
        val editAlert = builder.create()
        editAlert.show()
    }
}
