/*
 * Collects a voucher code from the user and posts it, with the current user ID, as JSON to a
 * remote endpoint. onCreateDialog inflates the layout and wires the send button to monitorRecords.
 * That method builds the request, swaps the button for a progress bar and queues the call on
 * OkHttp. Both callbacks run off the main thread, so they switch to the activity's UI thread to
 * restore the button and show a toast. onActivityCreated applies the window animation once the
 * dialog exists.
 */
package com.apps.intersofteagles.myherd.Dialogs

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.HelpAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

class SendVoucherCode:DialogFragment() {
    lateinit var adapter : HelpAdapter
    /**
     * Nullable because the inflater is reached through activity, which is null when the fragment
     * is detached.
     */
    var mView: View? = null
    lateinit var recycler: RecyclerView
    var following: Boolean = false
    override fun getTheme(): Int {
        return super.getTheme()
    }
    /**
     * Kept as fields so the network callbacks can toggle them after the dialog is built; null
     * until onCreateDialog runs.
     */
    var send:Button?=null
    var progress:ProgressBar?=null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A null parent is passed because AlertDialog supplies its own container for the view.
        mView =
            activity?.layoutInflater?.inflate(R.layout.dialog_voucher_code, null, false)
        val code=mView?.findViewById<EditText>(R.id.code)
        send=mView?.findViewById(R.id.send)
        // The code is read at click time, so whatever was typed before pressing send is what goes
        // out.
        send?.setOnClickListener{
            monitorRecords(code?.text.toString())

        }
        progress=mView?.findViewById(R.id.progress)
        // activity!! throws if the fragment is not attached when the dialog is created.
        return AlertDialog.Builder(activity!!)
            .setView(mView)
            .create()
    }

    private fun monitorRecords(code: String) {
        val client = OkHttpClient()
        val JSON = MediaType.parse("application/json")
        // the user's code is quoted so it cannot break out of its JSON string
        val body = RequestBody.create(JSON, "{ \"code\":${JSONObject.quote(code)}, \"farmerID\":\"${MainActivity.USER_ID}\" }")
        val request = Request.Builder()
            .url("https://voucher.example/add_farmer_voucher_code")
            .post(body)
            .build()
        Log.e("BODY", C.bodyToString(request))
        // Hiding send while the call is in flight blocks a second submit until a callback shows it
        // again.
        progress?.visibility=View.VISIBLE
        send?.visibility=View.GONE
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // If the fragment has been detached, the UI reset and toast are skipped, but the
                // error below is still logged.
                activity?.let {
                    it.runOnUiThread {
                        progress?.visibility=View.GONE
                        send?.visibility=View.VISIBLE
                        Toast.makeText(it, "Failed to send request", Toast.LENGTH_LONG).show()
                    }
                }
                Log.e("ERROR", e.localizedMessage, e)

            }

            override fun onResponse(call: Call, response: Response) {
                Log.e("RESPONSE", response.message())
                val r=response.body()?.string()
                activity?.let {
                    it.runOnUiThread {
                        progress?.visibility=View.GONE
                        send?.visibility=View.VISIBLE
                        // Only a body of exactly "0" counts as success. Any other body, including
                        // an empty or missing one, shows the failure toast with the HTTP status
                        // message. The body is read once, on the callback thread, before this runs.
                        if(r == "0"){

                            Toast.makeText(it, "Request Sent", Toast.LENGTH_LONG).show()
                        }else{

                            Toast.makeText(
                                it,
                                "Request Failed: ${response.message()}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // The dialog closes after either toast, whereas onFailure leaves it open
                        // so the user can try again.
                        dismiss()
                    }
                    return
                }

            }

        })    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        try {
            // Any exception here, including one from the !! checks, is swallowed, and the dialog
            // then shows without the animation.
            dialog!!.window!!.attributes.windowAnimations =
                R.style.DialogAnim
        } catch (e: Exception) {
        }
    }}
