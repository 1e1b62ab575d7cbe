/*
 * Shows a dialog where a farmer picks services offered by a vet and a payment mode, then posts
 * that request as JSON to a web endpoint. newInstance copies the Vet's fields into the fragment
 * arguments, and onCreateDialog rebuilds the Vet from them. onCreateDialog then adds one checkbox
 * per service and wires the request button. That button collects the checked boxes and calls
 * requestService, which enqueues an OkHttp POST. Its callbacks return to the UI thread to hide the
 * progress bar and either confirm and dismiss or show an error toast.
 */
package com.apps.intersofteagles.myherd.Dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.Vet
import com.apps.intersofteagles.myherd.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class RequestService : DialogFragment() {

    /**
     * Rebuilt from the arguments in onCreateDialog; requestService later reads its expertID.
     */
    var vet: Vet? = null
    /**
     * Made visible when the request starts and hidden again in both network callbacks.
     */
    var progress: ProgressBar? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        // The keys must match those written by newInstance; creating the fragment without
        // arguments fails here on the non-null assertion.
        vet = Vet(args!!.getString("name"), args.getString("location"),
                args.getString("company"), args.getString("mobile"),
                args.getString("services"), args.getString("id"))
        // expertID is not a constructor parameter, so it is copied in separately.
        vet?.expertID = args.getString("expertID")
        val activity = activity
        val view: View? = activity?.layoutInflater?.inflate(R.layout.dialog_vet_request_service, null, false)
        val dialog = AlertDialog.Builder(activity!!)
                .setView(view)
                .create()
        progress = view?.findViewById(R.id.progress)
        val layout: LinearLayout? = view?.findViewById(R.id.services_list)
        if (layout != null) {
            vet?.services?.let {
                // one checkbox per comma-separated service, trailing empty entries dropped
                val list = it.split(",".toRegex()).dropLastWhile { it1 -> it1.isEmpty() }
                for (s in list) {
                    val box = CheckBox(activity)
                    box.text = s
                    layout.addView(box)
                }
            }
        }
        val text: EditText? = view?.findViewById(R.id.payment_mode)
        C.setOptions(text, *arrayOf("CASH", "M-PESA", "CREDIT"))
        view?.findViewById<Button>(R.id.request)?.setOnClickListener { _: View? ->
            if (text != null) {
                // An empty field blocks the request. If the layout has no payment_mode view, text
                // is null and the request goes out with "CASH".
                if (text.text != null && text.text.length == 0) {
                    Toast.makeText(this@RequestService.activity, "Select payment mode", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            val payment_mode = text?.text?.toString() ?: "CASH"
            val l: MutableList<String> = ArrayList()
            // Gathers the labels of checked boxes in layout order; with none checked the service
            // field is sent as an empty string.
            for (i in 0 until layout!!.childCount) {
                val child = layout.getChildAt(i)
                if (child is CheckBox) {
                    if (child.isChecked) {
                        l.add(child.text.toString())
                    }
                }
            }
            requestService(payment_mode, *l.toTypedArray())
        }
        return dialog
    }

    /**
     * Shown only after a 200 response; the OK button just closes the message.
     */
    fun success() {
        AlertDialog.Builder(activity!!)
                .setMessage("Request received successfully. You will be contacted soon.\n\nCall 0201234567 for queries")
                .setTitle("Success")
                .setPositiveButton("OK") { dialog: DialogInterface?, which: Int -> }
                .create()
                .show()
    }

    private fun requestService(payment_mode: String, vararg services: String) {
        val client = OkHttpClient()
        val m = MediaType.parse("application/json")
        // values are quoted so the payload stays valid JSON whatever they contain
        val body = RequestBody.create(m, "{ \"payment_mode\":" + JSONObject.quote(payment_mode) + ", \"service\":" + JSONObject.quote(services.joinToString()) + ", \"expertID\":" + JSONObject.quote(vet?.expertID.toString()) + ", \"date\":" + JSONObject.quote(MDate().misc.toString()) + ", \"row_id\":\"\", \"farmerID\":" + JSONObject.quote(MainActivity.USER_ID.toString()) + " }")
        val req = Request.Builder()
                .url("https://www.service-host.example/expertsServiceRequestsData")
                .post(body)
                .build()
        Log.e("BODY", C.bodyToString(req))
        progress?.visibility = View.VISIBLE
        // enqueue runs the call off the main thread, so each callback hops back with
        // runOnUiThread; if the fragment is no longer attached, activity is null and the UI update
        // is skipped.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val activity = activity
                activity?.runOnUiThread {
                    progress?.visibility = View.GONE
                    Toast.makeText(activity, "Failed to send request", Toast.LENGTH_LONG).show()
                }
                Log.e("ERROR", e.localizedMessage, e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the status code and message are read afterwards, so the body is closed
                // straight away.
                response.close()
                val activity = activity
                activity?.runOnUiThread {
                    progress?.visibility = View.GONE
                    // Only exactly 200 counts as success; any other code, including other 2xx,
                    // shows the failure toast.
                    if (response.code() == 200) {
                        success()
                        this@RequestService.dismiss()
                    } else {
                        Toast.makeText(activity, "Request Failed: " + response.message(), Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    companion object {
        /**
         * Storing the fields in arguments lets the fragment be rebuilt with the same Vet after
         * recreation.
         */
        fun newInstance(vet: Vet): DialogFragment {
            val service = RequestService()
            val bundle = Bundle()
            bundle.putString("company", vet.company)
            bundle.putString("location", vet.location)
            bundle.putString("mobile", vet.mobile)
            bundle.putString("name", vet.name)
            bundle.putString("services", vet.services)
            bundle.putString("id", vet.id)
            bundle.putString("expertID", vet.expertID)
            service.arguments = bundle
            return service
        }
    }
}
