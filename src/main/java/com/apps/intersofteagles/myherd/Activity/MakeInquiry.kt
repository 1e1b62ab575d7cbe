/*
 * Lets the user pick a topic from a spinner, type a question and post both as JSON to a remote
 * service. Topics are fetched only when onConnectionChanged reports a connection, the spinner has
 * no adapter yet and no request is in progress. The loading flag is kept in step by the overridden
 * showProgress and hideProgress, so the topic fetch and the send share one progress state. OkHttp
 * runs its callbacks off the main thread, so every view change in them goes through runOnUiThread.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

class MakeInquiry : BaseActivity() {

    /**
     * Set true by showProgress and false by hideProgress, so it is also true while send is
     * posting; onConnectionChanged will not start a topic fetch during either request.
     */
    var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_inquiry)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                finish()
            }
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.send).setOnClickListener {

            // Position 0 is the "Select Topic" placeholder that loadTopics puts first, so > 0
            // means a real topic was picked; before topics load the spinner has no selection (-1),
            // which also fails.
            if (C.validated(findViewById<AppCompatEditText>(R.id.query)) && findViewById<AppCompatSpinner>(R.id.topics).selectedItemPosition>0){

                send()

            } else{

                toast("All fields are required")
            }
        }

    }

    private fun send(){

        // A new client is built for each call.
        val okHttpClient = OkHttpClient()
        val JSON = MediaType.parse("application/json")
        // Topic and question are quoted and escaped so user text keeps the body valid JSON
        val requestBody = RequestBody.create(JSON,
                "{ \"topic\":${Gson().toJson(findViewById<AppCompatSpinner>(R.id.topics).selectedItem.toString())}, \"farmerID\":${MainActivity.USER_ID}, \"question\":${Gson().toJson(findViewById<AppCompatEditText>(R.id.query).text.toString())} }")
        val request = Request.Builder()
                .url("http://www.herd-service.example/inukaLoanInquiriesData")
                .post(requestBody)
                .build()


        Log.e("BODY",C.bodyToString(request))
        // The button stays hidden until one of the callbacks restores it, so a second tap cannot
        // queue a duplicate POST while one is pending.
        showProgress()
        findViewById<Button>(R.id.send)?.visibility = View.GONE
        okHttpClient.newCall(request).enqueue(object : Callback{
            override fun onFailure(call: Call, e: IOException) {

                runOnUiThread(object : Runnable{
                    override fun run() {

                        hideProgress()
                        findViewById<Button>(R.id.send)?.visibility  = View.VISIBLE
                        Toast.makeText(this@MakeInquiry,"Failed to send request",Toast.LENGTH_LONG).show()
                    }

                })

                Log.e("ERROR", e.localizedMessage, e)
            }

            override fun onResponse(call: Call, response: Response) {

                Log.e("RESPONSE",response.message())

                // The body is read here on the callback thread, before switching to the UI thread,
                // and can only be read once.
                var result = response.body()?.string();
                Log.e("RESPONSE",result)

                runOnUiThread(object : Runnable{
                    override fun run() {

                        hideProgress()
                        findViewById<Button>(R.id.send)?.visibility  = View.VISIBLE
                        // A null or non-JSON body, or a missing "success" key, is logged and
                        // mapped to -1, so it takes the failure branch; e.g. {"success":0} gives 0
                        // and the "Sent!" toast, while {"success":1} gives the failure toast with
                        // response.message().
                        val success = try { Gson().fromJson(result,JsonObject::class.java).get("success").asInt } catch (e: Exception) { Log.e("ERROR", e.toString(), e); -1 }


                        // Only 0 closes the screen; every other value keeps the form so the user
                        // can retry.
                        if(success==0){

                            Toast.makeText(this@MakeInquiry,"Sent! We will get in touch",Toast.LENGTH_LONG).show()

                            finish()

                        }else{

                            Toast.makeText(this@MakeInquiry,"Request Failed: ${response.message()}",Toast.LENGTH_LONG).show()
                        }

                    }

                })



            }

        })
    }

    private fun loadTopics() {

        val okHttpClient = OkHttpClient()
        val parse = HttpUrl.parse("http://www.herd-service.example/android_get_loan_information_topics")?.newBuilder()
        // The builder percent-encodes the farmer ID as a query parameter.
        parse?.addQueryParameter("farmerID",MainActivity.USER_ID)
        var url = parse?.build().toString()
        val request = Request.Builder()
                .url(url)
                .build()

        showProgress()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {

                e?.printStackTrace()
                runOnUiThread(object : Runnable {
                    override fun run() {

                        hideProgress()
                        toast("Please check your connection")
                        hideProgress()

                    }

                })

            }

            override fun onResponse(call: Call?, response: Response?) {
                val result = response?.body()?.string()

                runOnUiThread(object : Runnable {
                    override fun run() {
                        hideProgress()
                        // The placeholder goes first so index 0 is never a real topic; the check
                        // in onCreate relies on this.
                        var topics = mutableListOf<String>("Select Topic")

                        // A non-2xx status only shows a toast; parsing still runs, so a body that
                        // has a "topics" array still fills the spinner.
                        if (response != null && !response.isSuccessful) {
                            toast("Please try again")
                        }
                        try {
                            Log.e("RESULTS", result)
                            val json = Gson().fromJson(result, JsonObject::class.java)

                            // A missing "topics" key or an unparsable body throws here and is
                            // caught below, which leaves the spinner without an adapter so a later
                            // connection change can fetch again.
                            json.get("topics").asJsonArray.map { it.asString }.forEach {

                                try {
                                    topics.add(it)
                                } catch (e: Exception) {
                                    Log.e("ERROR", e.localizedMessage, e)
                                }

                            }

                            val arrayAdapter = ArrayAdapter<String>(this@MakeInquiry, android.R.layout.simple_dropdown_item_1line, topics)
                            // Once an adapter is set, onConnectionChanged stops requesting topics.
                            findViewById<AppCompatSpinner>(R.id.topics).adapter = arrayAdapter

                        } catch (e: Exception) {
                            toast("Please try again")
                            e.printStackTrace()
                        }
                    }
                })

            }
        })
    }


    override fun onConnectionChanged(isConnected: Boolean) {
        super.onConnectionChanged(isConnected)

        // All three conditions must hold: connected, topics not yet loaded and no request in
        // progress.
        if (connected && findViewById<AppCompatSpinner>(R.id.topics).adapter==null && !loading) {

            loadTopics()
        }

    }

    override fun showProgress() {
        super.showProgress()
        loading = true
    }

    override fun hideProgress() {
        super.hideProgress()
        loading = false
    }
}
