/*
 * Submits a farmer's insurance application and reports the outcome. When the view is created, the
 * fragment takes its argument bundle, or an empty one if there is none, and passes 18 fields in a
 * fixed order to an AsyncTask. The task posts them as a form to a remote endpoint on a background
 * thread. Back on the main thread, success opens a dialog whose button finishes the host activity.
 * Failure calls the listener with the original arguments and shows a toast. Two recursive helpers
 * can hide every leaf view and then reveal the views with a staggered delay.
 */
package com.apps.intersofteagles.myherd.Insurance

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AlertDialog

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.Loans.LoanFragment
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject

import org.apache.http.HttpResponse
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils

class InsuranceValidation : LoanFragment() {
    var loaded: Boolean = false
    var milk_days = 0
    var sales_days = 0
    var info = Bundle()
    var elligible = true
    var loading = true
    val jParser = JSONParser()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_data_validation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing bundle becomes an empty one, so each getString below falls back to its
        // default. That default is an empty string for every field except farmerID, which falls
        // back to MainActivity.USER_ID.
        info = arguments?: Bundle()

        // The position of each value here must match the index that doInBackground reads for the
        // same key. Moving one line would send a value under the wrong form name.
        ApplyInsurance().execute(
            info.getString("first_name", ""),
            info.getString("last_name", ""),
            info.getString("middle_name", ""),
            info.getString("id_no", ""),
            info.getString("mobile", ""),
            info.getString("po_box", ""),
            info.getString("box_code", ""),
            info.getString("town", ""),
            info.getString("residence", ""),
            info.getString("dependents", ""),
            info.getString("religion", ""),
            info.getString("dob", ""),
            info.getString("education", ""),
            info.getString("marital_status", ""),
            info.getString("loan_type", ""),
            info.getString("amount", ""),
            info.getString("repayment", ""),
            info.getString("farmerID", MainActivity.USER_ID)
            )
    }

    /**
     * Walks the view tree depth first and animates only the leaf views back to full opacity, full
     * scale and a near-zero offset, undoing preAnimateViewGroups. The delay is i * 300 ms, where i
     * is the index within the view's own parent. For example, a third child waits 600 ms, while a
     * nested group's children count from 0 again.
     */
    private fun animateViewGroups(v: ViewGroup) {
        for(i in 0 until v.childCount) {
            val child = v.getChildAt(i)
            if(child is ViewGroup) {
                animateViewGroups(child)
            } else {
                with(child) {
                    animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(1f).setDuration(500)
                        .setStartDelay(i * 300L).interpolator = DecelerateInterpolator()
                }
            }
        }
    }

    /**
     * Sets up the start state for animateViewGroups. Every leaf view, however deeply it is nested,
     * becomes transparent, drops to half size and shifts 100 px right, while the group views
     * themselves are left as they are.
     */
    private fun preAnimateViewGroups(v: ViewGroup) {
        for(i in 0 until v.childCount) {
            val child = v.getChildAt(i)
            if(child is ViewGroup) {
                preAnimateViewGroups(child)
            } else {
                with(child) {
                    alpha = 0f
                    scaleX = 0.5f
                    scaleY = 0.5f
                    translationX = 100f
                }
            }
        }
    }

    private fun setMilkRate(pg: Int) {

    }

    private fun setSalesRate(pg: Int) {

    }

    /**
     * The task takes the application fields as String parameters and returns true only when the
     * server answered with status 200.
     */
    inner class ApplyInsurance: AsyncTask<String, Int, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
        }

        /**
         * Runs on the main thread after doInBackground. The progress UI is hidden on every
         * outcome, and a null result is handled the same way as false.
         */
        override fun onPostExecute(applied: Boolean?) {
            super.onPostExecute(applied)
            hideProgress()
            if(applied == true) {
                // If the fragment is no longer attached to an activity, no dialog is shown and the
                // success case ends here.
                val act = activity ?: return
                AlertDialog.Builder(act)
                    .setTitle("Success")
                    .setMessage("Your request has been successfully submitted. We will contact you soon")
                    .setPositiveButton("CONTINUE", object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            activity?.finish()
                        }
                    })
                    .create().show()
            } else {
                // Sends the same arguments back through the listener with step 1, so the entered
                // data goes with it, and then tells the user the request failed.
                listener?.onNext(arguments, 1)
                toast("Failed, Please try again")
            }

        }

        /**
         * Builds the form fields, posts them and works out the result. Any exception, from
         * building the request or from the call itself, falls through to the final false.
         */
        override fun doInBackground(vararg args: String): Boolean? {

            try {
                val nameValuePairs = ArrayList<NameValuePair>()

                nameValuePairs.add(BasicNameValuePair("first_name", args[0]))
                nameValuePairs.add(BasicNameValuePair("last_name", args[1]))
                nameValuePairs.add(BasicNameValuePair("middle_name", args[2]))
                nameValuePairs.add(BasicNameValuePair("id_no", args[3]))
                nameValuePairs.add(BasicNameValuePair("mobile", args[4]))
                nameValuePairs.add(BasicNameValuePair("po_box", args[5]))
                nameValuePairs.add(BasicNameValuePair("box_code", args[6]))
                nameValuePairs.add(BasicNameValuePair("town", args[7]))
                nameValuePairs.add(BasicNameValuePair("residence", args[8]))
                nameValuePairs.add(BasicNameValuePair("dependents", args[9]))
                nameValuePairs.add(BasicNameValuePair("religion", args[10]))
                nameValuePairs.add(BasicNameValuePair("dob", args[11]))
                nameValuePairs.add(BasicNameValuePair("education", args[12]))
                nameValuePairs.add(BasicNameValuePair("marital_status", args[13]))
                nameValuePairs.add(BasicNameValuePair("loan_type", args[14]))
                nameValuePairs.add(BasicNameValuePair("amount", args[15]))
                // Only the numeric part of the repayment period is sent: "12 months" becomes "12".
                // The match is case sensitive.
                nameValuePairs.add(BasicNameValuePair("repayment", args[16].replace(" months", "", false)))
                nameValuePairs.add(BasicNameValuePair("farmerID", args[17]))

                C.print(nameValuePairs)
                val response: HttpResponse
                val client = DefaultHttpClient()
                // The host name is built from MainActivity.URL inside a fixed appspot pattern.
                val httpPost = HttpPost("https://www-dot-" + MainActivity.URL + ".appspot.com/android_farmers_insurance_applications")
                // The fields go in the request body, URL-form-encoded.
                httpPost.entity = UrlEncodedFormEntity(nameValuePairs)

                try {
                    response = client.execute(httpPost)

                    // Only status 200 counts as success. Any other code logs the reason phrase and
                    // gives false.
                    if (response.statusLine.statusCode == 200) {
                        try {
                            // The reply is parsed as JSON only to log it. A body that cannot be
                            // parsed is ignored, and the request still counts as submitted.
                            val str = Gson().fromJson(EntityUtils.toString(response.entity), JsonObject::class.java)
                            Log.e("RESULT", str.toString())
                        } catch (e: Exception) {
                        }

                    } else {
                        Log.e("WHY NO UPLOAD", response.statusLine?.reasonPhrase)
                        return false
                    }

                    return true

                } catch (e: Exception) {

                } finally {
                    // Runs on every way out of the inner try, including the early returns, so the
                    // client's connections are shut down after each attempt.
                    client.connectionManager.shutdown()
                }

            } catch (e: Exception) {
                // Reached when something fails outside the inner try, such as building the form
                // entity or fewer than 18 arguments being passed.
                try {
                    Log.e("ERROR CREATING ACC: ", e.message)
                    e.printStackTrace()
                } catch (x: Exception) {
                }

                e.printStackTrace()
            }

            // Reached only after an exception. A successful response or a non-200 response returns
            // earlier.
            return false
        }

    }

}
