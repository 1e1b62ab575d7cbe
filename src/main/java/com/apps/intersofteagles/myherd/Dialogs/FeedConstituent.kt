/*
 * Shows a dialog listing the constituents of one feed, fetched over HTTP. onCreateDialog puts a
 * "Loading..." text in a vertical LinearLayout, starts loadData and returns the dialog at once.
 * The request runs asynchronously through OkHttp, and both callbacks go back to the UI thread
 * through the activity before touching the layout. The layout is the only state shared with the
 * callbacks. On success it is refilled with one inflated row per field of the first feeds_data
 * object; on failure or a parse error, showError replaces its contents with a message.
 */
package com.apps.intersofteagles.myherd.Dialogs

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class FeedConstituent: DialogFragment() {
    /**
     * Keys are matched by exact, case-sensitive string and are never shown as rows.
     */
    val escape = arrayOf<String>("row_id","item")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val linLayout = LinearLayout(activity)
        linLayout.orientation  =LinearLayout.VERTICAL
        var txt = TextView(activity)
        txt.text = "Loading..."
        linLayout.addView(txt)
        loadData(linLayout)
        return AlertDialog.Builder(activity!!).setView(linLayout).setTitle("Feed Constituents").create()

    }
    private fun loadData(linLayout : LinearLayout){
        val client = OkHttpClient()

        Log.e("IHHJJ", arguments?.getString("id",""))

        // If the "id" argument is missing, feedID is sent empty.
        val url = "https://www-dot-" + MainActivity.URL + ".appspot.com/android_dairy_feeds_constituents?farmerID=${MainActivity.USER_ID}&feedID=${arguments?.getString("id","")}"



        val request = Request.Builder()
            .url(url)
            .addHeader("content-type", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Failure is logged and the placeholder is replaced with an error message.
                Log.e("Confirmation failure", e.message, e)
                // activity is null once the fragment is detached; then nothing runs and the layout
                // keeps its current contents.
                activity?.runOnUiThread { showError(linLayout) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read to a string here, on OkHttp's thread, before switching to the
                // UI thread.
                val res = response.body()!!.string()
                Log.e("CONFIRMATION RESPONSE", res)
                activity?.runOnUiThread{
                    try {
                        // The layout is cleared before parsing. Rows added before an exception are
                        // removed again by showError.
                        linLayout.removeAllViews()
                        var mjson = Gson().fromJson(res, JsonObject::class.java)
                        var  feeds = mjson.get("feeds_data").asJsonArray
                        // Only the first entry of feeds_data is shown. An empty array throws here,
                        // and an error message is shown instead.
                        var feed_dets = feeds.get(0).asJsonObject

                        // Rows follow the key order of the JSON object. For example,
                        // {"row_id":1,"item":"x","protein":"12"} yields one row, PROTEIN and 12.
                        var keys = feed_dets?.keySet()
                        if (keys != null) {
                            for(key in keys){

                                // Skip bookkeeping fields, show every other constituent as a row
                                if (!escape.contains(key)) {

                                    val layoutInflater = activity?.layoutInflater
                                    val view =
                                        if (activity != null && layoutInflater != null) layoutInflater.inflate(
                                            R.layout.row_feed_constituent,
                                            linLayout,
                                            false
                                        )
                                        else null

                                    // The row is inflated with attachToRoot false and added below.
                                    // The cast expects the layout's root to be a LinearLayout
                                    // holding a label TextView and then a value TextView.
                                    val row = view as LinearLayout

                                    (row.getChildAt(0) as TextView).text = key.toUpperCase()
                                    (row.getChildAt(1) as TextView).text = feed_dets.get(key).asString
                                    linLayout.addView(row)
                                }
                            }
                        }

                    }catch (e : Exception){
                        Log.e("FeedConstituent", "Could not read feed constituents", e)
                        showError(linLayout)
                    }
                }
            }
        })

    }

    private fun showError(linLayout : LinearLayout){
        linLayout.removeAllViews()
        // The text view uses the layout's own context, so it does not depend on activity.
        val txt = TextView(linLayout.context)
        txt.text = "Could not load feed constituents."
        linLayout.addView(txt)
    }
}
