/*
 * Checks a farmer's historical milk and sales records with the server and then, if they are
 * enough, posts a loan application built from the form values passed in as arguments.
 * onViewCreated hides the content and starts SearchData, which fetches the history and sets
 * elligible. Its onPostExecute reveals the content with a staggered animation and counts the two
 * charts up to the returned day counts. The next button reads the loading, loaded and elligible
 * flags to choose between waiting, applying, closing and retrying. ApplyLoan shows progress while
 * the form is posted, then shows a success dialog that closes the activity, or a failure toast.
 */
package com.apps.intersofteagles.myherd.Loans

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AlertDialog

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.fragment_data_validation.view.*

import org.apache.http.HttpResponse
import org.apache.http.StatusLine
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils

class DataValidation : LoanFragment() {

    /**
     * Set true only when SearchData returns a non-null result; until then the button's else branch
     * retries the search.
     */
    var loaded = false
    /**
     * Set in SearchData.doInBackground; stays false when the request fails or the status is not
     * "OK".
     */
    var elligible = false
    /**
     * Starts true so a tap before the first search ends only shows a toast.
     */
    var loading = true
    /**
     * Target values for the chart count-up, copied from the server result in
     * SearchData.onPostExecute.
     */
    var milk_days = 0
    var sales_days = 0
    /**
     * Form fields for the application; onViewCreated replaces this with an empty Bundle when there
     * are no arguments, so every getString falls back to its default.
     */
    var info = Bundle()
    val jParser = JSONParser()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_data_validation, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        info = arguments ?: Bundle()
        // The branches are checked in order: loading, then loaded, then else. The else branch is
        // reached only after a search has finished without a result.
        requireView().next.setOnClickListener {
            when {
                loading -> {
                    toast("Please wait ...")

                }
                loaded -> {
                    if(elligible){
                        // The order must match the indexes read in ApplyLoan.doInBackground: index
                        // 0 is first_name, index 17 is farmerID, which falls back to
                        // MainActivity.USER_ID, and 18 and 19 are Profile's lat and lon.
                        ApplyLoan().execute(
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
                            info.getString("farmerID", MainActivity.USER_ID),
                            info.getString("lat", "0.0"),
                            info.getString("lon", "0.0"))
                    }else {
                        // When the farmer is not eligible, no application is sent and the host
                        // activity closes.
                        toastLong("Please add more milk records")
                        activity?.finish()
                    }
                }
                else -> {
                    // Retry path: the button reads "RETRY" here, and SearchData sets loading again
                    // for the new request.
                    SearchData().execute(MainActivity.USER_ID)

                }
            }
        }
        // Puts every leaf view in its hidden, shrunk state before the search, so animateViewGroups
        // can reveal them once data arrives.
        preAnimateViewGroups(requireView().content)
        SearchData().execute(MainActivity.USER_ID)
    }

    /**
     * Counts the milk chart up one step every 30 ms, using a new Handler for each step, until pg
     * reaches milk_days. For example, with milk_days 3 the progress goes 0, 1, 2, 3 over about 120
     * ms. If the view is gone the assignment is skipped, but the chain still runs to the end.
     */
    fun setMilkRate(pg: Int){
        Handler().postDelayed({
            view?.milk_chart?.progress = pg
            if(pg < milk_days) setMilkRate(pg+1)
        }, 30)
    }

    /**
     * Same count-up as setMilkRate, driven by sales_days for the sales chart.
     */
    fun setSalesRate(pg: Int){
        Handler().postDelayed({
            view?.sales_chart?.progress = pg
            if(pg < sales_days) setSalesRate(pg+1)
        }, 30)
    }

    /**
     * Recurses into nested groups and animates only leaf views back to full alpha and scale over
     * 500 ms. The delay is l × 300 ms, where l is the child's index within its own parent, so the
     * third child of any group starts after 600 ms.
     */
    private fun animateViewGroups(v: ViewGroup){
        for(l in 0 until v.childCount){
            val c = v.getChildAt(l)
            if(c is ViewGroup)animateViewGroups(c)
            else c.animate().alpha(1f).scaleX(1f).scaleY(1f).translationX(1f).setDuration(500).setStartDelay(l * 300L ).interpolator = DecelerateInterpolator()
        }
    }
    /**
     * Mirrors animateViewGroups: only leaf views change; each becomes transparent, half size and
     * shifted 100 px.
     */
    private fun preAnimateViewGroups(v: ViewGroup){
        for(l in 0 until v.childCount){
            val c = v.getChildAt(l)
            if(c is ViewGroup) preAnimateViewGroups(c)
            else{
                c.alpha = 0f
                c.scaleX = 0.5f
                c.scaleY = 0.5f
                c.translationX = 100f
            }
        }
    }

    /**
     * Returns a map of dates and day counts, or null when anything fails; onPostExecute treats
     * null as a connection problem.
     */
    inner class SearchData: AsyncTask<String, Int, Map<String,Any?>?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Hides the content again on every run, including retries, so stale values are not
            // shown while loading.
            requireView().content?.visibility = View.GONE
            requireView().progressBar?.visibility = View.VISIBLE
            loading = true
        }

        override fun onPostExecute(result: Map<String, Any?>?) {
            super.onPostExecute(result)
            loading = false
            // loading is cleared before this guard, so the flag is reset even when the fragment's
            // view no longer exists.
            if (view == null) return
            requireView().progressBar?.visibility = View.GONE
            if(result != null){
                // From now on the button's loaded branch runs, and its outcome depends on
                // elligible.
                requireView().next?.text =  "FINISH"
                loaded = true
                // Falls back to 0 when the key is absent, in which case the chart count-up sets 0
                // and stops.
                milk_days = result["milk_days"] as Int? ?: 0
                sales_days = result["sales_days"] as Int? ?: 0
                val startDate = result["start_date"]
                val endDate = result["end_date"]
                // A missing start_date becomes an empty string before it is passed to MDate.
                requireView().since?.text = "Since ${MDate("${startDate ?: ""
                }"
                ).smartDate()}"
                requireView().since?.visibility = View.VISIBLE
                requireView().content?.apply { visibility = View.VISIBLE }
                requireView().content?.apply { animateViewGroups(this) }
                // The charts start counting and the button appears 1.5 s after the reveal begins.
                // view?.next skips the button if the view is gone by then.
                Handler().apply {
                    postDelayed ({
                        setMilkRate(0)
                        setSalesRate(0)
                        view?.next?.visibility = View.VISIBLE
                    }, 1500)
                }
                // elligible was set in doInBackground, which runs before this method.
                if(!elligible) requireView().prompt.visibility = View.VISIBLE
            }
            else{
                // loaded stays false here, so the next tap goes to the retry branch.
                toastLong("Please check your connection and try again")
                requireView().next?.text = "RETRY"
            }



        }

        /**
         * args[0] is the farmer ID. Any exception, or a null JSON result, leaves response null.
         */
        override fun doInBackground(vararg args: String): Map<String, Any?>? {
            var response : Map<String, Any?>? = null

            try {

                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair("farmerID",args[0]))
                C.print(params)


                // The host is MainActivity.URL used as an appspot.com subdomain; farmerID is the
                // only parameter.
                val json = jParser.makeHttpRequest("https://${MainActivity.URL}.appspot.com/android_check_historical_data", "GET", params)

                if(json!= null) {
                    try{Log.e("All Products: ", json.toString())}catch (ex: Exception){Log.e("All Products:", ex.message)}



                    val start_date = json.getString("start_date")
                    val end_date = json.getString("end_date")
                    val milk_days = json.getInt("milk_days")
                    val sales_days = json.getInt("sales_days")
                    // Eligibility requires the status to equal "OK" exactly; any other value makes
                    // the farmer ineligible.
                    elligible = "OK" == json.getString("status")
                    // A LinkedHashMap keeps the keys in the order they are inserted.
                    response = LinkedHashMap()

                    response.apply{
                        put("start_date", start_date)
                        put("end_date", end_date)
                        put("milk_days", milk_days)
                        put("sales_days", sales_days)
                    }




                }

            } catch (e: Exception) {
                try{
                    Log.i("ERROR CREATING ACC: ", e.message)
                    e.printStackTrace()
                }catch (e1: Exception){}

                e.printStackTrace()

            }

            return response

        }

    }


    /**
     * The Boolean result picks between the success dialog and the failure toast.
     */
    inner class ApplyLoan: AsyncTask<String, Int, Boolean?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Paired with hideProgress at the start of onPostExecute.
            showProgress()
        }

        override fun onPostExecute(applied: Boolean?) {
            super.onPostExecute(applied)
            hideProgress()
            // Both false and null take the failure toast.
            when(applied){
                // If the fragment is detached, the method returns without showing a dialog.
                true -> AlertDialog.Builder(activity ?: return)
                        .setView(layoutInflater.inflate(R.layout.loan_success, null, false))
                        .setPositiveButton("CONTINUE") { di, _ ->
                            activity?.finish()
                        }.create().show()
                else-> toast("Failed, Please try again")

            }
        }

        override fun doInBackground(vararg args: String): Boolean? {
            // Starts true and becomes false only when building the request, executing it or
            // getting a non-200 status fails.
            var applied : Boolean? = true
            val httpclient: DefaultHttpClient
            val httppost: HttpPost
            try {
                val params = ArrayList<NameValuePair>()
                params.add(BasicNameValuePair("first_name",args[0]))
                params.add(BasicNameValuePair("last_name",args[1]))
                params.add(BasicNameValuePair("middle_name",args[2]))
                params.add(BasicNameValuePair("id_no",args[3]))
                params.add(BasicNameValuePair("mobile",args[4]))
                params.add(BasicNameValuePair("po_box",args[5]))
                params.add(BasicNameValuePair("box_code",args[6]))
                params.add(BasicNameValuePair("town",args[7]))
                params.add(BasicNameValuePair("residence",args[8]))
                params.add(BasicNameValuePair("dependents",args[9]))
                params.add(BasicNameValuePair("religion",args[10]))
                params.add(BasicNameValuePair("dob",args[11]))
                params.add(BasicNameValuePair("education",args[12]))
                params.add(BasicNameValuePair("marital_status",args[13]))
                params.add(BasicNameValuePair("loan_type",args[14]))
                params.add(BasicNameValuePair("amount",args[15]))
                // Strips the unit from the label, so "6 months" becomes "6".
                params.add(BasicNameValuePair("repayment",args[16].replace(" months","")))
                params.add(BasicNameValuePair("farmerID",args[17]))
                params.add(BasicNameValuePair("lat",args[18]))
                params.add(BasicNameValuePair("lon",args[19]))
                C.print(params)
                httpclient = DefaultHttpClient()
                httppost = HttpPost("https://${MainActivity.URL}.appspot.com/inukaCustomersData")
                // Sends the pairs as a URL-encoded form body.
                httppost.entity = UrlEncodedFormEntity(params)


            } catch (e: Exception) {

                // Returning here means the client is never used when building the request fails.
                applied = false
                try{
                    Log.e("ERROR CREATING ACC: ", e.message)
                    e.printStackTrace()
                }catch (e1: Exception){}

                e.printStackTrace()


                return applied

            }

            // Logs a request failure; if that logging itself fails, the generic error log is used
            fun logRequestError(e: Exception) {
                try {
                    Log.e("ERROR", e.localizedMessage, e)
                } catch (logFailure: Exception) {
                    try{
                        Log.e("ERROR CREATING ACC: ", logFailure.message)
                        logFailure.printStackTrace()
                    }catch (e1: Exception){}

                    logFailure.printStackTrace()
                }
            }

            val response: HttpResponse
            try {
                response = httpclient.execute(httppost)


                val statusLine: StatusLine = response.statusLine
                // Any status other than 200 counts as failure; the connection manager is shut down
                // before returning.
                if (statusLine.statusCode != 200) {
                    Log.e("WHY NO UPLOAD", response.statusLine?.reasonPhrase)
                    applied = false
                    httpclient.connectionManager.shutdown()
                    return applied
                }

            } catch (e: Exception) {

                // Network or protocol errors during execute also fail the application.
                applied = false

                logRequestError(e)
                httpclient.connectionManager.shutdown()

                return applied

            }

            // The body is parsed only for logging; a read or parse error is logged but leaves
            // applied true.
            try {
                val httpEntity = response.getEntity()
                val body = EntityUtils.toString(httpEntity)
                val jsonObject = Gson().fromJson(body, JsonObject::class.java)
                Log.e("RESULT", "" + jsonObject.toString())
            } catch (e: Exception) {
                logRequestError(e)
            }
            // Shut down on the success path too, after the body has been read.
            httpclient.connectionManager.shutdown()
            return applied
        }

    }


}
