/*
 * Shows a searchable list of catalog items fetched from a server and hands the item the user taps
 * back to the calling activity as result extras. onCreate wires up the adapter and
 * pull-to-refresh, then calls search. search downloads the list with OkHttp, parses the
 * "stock_data" array with Gson, sorts it by item name and fills both the adapter and original.
 * Text typed into the action-bar SearchView filters original and animates the adapter to the
 * matches. The stillSearching flag is set before each request and cleared on the UI thread when it
 * ends, and a swipe-to-refresh is ignored while it is set.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.apps.intersofteagles.myherd.Adapters.SearchAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.POJOs.Catalog
import com.apps.intersofteagles.myherd.POJOs.Stock
import com.apps.intersofteagles.myherd.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp
import kotlinx.android.synthetic.main.activity_product_picker.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

class ProductPicker : BaseActivity(), SearchView.OnQueryTextListener {

    lateinit var adapter: SearchAdapter
    var isPicker = false
    /**
     * True from the moment search sends its request until the response or failure has been handled
     * on the UI thread.
     */
    var stillSearching = false

    internal var parser = JSONParser()
    /**
     * Holds the full, unfiltered result of the latest fetch. It is cleared at the start of each
     * search and refilled only from a parsed response, so filtering always starts from the
     * complete list rather than from what the adapter currently shows.
     */
    val original: MutableList<Catalog> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_picker)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Select an Item"

        adapter = SearchAdapter(this@ProductPicker, object : SearchAdapter.SearchListener {
            override fun emptyCheck(empty: Boolean) {

            }

            // A null product is ignored, so the activity finishes only once a real item is chosen.
            override fun onClick(product: Catalog?) {
                if (product != null) {
                    onSelect(product)
                }
            }
        })
        adapter.editable = false
        adapter.picker = true
        recycler.layoutManager = LinearLayoutManager(this@ProductPicker)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        // A swipe made while a request is pending starts nothing new; the spinner stays on until
        // that request clears it.
        refresh.setOnRefreshListener {
            if (!stillSearching)
                search()
        }
        search()
    }

    /**
     * Puts the chosen item's fields under fixed keys, sets RESULT_OK and closes the screen, so the
     * caller gets them in its result handler. asStock reads back some of these keys but not the
     * organization ones.
     */
    fun onSelect(stock: Catalog){
        val intent = Intent()
        intent.putExtra("row_id", stock.row_id)
        intent.putExtra("item_name", stock.item_name)
        intent.putExtra("organization", stock.vendor_name)
        intent.putExtra("organization_id", stock.vendor_id)
        intent.putExtra("unit_price", stock.unit_price)
        intent.putExtra("unit", stock.unit)
        intent.putExtra("category", stock.category)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Filtering runs over the full list in original. Empty text restores the full list from
     * original.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        val filteredModelList = filter(original, newText)
        if (newText != null || "" != newText) {
            // When the text is non-empty, the adapter animates to the matches and scrolls to the
            // top so the first match is visible. When it is empty, the full list is reloaded from
            // original.
            if (newText!!.isNotEmpty()) {
                adapter.animateTo(filteredModelList)
                recycler.scrollToPosition(0)
            } else {
                adapter.clear()
                adapter.addAll(original)
            }
        }

        return true
    }

    /**
     * Matches a case-insensitive substring against the item name and category joined by one space.
     * For example, name "Dairy Meal" with category "Feeds" becomes "dairy meal feeds", which the
     * query "meal f" matches across the join. The input order is kept, and an entry equal to one
     * already kept is added only once.
     */
    private fun filter(models: List<Catalog>, query: String?): List<Catalog> {
        val query1 = query!!.toLowerCase()
        val filteredModelList = ArrayList<Catalog>()
        for (model in models) {
            val text = "${model.item_name.toLowerCase()} ${model.category.toLowerCase()}"
            if (text.contains(query1) && !filteredModelList.contains(model)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList

    }

    /**
     * Returning false leaves the submit to SearchView's default handling, because filtering
     * already happens live in onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cow_picker, menu)
        val searchItem = menu.findItem(R.id.action_search)
        searchItem.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_search).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        // Typing reaches onQueryTextChange only after this registration, so no filtering can
        // happen until the menu is created.
        searchView.setOnQueryTextListener(this)
        searchView.gravity = Gravity.TOP
        searchView.queryHint = "Search an item.."
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    private fun search() {
        val client = OkHttpClient()

        // The host comes from MainActivity.URL, and the farmer ID is added as the farmerID query
        // parameter.
        val base = HttpUrl.parse("https://" + MainActivity.URL + ".appspot.com/android_dairy_feeds_catalog")
        val urlBuilder = base?.newBuilder()
        urlBuilder?.addQueryParameter("farmerID", MainActivity.USER_ID)
        val url = urlBuilder?.build().toString()

        val request = Request.Builder()
                .url(url)
                .build()
        // Both lists are emptied before the request, so stale items are neither shown nor filtered
        // while the new fetch runs.
        adapter.clear()
        original.clear()

        toast("Please wait")
        refresh?.isRefreshing = true
        stillSearching = true
        client.newCall(request).enqueue(object : Callback {

            override fun onResponse(call: Call?, response: Response?) {
                // The body is read on OkHttp's background thread before the switch to the UI
                // thread.
                val jsonData = response?.body()?.string()
                runOnUiThread {
                    hideProgress()
                    val items = ArrayList<Catalog>()

                    // A non-success status only shows toasts. Parsing still goes ahead, and a body
                    // without "stock_data" ends in the outer catch.
                    if (response != null && !response.isSuccessful) {
                        toast("Please try again")
                        toast("Swipe down to refresh")
                    }
                    try {
                        Log.e("RESULTS", jsonData)
                        val gson = Gson()

                        val stockData = gson.fromJson(jsonData,
                                JsonObject::class.java).get("stock_data")
                        val jsonArray = stockData.asJsonArray
                        val json = ArrayList<JsonObject>(10)
                        for (x in 0 until jsonArray.size()) {
                            val jsonObject = jsonArray.get(x)
                            json.add(jsonObject.asJsonObject)
                        }
                        for (object_ in json) {
                            // Each element is converted on its own, so a malformed entry is logged
                            // and skipped without dropping the rest.
                            try {
                                items.add(gson.fromJson(object_, Catalog::class.java))
                            } catch (e: Exception) {
                                Log.e("ERROR", e.localizedMessage, e)
                            }

                        }
                        if (items.size > 1) {
                            items.sortBy { it.item_name }
                        }

                        adapter.clear()
                        adapter.addAll(items)
                        // The same parsed items go to the adapter and to original, so the first
                        // filter starts from exactly what is on screen.
                        original.addAll(items)

                        refresh?.isRefreshing = false
                        if (stillSearching) {
                            stillSearching = false
                        }

                    } catch (e: Exception) {
                        // Any failure while parsing clears the busy flag and the spinner, so a
                        // later swipe can retry.
                        stillSearching = false
                        refresh?.isRefreshing = false
                        toast("Please try again")
                        toast("Swipe down to refresh")
                        e.printStackTrace()
                    }

                }
            }

            // OkHttp calls this on its own thread, so the state reset and the toasts are posted to
            // the UI thread.
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                runOnUiThread {
                    stillSearching = false
                    refresh?.isRefreshing = false
                    toast("Please check your connection")
                    toast("Swipe down to refresh")
                }
            }
        })
    }

    companion object {

        /**
         * Builds a Stock from the extras that onSelect put into a result intent. row_id fills two
         * of the arguments, and several other arguments are fixed strings.
         */
        fun asStock(data: Intent): Stock {
            return Stock(data.getStringExtra("item_name"), "0", data.getStringExtra("unit"),
                    data.getStringExtra("unit_price"), "0", "",
                    data.getStringExtra("row_id"), data.getStringExtra("category"), data.getStringExtra("row_id"))
        }
    }
}
