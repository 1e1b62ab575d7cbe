/*
 * Lists tutorial videos. It fetches JSON from a fixed endpoint with OkHttp asynchronously and
 * shows progress meanwhile. It parses the "videosdata" array into title and url pairs and gives
 * them to TutotialsAdapter on the recycler. OkHttp callbacks run off the main thread, so all view
 * updates go through runOnUiThread.
 */
package com.apps.intersofteagles.myherd.Activity.v2

import android.os.Bundle
import android.util.Log
import com.apps.intersofteagles.myherd.Adapters.v2.TutotialsAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_tutorials.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

class TutorialsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorials)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener { finish() }

        // The list's size does not change with its content, so the recycler can skip remeasuring
        // itself.
        recycler.setHasFixedSize(true)

        loadData()
    }

    private fun loadData() {

        val client = OkHttpClient()
        val url = HttpUrl.parse("https://www.herdlink.example/android_youtube_videos")?.newBuilder()?.build().toString()
        val request = Request.Builder().url(url).build()
        showProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                runOnUiThread {
                    hideProgress()
                    toast("Please check your connection")
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body is read here, on the callback thread, because string() blocks while it
                // reads the stream.
                val results = response?.body()?.string()
                runOnUiThread {
                    hideProgress()

                    // An unsuccessful response shows a toast but still tries to parse. A failed
                    // parse then shows a second toast.
                    if (response != null && !response.isSuccessful)
                        toast("Please try again")
                    try {
                        Log.e("RESULTS", results)
                        lateinit var links: List<Pair<String, String>>
                        // Expects {"videosdata":[{"title":…,"url":…}]}. A missing key or a
                        // non-string value throws and is caught below.
                        Gson().fromJson(results, JsonObject::class.java)["videosdata"].
                            asJsonArray.
                            asSequence().
                            map { it.asJsonObject }.
                            map { it["title"].asString to it["url"].asString }.
                            toList().also { links = it }
                        // Each load replaces the adapter with a new one built from the parsed
                        // pairs.
                        recycler.adapter = TutotialsAdapter(this@TutorialsActivity, links)
                    } catch (e: Exception) {
                        toast("Please try again")
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
