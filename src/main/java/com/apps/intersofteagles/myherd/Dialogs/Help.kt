/*
 * Shows a help dialog with content fetched over HTTP and listed as topics, each with its answers.
 * newInstance stores the topic index under the "tag" argument. onCreateDialog builds the dialog
 * and its list, then calls loadHelp with that index. loadHelp queues a request whose callbacks run
 * off the main thread, so each view change goes through the hosting activity's runOnUiThread. The
 * progress and recycler fields must be assigned before loadHelp runs, and adapter is assigned only
 * inside the success path of the response.
 */
package com.apps.intersofteagles.myherd.Dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Adapters.HelpAdapter
import com.apps.intersofteagles.myherd.Commoners.MyDividerItemDecoration
import com.apps.intersofteagles.myherd.POJOs.ChildList
import com.apps.intersofteagles.myherd.POJOs.ParentList
import com.apps.intersofteagles.myherd.R
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/*
* A class for the help journey
*/

class Help : DialogFragment() {

    //reference variables
    lateinit var progress: ProgressBar
    lateinit var recycler: RecyclerView
    /**
     * Assigned only after a response with success 1, so reading it before then throws the lateinit
     * access exception.
     */
    lateinit var adapter: HelpAdapter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        //initialize dialog view layout
        val view = activity?.layoutInflater?.inflate(R.layout.dialog_help, null, false)

        //create dialog
        val dialog = AlertDialog.Builder(activity!!).setView(view).create()

        //set up the toolbar and back 'button'
        view?.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon = IconicsDrawable(activity!!, MaterialDesignIconic.Icon.gmi_close).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
        // The close icon set above is the only control that dismisses the dialog from the toolbar.
        view?.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
            dialog.dismiss()
        }

        //initialize recyclerview with progressbar
        progress = view!!.findViewById(R.id.progressBar)
        recycler = view.findViewById(R.id.recycler)
        recycler.setHasFixedSize(true)
        recycler.addItemDecoration(MyDividerItemDecoration(activity, DividerItemDecoration.VERTICAL, 5))
        // A missing arguments bundle or a missing "tag" key both give index 0.
        loadHelp(arguments?.getInt("tag") ?: 0)

        return dialog
    }

    private fun loadHelp(index: Int) {
        //set up connection
        val client = OkHttpClient()
        val request = Request.Builder().url("http://www.${MainActivity.URL}.appspot.com/android_help").addHeader("content-type", "application/json").build()

        progress.visibility = View.VISIBLE

        // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the main
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                //log error message
                Log.e("Confirmation failure", e.message, e)
                //notify user
                activity?.runOnUiThread {
                    progress.visibility = View.GONE
                    Toast.makeText(activity, "Failed, Try again", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Declared outside the try so the UI block can read them; the return in the catch
                // means they are always assigned when execution gets past it.
                val success: Int
                val array: JsonArray
                try {
                    //read response stream
                    val data = response.body()!!.string()
                    //log response
                    Log.e("CONFIRMATION RESPONSE", data)
                    val jsonParser = JsonParser()
                    val jsonobject = jsonParser.parse(data).asJsonObject
                    //check if success
                    success = jsonobject["success"].asInt
                    // Read before the success check; a response without a help_data array and
                    // an int success field is treated as a failure.
                    array = jsonobject["help_data"].asJsonArray
                } catch (e: Exception) {
                    Log.e("Confirmation failure", e.message, e)
                    activity?.runOnUiThread {
                        progress.visibility = View.GONE
                        Toast.makeText(activity, "Failed, Try again", Toast.LENGTH_SHORT).show()
                    }
                    return
                }

                activity?.runOnUiThread {
                    progress.visibility = View.GONE
                    // A well-formed reply whose success is anything but 1 still hides the progress
                    // bar, then shows the failure toast.
                    if (success == 1) {
                        val mainlist = arrayListOf<ParentList>()
                        array.map { it.asJsonObject }.forEach {
                            val title = it["title"].asString
                            val desc = it["desc"].asString
                            //each answer is a comma separated entry of the description
                            val list = desc.split(",").map { ChildList(it) }
                            // For desc "a,b,c" the topic gets three children "a", "b" and "c". An
                            // empty desc still gives one child holding an empty string, because
                            // split returns a single element.
                            mainlist.add(ParentList(title, list))
                        }

                        adapter = HelpAdapter(activity!!, mainlist)
                        // The same index is used for the group toggle and as the scroll position,
                        // so it counts topics in the order the server sent them.
                        recycler.adapter = adapter
                        //expand the requested topic
                        adapter.toggleGroup(index)
                        //2nd method to reveal via recyclerview
                        recycler.smoothScrollToPosition(index)
                    } else {
                        Toast.makeText(activity, "Failed, Try again", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    companion object {

        fun newInstance(tag:Int):DialogFragment {
            val dialog = Help()

            // The key "tag" must match the one read in onCreateDialog.
            dialog.arguments = Bundle().apply {
                putInt("tag", tag)
            }

            return dialog
        }
    }
}
