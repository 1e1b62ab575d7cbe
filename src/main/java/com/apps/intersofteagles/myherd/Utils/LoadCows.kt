/*
 * Fetches one view's records from the server on a background thread, turns each JSON entry into
 * the matching record type, saves it to the local database and hands the list back. onPreExecute
 * shows progress on the main thread, doInBackground does the request, parsing and saving, and
 * onPostExecute hides progress and calls onLoad. The view context picks the endpoint, the JSON
 * array key and the record type, and these three choices must stay in step.
 */
package com.apps.intersofteagles.myherd.Utils

import android.os.AsyncTask
import android.util.Log
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Interfaces.GenericPojo
import com.apps.intersofteagles.myherd.POJOs.Cow
import com.apps.intersofteagles.myherd.POJOs.Cow_sale
import com.apps.intersofteagles.myherd.POJOs.Death
import com.apps.intersofteagles.myherd.enums.ViewContext
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair

@Suppress("UNCHECKED_CAST")
class LoadCows<T : GenericPojo>(private val showProgress: () -> Unit, private val viewContext: ViewContext, private val db: DbHandler, private val hideProgress: () -> Unit, private val onLoad: (List<T>) -> Unit) : AsyncTask<String, Void, List<T>>() {


    override fun onPreExecute() {
        super.onPreExecute()
        showProgress()
    }


    override fun doInBackground(vararg prms: String): List<T> {
        val data: MutableList<T> = ArrayList()
        val params = ArrayList<NameValuePair>()
        // The farmer id is the only request parameter, so the server filters records by it.
        params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
        // Dead cows come from the health endpoint; active and sold cows both use url_cow_records.
        val json = when (viewContext) {
            ViewContext.DeadCows -> (CowUtils.jParser.makeHttpRequest(
                "http://www." + MainActivity.URL + ".appspot.com/android_cow_health",
                "GET",
                params
            ))
            else -> CowUtils.jParser.makeHttpRequest(CowUtils.url_cow_records, "GET", params)
        }

        try {
            if (json != null) {
                Log.i("All Cows: ", json.toString())
                // Sold cows use the "salesdata" key, matching the else branch below that parses
                // Cow_sale.
                val arrayKey = when (viewContext) {
                    ViewContext.ActiveCows -> Cow.downloadTag
                    ViewContext.DeadCows -> Death.downloadTag
                    else -> "salesdata"
                }
                val dataArr = json.getJSONArray(arrayKey)
                // Each entry is stored as soon as it is parsed, so if a later entry fails, the
                // earlier ones stay both in the database and in the returned list.
                for (i in 0 until dataArr.length()) {
                    val cowObj = dataArr.getJSONObject(i)
                    when (viewContext) {
                        ViewContext.ActiveCows -> {
                            val cow = Cow.fromJson(cowObj)
                            // The cast is erased at runtime, so a T that does not match the view
                            // context fails only when the caller reads the list.
                            data.add(cow as T)
                            db.addCow(cow)
                        }
                        ViewContext.DeadCows -> {
                            val dead = Death.fromJson(cowObj)
                            data.add(dead as T)
                            db.addDeath(dead)
                        }
                        else -> {
                            val cow = Cow_sale.fromJson(cowObj)
                            data.add(cow as T)
                            db.addCow_sale(cow)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any error, such as a missing array key or a malformed entry, is logged, and the
            // partial list is still returned.
            Log.e("LoadCows", "Failed to parse cow data", e)
        }

        return data
    }


    override fun onPostExecute(result: List<T>) {
        super.onPostExecute(result)
        hideProgress()
        // An empty download leaves onLoad uncalled, so the caller keeps whatever local list it
        // already received.
        if (result.isNotEmpty())
            onLoad(result.toMutableList())
    }
}
