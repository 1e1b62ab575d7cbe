/*
 * Fetches HTML loan information from a backend and shows it in the content view. The request
 * carries the "terms" intent extra and the current farmer ID as query parameters. Loading starts
 * from onConnectionChanged, not from onCreate, and only when the connection is up and no request
 * is running. The loading flag is tied to showProgress and hideProgress, which stops a second
 * connection event from sending a duplicate request. The OkHttp callback runs off the main thread,
 * so the body is read there and all view and toast work is posted back with runOnUiThread.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.Bundle

import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

import android.os.Build
import android.text.Html
import android.util.Log

import kotlinx.android.synthetic.main.activity_loan_information.*

import org.json.JSONException

class LoanInformation : BaseActivity() {
    /**
     * True from showProgress until hideProgress, which means true while a request is running.
     */
    var loading: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_information)
        setSupportActionBar(toolbar)
        toolbar?.setNavigationOnClickListener { finish() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun loadInformation() {
        val client = OkHttpClient()
        val url = HttpUrl.parse("https://backend.example/android_get_loan_information")
                ?.newBuilder()
        url?.addQueryParameter("terms", intent.getStringExtra("terms"))
        url?.addQueryParameter("farmerID", MainActivity.USER_ID)

        val addr: String = url?.build().toString()
        val request = Request.Builder().url(addr).build()
        showProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                runOnUiThread {
                    hideProgress()
                    toast("Please check your connection")
                    hideProgress()
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body is read on OkHttp's background thread before hopping to the UI thread.
                val res = response?.body()?.string()

                runOnUiThread {
                    hideProgress()
                    // A non-success status only adds a toast. The body is still rendered below.
                    if (response != null && !response.isSuccessful)
                        toast("Please try again")
                    try {
                        Log.e("RESULTS", res)
                        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24
                        // (N). Older devices use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            content.text = Html.fromHtml(res, Html.FROM_HTML_MODE_COMPACT)
                        } else {
                            content.text = Html.fromHtml(res)
                        }
                    } catch (e: JSONException) {
                        toast("Please try again")
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onConnectionChanged(isConnected: Boolean) {
        super.onConnectionChanged(isConnected)
        // The check reads the connected property rather than the isConnected parameter, after
        // super has run.
        if (connected && !loading)
            loadInformation()
    }

    override fun showProgress() {
        super.showProgress()
        // Setting the flag here makes any caller of showProgress block new loads until
        // hideProgress runs.
        loading = true
    }

    override fun hideProgress() {
        super.hideProgress()
        loading = false
    }
}
