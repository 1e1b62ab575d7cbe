/*
 * Lists milk records in a RecyclerView with a date header row before each run of same-date
 * records, drawing first on the local database and then on the server. loadData shows the database
 * rows at once, and when none are found or a refresh is forced, a background AsyncTask downloads
 * the records, saves each one locally and then calls loadData again to show them. performAction
 * edits, deletes or uploads the records selected in the adapter, and getSummary builds the totals
 * shown by the summary dialog from either the selection or the whole list.
 */
package com.apps.intersofteagles.myherd.Fragment.v2.milking

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.v2.MilkAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Constants
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Commoners.alert
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Dialogs.MilkrecordSummary
import com.apps.intersofteagles.myherd.POJOs.Milk_record
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.Views.DateRangePicker
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext

import java.text.DecimalFormat
import java.text.SimpleDateFormat

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

class MilkingFragment : RecordsFragment() {
    /**
     * Created in onViewCreated; until then it is null and every adapter?. call in this class does
     * nothing.
     */
    private var adapter: MilkAdapter? = null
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
        cowcode = arguments?.getString("cowcode")
        adapter = MilkAdapter(activity!!) {
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // A swipe passes local = false, so a download runs even when the database already has
        // records.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {


            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()


        // With local = true, the server is contacted only when the database returns no records.
        loadData(true)
    }

    /**
     * Each record is compared only with the one before it, so grouping relies on the input being
     * ordered by date. For dates A, A, B the result is [header A, A, A, header B, B]; for A, B, A,
     * a second header A is added.
     */
    private fun onLoad(records: List<Milk_record>) {

        super.onLoaded(records)
        hideProgress()
        if (records.isEmpty())
            return
        // Insert a date header before each group of records sharing the same date
        val indexed = records.withIndex().toList()
        val cows = mutableListOf<Milk_record>()
        var previous: Milk_record
        indexed.forEach {
            if (it.index != 0) {
                previous = indexed[it.index - 1].value
                if (it.value.date != previous.date) {
                    cows.add(Milk_record(it.value.date, true))
                }
            } else {
                cows.add(Milk_record(it.value.date, true))
            }
            cows.add(it.value)
        }
        adapter?.addAll(cows)
    }

    @SuppressLint("StaticFieldLeak")
    override fun loadData(local: Boolean, date1: String?, date2: String?) {
        val db = DbHandler(activity)
        val records = mutableListOf<Milk_record>()

        db.getMilkrecords(date1, date2).let {
            records.addAll(it)
            onLoad(records)
        }
        // A download starts when the database returned nothing or when local is false.
        if (records.isNotEmpty() && local)
            return

        class LoadCows(private val date1: String?, private val date2: String?, private val db: DbHandler) : AsyncTask<String, String, List<Milk_record>>() {
            /**
             * Set on the worker thread in doInBackground and read in onPostExecute on the main
             * thread.
             */
            private var failed = false

            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg prms: String?): List<Milk_record> {
                val data = mutableListOf<Milk_record>()
                val arrayList: ArrayList<NameValuePair> = ArrayList()
                // The farmer id is always sent; the date pair is added only when both dates are
                // present.
                arrayList.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                if (this.date1 != null && this.date2 != null) {
                    arrayList.add(BasicNameValuePair("date1", this.date1))
                    arrayList.add(BasicNameValuePair("date2", this.date2))

                }
                val jsonParser = JSONParser()
                val hresponse = jsonParser.makeHttpRequest(Constants.MILKRECORDS_DOWNLOAD, "GET", arrayList)

                // A null response returns an empty list with failed still false, so the user sees
                // no download warning.
                if (hresponse != null) {
                    try {
                        Log.i("All Cows: ", hresponse.toString())
                        hresponse.getJSONArray("milkdata").let {
                            for (k in 0 until it.length()) {
                                val record = Milk_record.fromJson(it.getJSONObject(k))
                                // Downloaded rows are stored as "sent", as opposed to the "unsent"
                                // status that editMilk gives to local changes.
                                record.status = "sent"
                                data.add(record)
                                // Each record is written to the database as soon as it is parsed,
                                // so rows read before a parse error stay saved even though failed
                                // is set.
                                db.addMilk_record(record)

                            }


                        }
                    } catch (ex: Exception) {
                        Log.e("All Cows: ", "Failed to read milk records", ex)
                        failed = true
                    }
                }
                return data

            }

            override fun onPostExecute(result: List<Milk_record>) {
                super.onPostExecute(result)
                // The fragment may have lost its view while the download ran, and requireView
                // below would then throw.
                if (view == null) return
                hideProgress()
                if (failed) downloadIncomplete("milk records")
                if (result.isNotEmpty() && requireView().findViewById<SwipeRefreshLayout>(R.id.refresh) != null) {

                    // The reload reads the rows just saved, and because the database now has
                    // records, the local = true check stops a second download.
                    loadData(true, date1 = date1, date2 = date2)
                }

            }

        }

        LoadCows(date1, date2, db).execute()
    }

    /**
     * Edit and Delete are handled in the first when, and Upload and UploadRange in the second. For
     * Delete, the base class is called only from inside the confirmation callback, and for every
     * other action it is called at the end.
     */
    override fun performAction(action: ListAction) {

        when (action) {
            ListAction.Edit -> {
                // Edit needs exactly one selected record; the selection is cleared in either case.
                if ((adapter?.selection?.size ?: 0) == 1) {
                    editMilk(adapter?.selection?.get(0)!!
                    )
                } else {
                    toast("Please select one record to edit")
                }
                adapter?.clearSelection()
            }
            ListAction.Delete -> {

                activity?.alert("Delete?", "Are you sure you want to delete these records?", "DELETE") {
                    adapter?.selection?.forEach {

                        // A record is identified by its code and date, while the deletion log
                        // takes its id and table name.
                        C.getDb(activity!!).deleteMilkrecord(it.code, it.date)
                        C.getDb(activity!!).addDelete(it.id, "milk_records")

//Remove from summary also

                        val fromDbDate = SimpleDateFormat("yyyy-MM-dd").parse(it.date)
                        val millk_summaries_date = SimpleDateFormat("d/M/yyyy").format(fromDbDate)
                        C.getDb(activity!!).deleteMilksummary(millk_summaries_date, it.total)
                        C.getDb(activity!!).deleteMilkprod(it.date, it.total)

                        // Both lists are filtered so that a later blank search, which restores
                        // originalList, does not bring the deleted rows back.
                        adapter?.cows?.removeAll { a -> a.code == it.code && a.date == it.date }
                        adapter?.originalList?.removeAll { a -> a.code == it.code && a.date == it.date }

                    }


                    adapter?.clearSelection()
                    super.performAction(action)
                }
            }
            else -> {
            }
        }
        when (action) {
            ListAction.Upload -> {
                uploadRecords()
                adapter?.clearSelection()
            }
            ListAction.UploadRange -> {
                // The picker's two dates go to uploadRecordsRange once the user chooses them.
                DateRangePicker.newInstance { date1, date2 ->
                    uploadRecordsRange(date1, date2)
                }.show(activity?.supportFragmentManager!!, "dasbut")
                adapter?.clearSelection()

            }
            else -> {
            }
        }

        if (action != ListAction.Delete) super.performAction(action)
    }

    override fun newRecord() {
        val intent = Intent(activity, AddActivity::class.java)
        intent.putExtra("msg", "Milk record")
        startActivity(intent)
    }

    override fun uploadRecords() {

        // The three lambdas are handed to uploadUnsent in this order: show progress, hide
        // progress, reload with loadData's defaults.
        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.MilkRecords), {
            showProgress()
        }, {
            hideProgress()
        }, {
            loadData()
        }, 2000

        )
    }

    private fun uploadRecordsRange(date1: String, date2: String) {

        DataUtils.uploadUnsent(activity!!, arrayOf(ViewContext.MilkRecords), {
            showProgress()
        }, {
            hideProgress()
        }, {
            loadData()
        }, 2000, " date BETWEEN '${MDate(date1).getDBdate()}' AND '${MDate(date2).getDBdate()}'"

        )
    }

    override fun showProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
    }

    override fun hideProgress() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
    }

    override fun performSearch(query: String?) {
        // A blank query puts back the full original list, headers included.
        if (query.isNullOrBlank()) {
            adapter?.addAll(adapter!!.originalList)
        } else {

            adapter?.let {
                // The match ignores case. Header rows have a null name, so they never match and
                // are dropped from filtered results.
                val cows = it.originalList.filter { a ->
                    a.name?.contains(query, true) == true

                }
                it.addAll(cows)
            }
        }
    }

    /**
     * The dialog is filled with the record's current values. UPDATE builds a replacement with the
     * same code, name, date and id, saves it, and then reloads from the database and starts an
     * upload.
     */
    private fun editMilk(mrecord: Milk_record) {
        val view = layoutInflater.inflate(R.layout.edit_milkrecord, null, false)
        val amEditText = view.findViewById<EditText>(R.id.am_liters)
        val noon = view.findViewById<EditText>(R.id.nn_liters)
        val pmEditText = view.findViewById<EditText>(R.id.pm_liters)
        view.findViewById<TextView>(R.id.dairy_picker).text = MDate(mrecord.date).smartDate()
        amEditText.setText(mrecord.am.toString())
        pmEditText.setText(mrecord.pm.toString())
        noon.setText(mrecord.noon.toString())
        val builder = AlertDialog.Builder(activity!!)
            .setView(view)
            .setTitle(mrecord.name)
            .setPositiveButton("UPDATE") { _, _ ->

                val amount1 = d(amEditText.text.toString())
                val amount2 = d(noon.text.toString())
                val amount3 = d(pmEditText.text.toString())
                // The total is the sum of the three amounts, so 2.5 AM, empty noon and 3 PM give
                // 2.5 + 0.0 + 3.0 = 5.5. The status "unsent" marks the edit for upload.
                val rec = Milk_record(mrecord.code, mrecord.name, amount1, amount2, amount3, amount1 + amount3 + amount2, mrecord.date, "unsent", mrecord.id)

                // The production entry is removed using the old total before a new one is inserted
                // with the edited total.
                C.getDb(activity!!).deleteMilkprod(mrecord.date, mrecord.total)
                C.getDb(activity!!).addMilk_record(rec)
                C.getDb(activity!!).insertMilkproduction("" + rec.total.toString(), MDate(rec.date).getMisc())


                loadData(true)
                uploadRecords()
            }.setNegativeButton("CANCEL", null)
        builder.create().show()
    }

    /**
     * Null or empty text counts as 0.0, while any other text that is not a number throws
     * NumberFormatException.
     */
    fun d(s: String?): Double {
        return if (s != null && s != "") s.toDouble() else 0.0
    }

    fun getSummary(list: MutableList<Milk_record>): Bundle {
        // This removes entries from the caller's list. showSummary passes a copy of the adapter's
        // selection or its cows, so the date rows stay in the shown list.
        list.removeAll { it.name == null || it.name == "null" }
        // The count of cows is the number of distinct names, and the date line comes from the
        // distinct dates, passed to getDate.
        val summary = Bundle().apply {

            val production = mutableListOf<Double>()
            val codes = mutableListOf<String?>()
            val dates = mutableListOf<String>()
            var total = 0.0
            list.forEach {
                production.add(it.total)
                total = total.plus(it.total)
                if (!codes.contains(it.name)) {
                    codes.add(it.name)
                }
                if (!dates.contains(it.date)) {
                    dates.add(it.date)
                }

            }
            putString("date", getDate(dates))
            putString("cows", "" + codes.size.toString())
            // The average is total divided by the number of records. An empty list gives 0.0 / 0 =
            // NaN, which n turns into "0".
            putString("avg", "${n(total.div(production.size))} Lts")
            try {
                putString("high", getHighest(list))
                putString("low", getLowest(list))
            } catch (e: Exception) {
                putString("high", "0 Lts")
                putString("low", "0 Lts")

            }
            putString("total", "${n(total)} Lts")
        }
        return summary
    }

    /**
     * On an empty list maxByOrNull gives null, so the result is "[-] 0 Lts".
     */
    fun getHighest(list: List<Milk_record>): String {
        val result = list.maxByOrNull { it.total }

        return "[${result?.name ?: "-"}] ${n(result?.total ?: 0)} Lts"

    }

    fun getLowest(list: List<Milk_record>): String {
        val result = list.minByOrNull { it.total }

        return "[${result?.name ?: "-"}] ${n(result?.total ?: 0)} Lts"


    }

    /**
     * Groups thousands and keeps at most two decimals, so 1234.567 becomes "1,234.57". Any result
     * that reads as NaN is shown as "0".
     */
    fun n(n: Any): String {

        val amount = DecimalFormat("#,###.##").format(n)
        return when {
            amount.lowercase() == "nan" -> "0"
            else -> amount
        }


    }

    /**
     * No dates give "unavailable", three dates give "3 days", and a single date is shown through
     * MDate.smartDate.
     */
    fun getDate(dates: MutableList<String>): String {
        when {
            dates.size == 0 -> {
                return "unavailable"
            }
            dates.size > 1 -> {

                return "${dates.size} days"
            }
            else -> {

                return MDate(dates[0]).smartDate()
            }
        }
    }

    /**
     * The selection is used when it is not empty; otherwise every shown row is used, headers
     * included, and getSummary drops the headers.
     */
    fun showSummary() {
        adapter?.let {
            MilkrecordSummary().apply {
                arguments = getSummary((if (it.selection.isNotEmpty()) it.selection else it.cows).toMutableList())

            }.show(childFragmentManager, "tagssj")
        }


    }



}
