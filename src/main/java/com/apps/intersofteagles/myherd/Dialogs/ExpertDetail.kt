/*
 * Shows one expert's details in a full-screen dialog and lets the farmer follow them, request a
 * service, or ask them to monitor the farmer's records. newInstance packs the expert into
 * arguments, and onCreateDialog rebuilds a Vet from them, fills the view and wires the buttons. It
 * then attaches a database listener on the expert's record, which refreshes the fields, the
 * services list and the follow state on every change. The follow button writes or clears this
 * user's follower entry, and the listener's update of the following flag decides what the next tap
 * does. onDismiss detaches the listener.
 */
package com.apps.intersofteagles.myherd.Dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.HelpAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.POJOs.Vet
import com.apps.intersofteagles.myherd.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class ExpertDetail : DialogFragment() {

    lateinit var adapter: HelpAdapter
    lateinit var recycler: RecyclerView
    /**
     * Set first from the arguments in onCreateDialog, then replaced by each snapshot; its id keys
     * every database path used here.
     */
    lateinit var vet: Vet
    val database = FirebaseDatabase.getInstance().reference
    /**
     * Held so the listener can update the views after onCreateDialog has returned.
     */
    var mView: View? = null
    /**
     * Set only by the listener, so it stays false until the first snapshot arrives; a tap before
     * then adds a follow.
     */
    var following = false
    var progress :ProgressBar?=null

    // Keeps the dialog in sync with the expert's record in the database
    val listener = object : ValueEventListener {
        // A cancelled read leaves the last shown values in place.
        override fun onCancelled(p0: DatabaseError) {
        }

        override fun onDataChange(p0: DataSnapshot) {
            if (p0.exists()) {
                // Takes id from the snapshot key, so later paths point at the node the data came
                // from.
                vet = p0.getValue(Vet::class.java)!!.copy(id = p0.key)
                if (mView != null) {

                    mView?.findViewById<TextView>(R.id.company)?.text = vet.company
                    mView?.findViewById<TextView>(R.id.phone)?.text = vet.mobile
                    mView?.findViewById<TextView>(R.id.name)?.text = vet.name
                    mView?.findViewById<TextView>(R.id.location)?.text = vet.location
                    mView?.findViewById<TextView>(R.id.county)?.text = vet.county
                    mView?.findViewById<TextView>(R.id.email)?.text = vet.email

                    val linear = mView?.findViewById<LinearLayout>(R.id.linear)
                    // Cleared first so each snapshot replaces the bullet list instead of appending
                    // to the rows onCreateDialog or an earlier snapshot added.
                    linear?.removeAllViews()
                    // For "Dipping,Vaccination," split gives three entries, the last empty;
                    // dropLastWhile removes only trailing empty entries, leaving two bullet rows,
                    // while an empty entry in the middle would still appear.
                    vet.services?.split(",")?.dropLastWhile { it.isEmpty() }?.forEach {
                        val tv = TextView(activity)
                        tv.text = "\u2022 " + it
                        linear?.addView(tv)
                    }

                    // Comparing with true sends a null followers map to the FOLLOW branch.
                    if (vet.followers?.containsKey(MainActivity.USER_ID) == true) {
                        mView?.findViewById<Button>(R.id.follow)?.text = "UNFOLLOW"
                        following = true
                    } else {
                        mView?.findViewById<Button>(R.id.follow)?.text = "FOLLOW"
                        following = false
                    }

                }

            }
        }

    }


    companion object {

        /**
         * Only seven fields go into the arguments; email, county and followers are not passed, so
         * they appear only once the listener delivers the record.
         */
        fun newInstance(vet: Vet): DialogFragment {
            val dialog = ExpertDetail()
            val bundle = Bundle()
            bundle.putString("company", vet.company)
            bundle.putString("location", vet.location)
            bundle.putString("mobile", vet.mobile)
            bundle.putString("name", vet.name)
            bundle.putString("services", vet.services)
            bundle.putString("id", vet.id)
            bundle.putString("expertID", vet.expertID)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun getTheme(): Int {
        return super.getTheme()

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The dialog must be created through newInstance; otherwise the arguments are null and the
        // !! throws.
        val arg = arguments!!

        // The constructor is positional, in the order name, location, company, mobile, services,
        // id; expertID is set separately after it.
        vet = Vet(arg.getString("name"), arg.getString("location"), arg.getString("company"), arg.getString("mobile"), arg.getString("services"), arg.getString("id"))
        vet.expertID = arg.getString("expertID")
        val act = activity!!
        val view = activity?.layoutInflater?.inflate(R.layout.expert_detail, null, false)

        mView = view
        // Uses the platform light no-title theme given here rather than the value from getTheme.
        val dialog = AlertDialog.Builder(act, android.R.style.Theme_Light_NoTitleBar)
                .setView(mView)
                .create()

        mView?.findViewById<Toolbar>(R.id.toolbar)?.apply {

            navigationIcon = IconicsDrawable(act, MaterialDesignIconic.Icon.gmi_arrow_back).apply {
                colorInt = Color.WHITE
                sizeDp = 20
            }
        }
        // Dismissing the dialog leads to onDismiss, which detaches the database listener.
        mView?.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
            dialog.dismiss()
        }

        mView?.findViewById<TextView>(R.id.company)?.text = vet.company
        mView?.findViewById<TextView>(R.id.phone)?.text = vet.mobile
        mView?.findViewById<TextView>(R.id.name)?.text = vet.name
        mView?.findViewById<TextView>(R.id.location)?.text = vet.location
        progress = mView?.findViewById(R.id.progress)
        // RequestService opens as a child dialog only when Utils.canAccessModule returns true for
        // EXPERTS.
        mView?.findViewById<Button>(R.id.request)?.setOnClickListener {
            if (!Utils.canAccessModule("EXPERTS",activity!!)) {
                return@setOnClickListener
            }
            RequestService.newInstance(vet).show(childFragmentManager, "request")
        }

        mView?.findViewById<Button>(R.id.monitor)?.setOnClickListener {

            confirm()

        }


        val linear = mView?.findViewById<LinearLayout>(R.id.linear)
        // Draws the services from the arguments so the list shows before the first snapshot, which
        // then redraws it.
        vet.services?.split(",")?.dropLastWhile { it.isEmpty() }?.forEach {
            val tv = TextView(act)
            tv.text = "\u2022 " + it
            linear?.addView(tv)
        }

        val pref = C.prefs(act)

        mView?.findViewById<Button>(R.id.follow)?.setOnClickListener {

            if (following) {
                // Writing null deletes this user's follower key; the listener then sees it gone
                // and switches the button to FOLLOW.
                database.child("vets").child(vet.id!!).child("followers").child(MainActivity.USER_ID).setValue(null)

            } else {

                // The inner getString result is the default for the outer one, so user_name is
                // tried, then username, then Unknown.
                database.child("vets").child(vet.id!!).child("followers").child(MainActivity.USER_ID).setValue(pref.getString("user_name", pref.getString("username", "Unknown")))

            }

            // Shown as soon as the write is issued, without waiting for the database to confirm
            // it.
            Toast.makeText(activity, "Done", Toast.LENGTH_SHORT).show()

        }


        // Registered after the views exist, so the first callback can fill email, county and the
        // follow state; vet.id must be non-null here.
        database.child("vets").child(vet.id!!).addValueEventListener(listener)


        return dialog

    }

    /**
     * Nothing is sent to the server unless the farmer taps PROCEED.
     */
    private fun confirm() {

        val builder = AlertDialog.Builder(activity!!)

        // Falls back to the generic phrase when the expert has no name.
        val name = vet.name?.toUpperCase() ?: "This Expert"

        builder.setMessage("This will enable $name to monitor your records on your behalf or to offer you consultancy based on your records")
                .setTitle("Confirm")
                .setNegativeButton("CANCEL") { p0, p1 ->
                }
                .setPositiveButton("PROCEED") { p0, p1 ->
                    monitorRecords()
                }
                .create().show()
    }

    private fun monitorRecords() {


        // With expertID E1 and user U1 this yields { "expertID":"E1", "farmerID":"U1" }.
        val body = "{ \"expertID\":\"${vet.expertID}\"" + ", \"farmerID\":\"${MainActivity.USER_ID}\" }"

        val client = OkHttpClient()
        val type = MediaType.parse("application/json")
        val request: Request = Request.Builder()
                .url("https://api.farm-records.example/android_expert_monitor_records")
                .post(RequestBody.create(type, body))
                .build()
        Log.e("BODY", C.bodyToString(request))

        // Shown before the call is queued and hidden again in both callbacks.
        progress?.visibility = ProgressBar.VISIBLE

        // OkHttp runs these callbacks on a background thread, so UI work goes through
        // runOnUiThread. If the fragment has already detached, activity is null and nothing is
        // shown.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val act = activity
                act?.runOnUiThread {
                    progress?.visibility = ProgressBar.GONE
                    Toast.makeText(act, "Failed to send request", Toast.LENGTH_LONG).show()
                }
                Log.e("ERROR", e.localizedMessage, e)
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the status code and message are read afterwards, so the body is closed
                // straight away.
                response.close()
                activity?.let { act ->
                    act.runOnUiThread {
                        progress?.visibility = ProgressBar.GONE

                        // Only exactly 200 counts as success; any other code, such as 201, shows
                        // the failure message with the server's reason.
                        if (response.code() == 200) {
                            Toast.makeText(act, "Request Sent", Toast.LENGTH_LONG).show()
                        } else
                            Toast.makeText(act, "Request Failed: ${response.message()}", Toast.LENGTH_LONG).show()
                    }
                }
            }

        })

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Detaches the same listener object registered in onCreateDialog at the same vets/id path.
        database.child("vets").child(vet.id ?: "").removeEventListener(listener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try {
            // Any exception, such as a null window, is swallowed, so the dialog just opens without
            // the custom animation.
            dialog?.window!!.attributes.windowAnimations = R.style.DialogAnim
        } catch (e: Exception) {
        }
    }
}
