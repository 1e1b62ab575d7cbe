/*
 * Lets the user search a remote catalog by text and an optional category, shows the results in a
 * list and keeps a cart of chosen items. A search runs at once from the keyboard's search action,
 * or 1300 ms after a trigger through a Handler that restart() cancels and reposts, so rapid
 * triggers collapse into one request. Each request goes through OkHttp on a background thread and
 * hands parsed Catalog items to the adapter on the UI thread. The adapter's orders list holds the
 * cart: onCreate seeds it from the database and saveCart writes it back on checkout or a confirmed
 * back press.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.transition.Fade
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.apps.intersofteagles.myherd.Adapters.SearchAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.POJOs.CartItem
import com.apps.intersofteagles.myherd.POJOs.Catalog
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_search.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import java.io.IOException
import java.util.concurrent.TimeUnit

class SearchActivity : BaseActivity() {
    internal var parser = JSONParser()
    lateinit var adapter: SearchAdapter
    lateinit var db: DbHandler
    /**
     * True from the moment a request is sent until its parsed response or its failure is handled
     * on the UI thread.
     */
    var stillSearching = false
    var isPicker = false
    /**
     * Read from settings in onCreate, where it must be non-null because it is forced with !!
     * before being given to the adapter; saveCart stamps it on every cart item.
     */
    var order_no: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // which is why this block comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            with(window) {
                requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
                allowEnterTransitionOverlap = true
                enterTransition = Fade()
                reenterTransition = Fade()
                sharedElementEnterTransition = C.move(1)
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val context = this
        db = DbHandler(context)
        order_no = settings.getString("order_no", null)
        val query = intent.getStringExtra("query")
        isPicker = intent.getBooleanExtra("isPicker", false)

        search_text.requestFocus()
        // Together with requestFocus, this opens the keyboard on the search field as soon as the
        // screen appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        backward.setOnClickListener {
            finish()
        }

        adapter = SearchAdapter(context, object : SearchAdapter.SearchListener {
            override fun onClick(product: Catalog?) {
                onSelect(product)
            }

            override fun emptyCheck(empty: Boolean) {
                empty_view.visibility = if (empty) View.VISIBLE else View.GONE
            }
        })
        adapter.order_no = order_no!!
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        recycler.setHasFixedSize(true)
        // Returning false lets the default editor action handling still run after a search is
        // started.
        search_text.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val item = search_text.text.toString()
                // isNotBlank already implies isNotEmpty, so a query made only of spaces is never
                // sent.
                if (item.isNotEmpty() && item.isNotBlank()) {
                    search(item)
                }
            }
            false
        }
        search_text.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count is how many characters just replaced the changed range. Pasting "maize"
                // gives 5 and schedules a delayed search, while typing one key gives 1 and only
                // hides the progress bar.
                if (count > 1) {
                    showProgress()
                    restart()
                } else
                    hideProgress()
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })
        // The runnable given here restarts the delayed search, so it can refresh the results even
        // when the search text is empty.
        C.setOptions(filter_text, Runnable {
            restart()
        }, "CONCENTRATES", "PREMIXES", "MINERALS", "SUPPLEMENTS",
                "FODDER", "DRUGS", "HYGIENE", "DISINFECTANTS", "VACCINES", "DEWORMERS", "GENETICS"
                , "EQUIPMENT", "HARDWARE", "UTILITIES", "OTHER")
        checkout.setOnClickListener {
            saveCart()
            startActivity(Intent(this, OrdersActivity::class.java))
            finish()
        }
        // Seeds the adapter with cart items already stored in the database before any search
        // result arrives.
        adapter.orders.addAll(db.cartItems)
        adapter.notifyDataSetChanged()
        // A query passed in the intent is shown in the field and searched at once, without waiting
        // for the delay.
        query?.let {
            if (query.isNotEmpty() && query.isNotBlank()) {
                search_text.append(query)
                search(query)
            }
        }
    }

    override fun onDestroy() {
        // Removes any pending delayed search so it cannot fire after the activity is gone.
        stop()
        super.onDestroy()
    }

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    private fun saveCart() {
        adapter.orders.forEach {
            // Each stored item is a copy carrying the current order number; the items held by the
            // adapter are left unchanged.
            db.addCartItem(it.copy(order_no = order_no))
        }
    }

    override fun onBackPressed() {
        // The dialog only appears when at least one item has a positive quantity; choosing SAVE
        // still writes every item in orders, including those with quantity zero.
        if (adapter.orders.filter { it.quantity > 0 }.isNotEmpty())
            AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Would you like to save items to cart before leaving?")
                    .setNegativeButton("NO") { _, _ ->
                        super.onBackPressed()
                    }
                    .setPositiveButton("SAVE") { _, _ ->
                        saveCart()
                        toast("Saved")
                        super.onBackPressed()
                    }
                    .create().show()
        else
            super.onBackPressed()
    }

    private fun onSelect(product: Catalog?) {
    }

    private fun search(searchString: String) {
        val builder = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)

        val client = builder.build()
        val url = HttpUrl.parse("https://search-host.example/android_chain_search_item")
        val httpBuilder = url?.newBuilder()

        httpBuilder?.addQueryParameter("item", searchString)
        httpBuilder?.addQueryParameter("farmerID", MainActivity.USER_ID)
        // The category is added whenever the filter field has text, so an empty filter is sent as
        // an empty category value.
        if (filter_text.text != null && httpBuilder != null) {
            httpBuilder.addQueryParameter("category", filter_text.text.toString())
        }

        val urlString = httpBuilder?.build().toString()


        val request = Request.Builder().url(urlString).build()
        showProgress()
        stillSearching = true
        client.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        e?.printStackTrace()
                        runOnUiThread {
                            stillSearching = false
                            hideProgress()
                            toast("Please check your connection")
                        }
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // The body is read here, on OkHttp's background thread, because string()
                        // does network reads that must not run on the main thread.
                        val json = response?.body()?.string()

                        runOnUiThread {
                            hideProgress()

                            val list = ArrayList<Catalog>()
                            // A non-success status only shows a toast; the body is still parsed
                            // below.
                            if (response != null && !response.isSuccessful)
                                toast("Please try again")

                            try {
                                Log.e("RESULTS", json)
                                val gson = Gson()
                                // Expects a JSON object with an items_list array; if it is missing
                                // or not an array, the outer catch shows "Please try again" and
                                // the previous results stay on screen.
                                val itemsList = gson.fromJson(json, JsonObject::class.java).get("items_list")
                                itemsList.asJsonArray.map {
                                    it.asJsonObject
                                }.forEach { catalog ->
                                    try {
                                        // An entry that fails to map to Catalog is logged and
                                        // skipped, so one bad item does not drop the rest.
                                        list.add(gson.fromJson(catalog, Catalog::class.java))
                                    } catch (e: Exception) {
                                        Log.e("ERROR", e.localizedMessage, e)
                                    }
                                }

                                // Results replace the adapter's contents rather than being
                                // appended.
                                adapter.clear()
                                adapter.addAll(list)
                                progressBar.visibility = View.GONE

                                if (stillSearching)
                                    stillSearching = false
                            } catch (e: Exception) {
                                toast("Please try again")
                                e.printStackTrace()
                            }
                        }
                    }

                })
    }

    /**
     * Delay in milliseconds between the last trigger and the search it schedules.
     */
    private val TIME_TO_WAIT: Long = 1300
    var myHandler = Handler()
    /**
     * Searches the typed text when present. Otherwise, if a category is set, it sends an empty
     * item together with that category. If neither is set, nothing is sent.
     */
    var myRunnable = Runnable {
        val item = search_text.text.toString()
        val category = filter_text.text.toString()

        if (item.isNotEmpty() && item.isNotBlank())
            search(item)
        else if (category.isNotEmpty() && category.isNotBlank())
            search("")
    }

    fun start() {
        myHandler.postDelayed(myRunnable, TIME_TO_WAIT)
    }

    fun stop() {
        myHandler.removeCallbacks(myRunnable)
    }

    /**
     * Cancelling before posting means only the latest call survives: three calls 500 ms apart
     * produce one search, 1300 ms after the third.
     */
    fun restart() {
        showProgress()
        stop()
        start()
    }
}
