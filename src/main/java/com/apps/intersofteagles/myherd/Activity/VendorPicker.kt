/*
 * Lets the user pick a vendor from a list fetched over HTTP and hands the choice back to the
 * calling activity as an Intent result. onCreate wires a SearchAdapter into the recycler, links
 * swipe-to-refresh to search() and starts a first search. search() asks for the organizations list
 * for MainActivity.USER_ID and parses it on the UI thread into Catalog rows sorted by name. Those
 * rows fill both the adapter and `original`. Typing in the toolbar SearchView filters `original`
 * by name, and tapping a row calls onSelect. The stillSearching flag stops a swipe from starting a
 * second request while one is pending.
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
import com.apps.intersofteagles.myherd.POJOs.Vendor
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
import java.io.IOException

class VendorPicker : BaseActivity(), SearchView.OnQueryTextListener {
    internal var parser: JSONParser = JSONParser()
    var isPicker: Boolean = false
    lateinit var adapter: SearchAdapter
    /**
     * Set by search() and cleared on network failure, after parsing, or when parsing throws.
     */
    var stillSearching: Boolean = false
    /**
     * Unfiltered rows from the last search that got as far as parsing. Text filtering always reads
     * from here. search() empties it, so a query typed during a request matches nothing.
     */
    val original: MutableList<Catalog> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_picker)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Select a Vendor"


        // Only a non-null row is returned as the selection. The empty-state callback is ignored.
        adapter = SearchAdapter(this, object : SearchAdapter.SearchListener {
            override fun onClick(product: Catalog?) {
                if (product != null) {
                    onSelect(product)
                }
            }

            override fun emptyCheck(empty: Boolean) {

            }
        })


        adapter.editable = false
        adapter.picker = true

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter



        // A swipe while a request is pending is ignored, so two responses cannot both append to
        // the adapter and `original`.
        refresh.setOnRefreshListener {
            if (!stillSearching)
                search()
        }

        search()

    }

    /**
     * Returns the row under the keys "id", "company" and "location", with RESULT_OK, then closes
     * this screen.
     */
    fun onSelect(stock: Catalog) {
        val returnIntent = Intent()
        returnIntent.putExtra("id", stock.row_id)
        returnIntent.putExtra("company",stock.item_name)
        returnIntent.putExtra("location",stock.vendor_name)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * A non-empty query animates the adapter to the matches and scrolls to the top. An empty query
     * restores the full `original` list.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        val filteredModelList = filter(original, newText)

        if (newText != null || "" != newText) {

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
     * Case-insensitive substring match on item_name that keeps the input order. For example, the
     * query "Agro" matches "Green agro Ltd" because both are lowercased to "agro". Rows that are
     * equal to one already added are skipped.
     */
    private fun filter(models: List<Catalog>, query: String?): List<Catalog> {
        val lowerCaseQuery = query!!.toLowerCase()

        val filteredModelList = ArrayList<Catalog>()
        for (model in models) {
            val text = model.item_name.toLowerCase()
            if (text.contains(lowerCaseQuery)) {
                if (!filteredModelList.contains(model))
                    filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cow_picker, menu)

        // The search icon is redrawn as a white 25dp drawable, and every text change in the
        // SearchView is routed to onQueryTextChange.
        val menuItem = menu.findItem(R.id.menu_search)
        menuItem.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_search).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
        val searchView = MenuItemCompat.getActionView(menuItem) as SearchView
        searchView.setOnQueryTextListener(this)
        searchView.gravity = Gravity.TOP
        searchView.queryHint = "Search a vendor.."
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        // Settings is consumed with no action. Any other item, including the home arrow, goes to
        // the superclass.
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }


    /**
     * Builds the URL with a farmerID query parameter and clears the old rows before sending.
     * OkHttp calls back on a background thread, so every view change is posted with runOnUiThread.
     */
    private fun search() {
        val client = OkHttpClient()

        val httpBuilder = HttpUrl.parse("https://api.example/android_organizations")?.newBuilder()
        httpBuilder?.addQueryParameter("farmerID", MainActivity.USER_ID)
        val url = httpBuilder?.build().toString()
        val request = Request.Builder()
                .url(url)
                .build()


        adapter.clear()
        original.clear()

        toast("Please wait")

        refresh?.setRefreshing(true)
        stillSearching = true

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                e?.printStackTrace()
                runOnUiThread {
                    stillSearching = false
                    refresh?.setRefreshing(false)
                    toast("Please check your connection")
                    toast("Swipe down to refresh")
                }
            }

            override fun onResponse(call: Call?, response: Response?) {

                // The body is read on the background thread because string() performs I/O and can
                // be consumed only once.
                val results = response?.body()?.string()



                runOnUiThread {
                    hideProgress()
                    val stock = ArrayList<Catalog>()
                    // A non-2xx status only shows toasts. The body is still parsed below, and any
                    // exception it causes ends in the outer catch.
                    if (response != null)
                        if (!response.isSuccessful) {
                            toast("Please try again")
                            toast("Swipe down to refresh")
                        }



                    try {


                        Log.e("RESULTS", results)

                        val gson = Gson()
                        val obj = gson.fromJson(results, JsonObject::class.java)


                        // Expects a top-level object holding an "organizations_list" array. A
                        // missing key or a non-object body throws into the outer catch.
                        val listings = obj.get("organizations_list").asJsonArray

                        (0 until listings.size()).map { listings.get(it).asJsonObject }.forEach {
                            // With a try around each entry, one malformed vendor is logged and
                            // skipped while the rest still load.
                            try {

                                val data: Vendor = gson.fromJson(it, Vendor::class.java)
                                stock.add(Catalog(data.vendor_id, data.company_name,data.location))

                            } catch (e: Exception) {
                                Log.e("ERROR", e.localizedMessage, e)
                            }
                        }


                        // Names are compared case-sensitively, so "Zeta" sorts before "alpha".
                        if (stock.size > 1) {
                            stock.sortBy { it.item_name }
                        }



                        // The adapter and `original` receive the same sorted rows, so later
                        // filtering starts from exactly what is shown.
                        adapter.clear()
                        adapter.addAll(stock)
                        original.addAll(stock)
                        refresh?.setRefreshing(false)

                        if (stillSearching)
                            stillSearching = false


                    } catch (jex: Exception) {
                        // Let a swipe start a new search after an unreadable response
                        stillSearching = false
                        refresh?.setRefreshing(false)
                        toast("Please try again")
                        toast("Swipe down to refresh")
                        jex.printStackTrace()
                    }

                }

            }
        })
    }


}
