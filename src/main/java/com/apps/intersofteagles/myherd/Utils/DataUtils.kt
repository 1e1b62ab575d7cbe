/*
 * Keeps the local database and the farm server in step in both directions. initData opens a
 * DbHandler and starts a LoadCows task, which fetches one combined JSON record set, stores its
 * cows, clients and stock rows, and reports each section as an index with a success flag.
 * uploadUnsent runs on a plain worker thread: for each requested ViewContext it reads the unsent
 * rows of the matching table, turns each row into a GenericPojo and posts its form fields to that
 * context's endpoint. When the reply carries an id, that id is written back through the database.
 * Both paths hand progress and completion to the caller's lambdas on the UI thread and, on normal
 * completion, close the DbHandler they opened.
 */
package com.apps.intersofteagles.myherd.Utils

import android.app.Activity
import android.database.Cursor
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.Commoners.forEach
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Interfaces.GenericPojo
import com.apps.intersofteagles.myherd.POJOs.Abortion
import com.apps.intersofteagles.myherd.POJOs.Advance
import com.apps.intersofteagles.myherd.POJOs.Breeding
import com.apps.intersofteagles.myherd.POJOs.CFeeding
import com.apps.intersofteagles.myherd.POJOs.Calved
import com.apps.intersofteagles.myherd.POJOs.Client
import com.apps.intersofteagles.myherd.POJOs.Consumption
import com.apps.intersofteagles.myherd.POJOs.Cow
import com.apps.intersofteagles.myherd.POJOs.Cow_sale
import com.apps.intersofteagles.myherd.POJOs.Death
import com.apps.intersofteagles.myherd.POJOs.Deworm
import com.apps.intersofteagles.myherd.POJOs.Disease
import com.apps.intersofteagles.myherd.POJOs.Drying
import com.apps.intersofteagles.myherd.POJOs.Expense
import com.apps.intersofteagles.myherd.POJOs.FCalendar
import com.apps.intersofteagles.myherd.POJOs.FProgram
import com.apps.intersofteagles.myherd.POJOs.Milk_payment
import com.apps.intersofteagles.myherd.POJOs.Milk_record
import com.apps.intersofteagles.myherd.POJOs.Milk_sale
import com.apps.intersofteagles.myherd.POJOs.Order
import com.apps.intersofteagles.myherd.POJOs.OtherIncome
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics
import com.apps.intersofteagles.myherd.POJOs.PMRecords
import com.apps.intersofteagles.myherd.POJOs.Repeat
import com.apps.intersofteagles.myherd.POJOs.Semen
import com.apps.intersofteagles.myherd.POJOs.Skipped
import com.apps.intersofteagles.myherd.POJOs.Staff
import com.apps.intersofteagles.myherd.POJOs.Stock
import com.apps.intersofteagles.myherd.POJOs.Treatment
import com.apps.intersofteagles.myherd.POJOs.Vaccination
import com.apps.intersofteagles.myherd.POJOs.WRecording
import com.apps.intersofteagles.myherd.POJOs.WTarget
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

import java.net.UnknownHostException

import org.apache.http.NameValuePair
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.conn.HttpHostConnectException
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.json.JSONObject

/**
 * Holds no state of its own; every call builds its own DbHandler and HTTP client, so calls made
 * one after another do not share connections.
 */
object DataUtils {

    /**
     * Returns at once; the download and the database writes happen in LoadCows. The DbHandler
     * created here belongs to that task, which closes it in onPostExecute, so the caller must not
     * close or reuse it. onProgress receives (section index, success) pairs from 0 to 3, and
     * onLoad receives false only when the request itself produced no JSON.
     */
    fun initData(activity: Activity,
                 showProgress: () -> Unit,
                 hideProgress: () -> Unit,
                 onLoad: (Boolean) -> Unit,
                 onProgress: (Pair<Int, Boolean>) -> Unit) {
        val db = DbHandler(activity)
        LoadCows(showProgress, db, hideProgress, onLoad, onProgress).execute()
    }


    /**
     * Call from the UI thread. showProgress runs synchronously before the worker starts, and every
     * later callback is posted back with runOnUiThread. viewContexts are handled strictly in array
     * order, and sleep is the pause in milliseconds before each one. extraCriteria is passed to
     * the generic getUnsent query but not to the Skipped, Drying or WeightRecording queries. If
     * anything throws outside the per-row handlers, the whole run stops with only a log entry, and
     * neither hideProgress nor onLoad is called.
     */
    fun uploadUnsent(activity: Activity, viewContexts: Array<ViewContext>,
                     showProgress: () -> Unit,
                     hideProgress: () -> Unit,
                     onLoad: () -> Unit,
                     sleep: Long = 0,
                     extraCriteria: String? = null,
                     onProgress: ((Double, Int, Boolean) -> Unit)? = null) {
        showProgress()
        // Network and database work must stay off the main thread, so the whole loop runs inside
        // this Runnable.
        val thread = Thread(Runnable {
            try {
                val db = DbHandler(activity)
                // One client serves every post in the run and is shut down only after the last
                // context.
                val httpclient = DefaultHttpClient()

                // One-based index of the current context; it is converted back to zero-based for
                // onProgress.
                var pos = 0
                for (viewContext in viewContexts) {
                    pos++
                    Thread.sleep(sleep)
                    // Reset for each context. Each row that reaches the upload step sets it again,
                    // so the value reported is the outcome of the last such row. A context with no
                    // rows, or whose rows are all skipped, reports true.
                    var success = true
                    // Maps each context to the query for its local table. Stock, Consumption and
                    // Order share a table with their Stores variants. Any context not listed gives
                    // a null cursor, so no upload happens for it but it still counts toward
                    // progress.
                    val cursor: Cursor? = when (viewContext) {
                        ViewContext.ActiveCows -> db.getUnsent("cow_records", extraCriteria)
                        ViewContext.DeadCows -> db.getUnsent("death_records", extraCriteria)
                        ViewContext.SoldCows -> db.getUnsent("cows_sold", extraCriteria)
                        ViewContext.MilkRecords -> db.getUnsent("milk_records", extraCriteria)
                        ViewContext.MilkSales -> db.getUnsent("milk_sales", extraCriteria)
                        ViewContext.MilkConsumption -> db.getUnsent("milk_consumption_records", extraCriteria)
                        ViewContext.MilkPayment -> db.getUnsent("milk_payments", extraCriteria)
                        ViewContext.Client -> db.getUnsent("clients", extraCriteria)
                        ViewContext.Stock, ViewContext.StockStores -> db.getUnsent("feed_stock", extraCriteria)
                        ViewContext.Consumption, ViewContext.ConsumptionStores -> db.getUnsent("feed_consumption", extraCriteria)
                        ViewContext.Order, ViewContext.OrderStores -> db.getUnsent("feed_orders", extraCriteria)
                        ViewContext.FProgrram -> db.getUnsent("feed_program", extraCriteria)
                        ViewContext.CalfFeeding -> db.getUnsent("calf_feeding", extraCriteria)
                        ViewContext.CalfFeedingMilk -> db.getUnsent("calf_feeding_milk", extraCriteria)

                        ViewContext.Treatment -> db.getUnsent("treatment_records", extraCriteria)
                        ViewContext.Disease -> db.getUnsent("disease_records", extraCriteria)
                        ViewContext.Vaccination -> db.getUnsent("vaccination_records", extraCriteria)
                        ViewContext.Deworm -> db.getUnsent("deworming_records", extraCriteria)
                        ViewContext.Breeding -> db.getUnsent("ai_records", extraCriteria)
                        ViewContext.Calved -> db.getUnsent("calving_records", extraCriteria)
                        ViewContext.Abortion -> db.getUnsent("abortion_records", extraCriteria)
                        ViewContext.PD -> db.getUnsent("pd_records", extraCriteria)
                        ViewContext.Skipped -> db.getUnsentSkipped()
                        ViewContext.Drying -> db.getUnsentDryings()
                        ViewContext.Semen -> db.getUnsent("semen_records", extraCriteria)
                        ViewContext.Repeat -> db.getUnsent("repeats", extraCriteria)

                        ViewContext.Expenses -> db.getUnsent("expense_records", extraCriteria)

                        ViewContext.WeightRecording -> db.getUnsent2("weight_records")
                        ViewContext.WeightTarget -> db.getUnsent("weight_targets", extraCriteria)

                        ViewContext.Staff -> db.getUnsent("staff", extraCriteria)
                        ViewContext.Advances -> db.getUnsent("advances", extraCriteria)
                        ViewContext.PostMortem -> db.getUnsent("postmortem_records", extraCriteria)
                        ViewContext.OtherIncome -> db.getUnsent("income", extraCriteria)
                        ViewContext.Calendar -> db.getUnsent("calendar", extraCriteria)

                        else -> null
                    }
                    // Visits the unsent rows one at a time. Each row is converted, posted and
                    // marked independently, so a failure on one row does not stop the next.
                    while (cursor != null && cursor.moveToNext()) {
                        // Conversion must match the table chosen above. CalfFeedingMilk rows are
                        // read as Milk_record, which the id handling below relies on.
                        val pojo: GenericPojo? = when (viewContext) {
                            ViewContext.ActiveCows -> Cow.fromCursor(cursor)
                            ViewContext.DeadCows -> Death.fromCursor(cursor)
                            ViewContext.SoldCows -> Cow_sale.fromCursor(cursor)
                            ViewContext.MilkSales -> Milk_sale.fromCursor(cursor)
                            ViewContext.MilkConsumption -> Milk_sale.fromCursor(cursor)
                            ViewContext.MilkPayment -> Milk_payment.fromCursor(cursor)
                            ViewContext.MilkRecords -> Milk_record.fromCursor(cursor)
                            ViewContext.Client -> Client.fromCursor(cursor)
                            ViewContext.Stock, ViewContext.StockStores -> Stock.fromCursor(cursor)
                            ViewContext.Order, ViewContext.OrderStores -> Order.fromCursor(cursor)
                            ViewContext.Consumption, ViewContext.ConsumptionStores -> Consumption.fromCursor(cursor)
                            ViewContext.FProgrram -> FProgram.fromCursor(cursor)
                            ViewContext.Treatment -> Treatment.fromCursor(cursor)
                            ViewContext.Disease -> Disease.fromCursor(cursor)
                            ViewContext.Vaccination -> Vaccination.fromCursor(cursor)
                            ViewContext.Deworm -> Deworm.fromCursor(cursor)
                            ViewContext.Breeding -> Breeding.fromCursor(cursor)
                            ViewContext.Calved -> Calved.fromCursor(cursor)
                            ViewContext.Abortion -> Abortion.fromCursor(cursor)
                            ViewContext.PD -> PDiagnostics.fromCursor(cursor)
                            ViewContext.Skipped -> Skipped.fromCursor(cursor)
                            ViewContext.Drying -> Drying.fromCursor(cursor)
                            ViewContext.Semen -> Semen.fromCursor(cursor)
                            ViewContext.Repeat -> Repeat.fromCursor(cursor)

                            ViewContext.Expenses -> Expense.fromCursor(cursor)

                            ViewContext.WeightRecording -> WRecording.fromCursor(cursor)
                            ViewContext.WeightTarget -> WTarget.fromCursor(cursor)

                            ViewContext.CalfFeeding -> CFeeding.fromCursor(cursor)
                            ViewContext.CalfFeedingMilk -> Milk_record.fromCursor(cursor)

                            ViewContext.Advances -> Advance.fromCursor(cursor)
                            ViewContext.Staff -> Staff.fromCursor(cursor)

                            ViewContext.OtherIncome -> OtherIncome.fromCursor(cursor)
                            ViewContext.Calendar -> FCalendar.fromCursor(cursor)
                            ViewContext.PostMortem -> PMRecords.fromCursor(cursor)
                            else -> null
                        }

                        // The endpoint is chosen by context, not by table. Stock and StockStores
                        // read the same table but post to different addresses. Every address is
                        // built from MainActivity.URL at the moment each row is sent.
                        val url = when (viewContext) {
                            ViewContext.ActiveCows -> "https://www." + MainActivity.URL + ".appspot.com/dairy/cow_records"
                            ViewContext.DeadCows -> "https://www." + MainActivity.URL + ".appspot.com/dairy/deaths"
                            ViewContext.SoldCows -> "https://www." + MainActivity.URL + ".appspot.com/dairy/cow_sales"
                            ViewContext.MilkSales -> "https://www." + MainActivity.URL + ".appspot.com/dairy/daily_milk_sales"
                            ViewContext.MilkConsumption -> "https://www." + MainActivity.URL + ".appspot.com/dairy/daily_milk_consumption"
                            ViewContext.MilkPayment -> "https://www." + MainActivity.URL + ".appspot.com/dairy/milk_payments"
                            ViewContext.MilkRecords -> "https://www." + MainActivity.URL + ".appspot.com/dairy/milk_entry"
                            ViewContext.Client -> "https://www." + MainActivity.URL + ".appspot.com/dairy/clients"
                            ViewContext.Stock -> "https://www." + MainActivity.URL + ".appspot.com/dairy/farmersFeedsInventoryData"
                            ViewContext.Consumption -> "https://www." + MainActivity.URL + ".appspot.com/farmersDailyFeedingData"
                            ViewContext.Order -> "https://www." + MainActivity.URL + ".appspot.com/dairy/new_feed_order"
                            ViewContext.FProgrram -> "https://www." + MainActivity.URL + ".appspot.com/dairy/farmersFeedingProgramData"
                            ViewContext.StockStores -> "https://www." + MainActivity.URL + ".appspot.com/dairy/farmStoreData"
                            ViewContext.ConsumptionStores -> "https://www." + MainActivity.URL + ".appspot.com/dairy/farmStoreConsumptionData"
                            ViewContext.OrderStores -> "https://www." + MainActivity.URL + ".appspot.com/dairy/farmStorePurchasesData"
                            ViewContext.Treatment -> "https://www." + MainActivity.URL + ".appspot.com/dairy/treatments"
                            ViewContext.Disease -> "https://www." + MainActivity.URL + ".appspot.com/dairy/farmerDiseaseSuggestion"
                            ViewContext.Vaccination -> "https://www." + MainActivity.URL + ".appspot.com/dairy/vaccination"
                            ViewContext.Deworm -> "https://www." + MainActivity.URL + ".appspot.com/dairy/deworming"
                            ViewContext.Breeding -> "https://www." + MainActivity.URL + ".appspot.com/dairy/breeding"
                            ViewContext.Calved -> "https://www." + MainActivity.URL + ".appspot.com/dairy/maternity"
                            ViewContext.Abortion -> "https://www." + MainActivity.URL + ".appspot.com/dairy/abortions"
                            ViewContext.PD -> "https://www." + MainActivity.URL + ".appspot.com/dairy/pregnancy_diagnosis"
                            ViewContext.Skipped -> "https://www." + MainActivity.URL + ".appspot.com/dairy/skipped_inseminations"
                            ViewContext.Drying -> "https://www." + MainActivity.URL + ".appspot.com/dairy/drying"
                            ViewContext.Semen -> "https://www." + MainActivity.URL + ".appspot.com/dairy/semen"
                            ViewContext.Repeat -> "https://www." + MainActivity.URL + ".appspot.com/dairy/repeat"

                            ViewContext.Expenses -> "https://www." + MainActivity.URL + ".appspot.com/dairy/expenses"

                            ViewContext.Staff -> "https://www." + MainActivity.URL + ".appspot.com/dairy/staff_records"
                            ViewContext.Advances -> "https://www." + MainActivity.URL + ".appspot.com/dairy/advances"

                            ViewContext.WeightRecording -> "https://www." + MainActivity.URL + ".appspot.com/dairy/weight_recording"
                            ViewContext.WeightTarget -> "https://www." + MainActivity.URL + ".appspot.com/dairy/weight_targets"

                            ViewContext.CalfFeeding -> "https://www." + MainActivity.URL + ".appspot.com/dairy/calf_other_daily_feeding"
                            ViewContext.CalfFeedingMilk -> "https://www." + MainActivity.URL + ".appspot.com/dairy/calf_daily_feeding"
                            ViewContext.OtherIncome -> "https://www." + MainActivity.URL + ".appspot.com/dairy/income"
                            ViewContext.Calendar -> "https://www." + MainActivity.URL + ".appspot.com/dairy/farm_calendar"
                            ViewContext.PostMortem -> "https://www." + MainActivity.URL + ".appspot.com/dairy/post_mortem"
                            else -> null
                        }

                        Log.e("UPLOADING", url)

                        // Built for every row, but only sent when a pojo exists.
                        val httppost = HttpPost(url)

                        // A row whose conversion gave null is passed over without a request and
                        // without touching success.
                        if (pojo != null) {
                            val nameValuePairs = ArrayList<NameValuePair>()
                            try {
                                // toPair builds the form fields. An empty list skips the row and
                                // leaves success unchanged. An exception marks the context as
                                // failed and moves on to the next row without posting.
                                val pair = pojo.toPair(activity)
                                if (pair.isNotEmpty()) {
                                    nameValuePairs.addAll(pair)
                                } else {
                                    continue
                                }
                            } catch (ignored: Exception) {
                                success = false
                                continue
                            }

                            // Appended after the pojo's own fields, so every request carries
                            // MainActivity.USER_ID under the C.farmerID key.
                            nameValuePairs.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
                            // The body is sent as an application/x-www-form-urlencoded form built
                            // from the pairs.
                            httppost.entity = UrlEncodedFormEntity(nameValuePairs)

                            try {
                                // A blocking call on this worker thread. Connection errors raise
                                // the exceptions handled below, and each one shows a toast on the
                                // UI thread.
                                val response = httpclient.execute(httppost)
                                val responseBody = EntityUtils.toString(response.entity)
                                Log.e("UPLOAD RESPONSE >>>>>", responseBody)

                                val gson = Gson()
                                var id: String? = null
                                try {
                                    // A body that is not a JSON object, has no id field, or has an
                                    // id that cannot be read as a string leaves id null. No
                                    // exception escapes this point.
                                    id = gson.fromJson(responseBody, JsonObject::class.java).get("id").asString
                                } catch (ignored: Exception) {}

                                // Only a returned id marks the row as sent. Otherwise its status
                                // is left unchanged.
                                // Calf milk is a Milk_record too, but its row lives in calf_feeding_milk.
                                if (id != null && viewContext == ViewContext.CalfFeedingMilk && pojo is Milk_record) {
                                    pojo.status = "sent"
                                    pojo.id = id
                                    // For calf milk the row is rewritten with addCMilk using the
                                    // server id and "sent" status, rather than through
                                    // updateStatus.
                                    db.addCMilk(pojo)
                                } else if (id != null) {
                                    // The server id and the database are handed to the pojo, which
                                    // performs its own write-back.
                                    pojo.updateStatus(db, id)
                                }
                                success = true

                            } catch (x: UnknownHostException) {
                                success = false
                                // UnknownHostException comes from name lookup failing, which is
                                // reported as no connection.
                                activity.runOnUiThread { Toast.makeText(activity, "You are not connected", Toast.LENGTH_SHORT).show() }
                            } catch (x: JsonSyntaxException) {
                                success = false
                                activity.runOnUiThread { Toast.makeText(activity, "Error uploading " + viewContext, Toast.LENGTH_SHORT).show() }
                            } catch (x: HttpHostConnectException) {
                                success = false
                                activity.runOnUiThread { Toast.makeText(activity, "Error uploading " + viewContext, Toast.LENGTH_SHORT).show() }
                            } catch (x: Exception) {
                                success = false
                                activity.runOnUiThread { Toast.makeText(activity, "Error uploading " + viewContext, Toast.LENGTH_SHORT).show() }
                            }

                        }
                    }

                    // Closed after every context that produced a cursor, including one with no
                    // rows. A failure to close is ignored so the remaining contexts still run.
                    if (cursor != null) {
                        try {
                            cursor.close()
                        } catch (ignored: Exception) {}
                    }

                    if (onProgress != null) {
                        // Percentage of contexts finished before this one
                        val progress = (1.0 * (pos - 1)) / viewContexts.size * 100
                        val mPos = pos - 1
                        // The lambda runs later on the UI thread. Copying success into a val fixes
                        // the value for this context before the next iteration resets it.
                        val mSuccess = success
                        activity.runOnUiThread {
                            onProgress(progress, mPos, mSuccess)
                        }
                    }
                }
                // Releases the client's connections once no further posts will be made.
                httpclient.connectionManager.shutdown()

                // The DbHandler is closed on the UI thread after hideProgress, so onLoad runs only
                // after the database has been released.
                activity.runOnUiThread {
                    hideProgress()
                    try {
                        db.closeDb()
                    } catch (ignored: Exception) {}
                    onLoad()
                }
            } catch (e: Exception) {
                Log.e("UPLOAD FAILED:", e.localizedMessage, e)
            }
        })
        thread.start()


    }

    /**
     * An AsyncTask whose lifecycle splits the work. onPreExecute, onProgressUpdate and
     * onPostExecute run on the UI thread, and doInBackground runs on a background thread. Its
     * progress values are Pair(section index, success) and its result tells whether any JSON was
     * received. It owns db and closes it when it finishes.
     */
    private class LoadCows(private val showProgress: () -> Unit,
                           private val db: DbHandler,
                           private val hideProgress: () -> Unit,
                           private val onLoad: (Boolean) -> Unit,
                           private val onProgress: (Pair<Int, Boolean>) -> Unit) : AsyncTask<String, Pair<Int, Boolean>, Boolean>() {
        /**
         * Used once per execution to make the preload request.
         */
        var jParser: JSONParser = JSONParser()

        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        /**
         * The vararg parameters are ignored; the only request parameter is MainActivity.USER_ID
         * under C.farmerID. Any exception from the request leaves json null, so no section runs
         * and no progress is published.
         */
        override fun doInBackground(vararg prms: String): Boolean {
            val params = ArrayList<NameValuePair>()
            params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
            var json: JSONObject? = null
            try {
                json = jParser
                    .makeHttpRequest(
                        "https://www." + MainActivity.URL + ".appspot.com/android_preload_main_records",
                        "GET", params)
            } catch (e: Exception) {}

            if (json != null) {
                Log.i("All Records: ", json.toString())

                // Index 0 means the combined response arrived. Indexes 1 to 3 follow for cows,
                // clients and stock, in that order.
                publishProgress(0 to true)

                // Each section has its own try, so a missing array or a bad entry marks only that
                // index false and the next section still runs. Rows inserted before the failure
                // stay in the database.
                try {
                    val cows = json.getJSONArray(Cow.downloadTag)
                    // Entries for which fromJson returns null are skipped without failing the
                    // section.
                    cows.forEach { data: JSONObject ->
                        val cow = Cow.fromJson(data)
                        if (cow != null)
                            db.addCow(cow)
                    }

                    publishProgress(1 to true)

                } catch (e: Exception){
                    publishProgress(1 to false)
                }

                try {
                    val clients = json.getJSONArray(Client.downloadTag)
                    clients.forEach { data: JSONObject ->
                        val client = Client.fromJson(data)
                        if (client != null)
                            db.addClient(client)
                    }

                    publishProgress(2 to true)

                } catch (e: Exception){
                    publishProgress(2 to false)
                }


                try {
                    val stocks = json.getJSONArray(Stock.downloadTag)
                    stocks.forEach { data: JSONObject ->
                        val stock = Stock.fromJson(data)
                        if (stock != null)
                            db.addStock(stock)
                    }

                    publishProgress(3 to true)

                } catch (e: Exception){
                    publishProgress(3 to false)
                }
            }

            // This returns false when the request failed and json is null, so onLoad can tell a
            // failed download from a successful one.
            return json != null
        }

        /**
         * Runs on the UI thread after doInBackground. The database is closed before hideProgress
         * and onLoad, matching the order used by uploadUnsent.
         */
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            try {
                db.closeDb()
            } catch (ignored: Exception) {}
            hideProgress()
            onLoad(result)
        }

        /**
         * publishProgress is always called here with a single pair, so only the first value is
         * forwarded to the callback.
         */
        override fun onProgressUpdate(vararg values: Pair<Int, Boolean>) {
            super.onProgressUpdate(*values)
            values[0]?.let {
                onProgress(it)
            }
        }
    }
}
