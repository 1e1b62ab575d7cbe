/*
 * Shared base for fragments that need preferences, local storage, a Firebase reference and a
 * blocking progress dialog. onViewCreated fills the lateinit fields, so every helper that touches
 * them must run after that point. The helpers show toasts, open activities with typed extras, show
 * or hide the progress dialog on the UI thread, and prompt the user when a list has no records.
 */
package com.apps.intersofteagles.myherd.Commoners

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.apps.intersofteagles.myherd.Activity.AddActivity
import com.apps.intersofteagles.myherd.Activity.ClientActivity
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.R
import com.google.firebase.database.FirebaseDatabase

open class BaseFragment : Fragment() {
    lateinit var progressDialog: ProgressDialog
    /**
     * Taken when the fragment is constructed, before any lifecycle callback runs.
     */
    var database = FirebaseDatabase.getInstance().reference
    lateinit var db : DbHandler
    lateinit var preference : SharedPreferences

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Until this runs, reading any lateinit field below throws
        // UninitializedPropertyAccessException.
        preference = C.prefs(activity)
        db = DbHandler(activity)
        progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("Please wait ...")
        progressDialog.setCancelable(false)
    }

    open fun toast(msg : String,length : Int = Toast.LENGTH_SHORT){
        Toast.makeText(activity,msg,length).show()
    }

    /**
     * Only String, Double, Int, Long, Float and Boolean values become extras, and other types are
     * dropped without notice. For example, mapOf("id" to 5, "tags" to listOf("a")) sends only
     * "id". Each branch's smart cast selects the matching putExtra overload.
     */
    open fun goTo(cls: Class<*>, animate : Boolean = true, map: Map<String,Any>? = null){
        Intent(activity,cls).apply {
            if (map != null){
                for ((key, value) in map){
                    if (value is String)
                        putExtra(key,value)
                    else if (value is Double)
                        putExtra(key,value)
                    else if (value is Int)
                        putExtra(key,value)
                    else if (value is Long)
                        putExtra(key,value)
                    else if (value is Float)
                        putExtra(key,value)
                    else if (value is Boolean)
                        putExtra(key,value)
                }
            }
            startActivity(this)
            if (animate)
                // Called right after startActivity, which is when the transition override takes
                // effect.
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    open fun showProgress(){
        // Callers may be on a background thread. If the fragment is detached, activity is null and
        // nothing happens.
        activity?.runOnUiThread {
            // A failure to show, for example because the window is gone, is logged instead of
            // crashing.
            try {
                progressDialog.show()
            } catch (ex : Exception){
                Log.e("ELLOR",ex.localizedMessage!!)
            }
        }
    }

    open fun hideProgress(){
        activity?.runOnUiThread {
            try {
                progressDialog.dismiss()
            } catch (ex : Exception){
                Log.e("ELLOR",ex.localizedMessage!!)
            }
        }
    }

    /**
     * Does nothing for a non-empty list. Both buttons finish the host activity. "ADD NOW" also
     * opens ClientActivity only when frag_name is exactly "client", otherwise AddActivity, and
     * passes frag_name as "msg".
     */
    fun showEmptyMessage(list:List<Any>,frag_name: String, item: String) {
        if (list.isEmpty()) {
            val b = AlertDialog.Builder(activity!!).setTitle("Hello")
                    .setMessage("You have not registered any $item records. Please add at least one record to continue")
                    .setPositiveButton("ADD NOW") { _, _ ->
                        activity!!.finish()
                        startActivity(Intent(activity, if (frag_name == "client") ClientActivity::class.java else AddActivity::class.java)
                                .putExtra("msg", frag_name))
                    }
                    .setNegativeButton("LATER") { _, _ -> activity!!.finish()}
                    .setCancelable(false)
                    .create()
            // The dialog is built now but shown only after a short delay
            Handler().postDelayed({
                // The fragment may be removed or the activity may start finishing during the 500
                // ms wait, so the check is repeated before showing.
                if (isAdded && activity?.isFinishing == false) b.show()
            }, 500)
        }
    }
}
