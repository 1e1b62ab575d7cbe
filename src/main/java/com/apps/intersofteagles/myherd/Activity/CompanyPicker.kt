/*
 * Shows a searchable list of vendors fetched from a server and returns the one the user picks to
 * the calling activity. onCreate sets up the list and starts a LoadCompany background task. That
 * task requests vendors for a category argument, parses the JSON reply into Vendor objects sorted
 * by company name, and on the UI thread stores them in original and hands them to the adapter.
 * Typing in the search action view filters original by company name and location and animates the
 * adapter to the matches, while clearing the query restores the whole list. Picking a vendor
 * through the adapter callback finishes the activity with its id and name as result extras.
 */
package com.apps.intersofteagles.myherd.Activity

import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.apps.intersofteagles.myherd.Adapters.CompanyAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.POJOs.Vendor
import com.apps.intersofteagles.myherd.R
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

import kotlinx.android.synthetic.main.activity_cow_picker.*

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CompanyPicker : BaseActivity(), SearchView.OnQueryTextListener, CompanyAdapter.CompanyListener {

    lateinit var adapter: CompanyAdapter
   /**
    * Full unfiltered vendor list, written only on the UI thread after a load. Filtering reads it
    * but never changes it.
    */
   val original: MutableList<Vendor> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cow_picker)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Select a Vendor"

        // The adapter must exist before LoadCompany starts, because that task's onPreExecute
        // clears it.
        adapter = CompanyAdapter(this, R.drawable.slide1)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        empty.text = empty.text.toString().replace("cow", "disease")
        empty.visibility = View.GONE

        // The empty string arrives as args[0] in doInBackground and is sent as the "category"
        // request parameter.
        LoadCompany().execute("")
    }


    override fun onResume() {
        super.onResume()

    }

    /**
     * Called by CompanyAdapter when a vendor is picked. The caller receives RESULT_OK with "id"
     * set to vendor_id and "name" set to company_name, and both extras are null when cc is null.
     */
    override fun showContacts(cc: Vendor?) {

        val intent = Intent().apply {
            putExtra("id", cc?.vendor_id)
            putExtra("name", cc?.company_name)
        }
        setResult(RESULT_OK, intent)
        finish()

    }

    /**
     * Returning false leaves submit to the SearchView's default handling, since filtering already
     * happens on each keystroke in onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {

        // Filtering runs over the full list in original.
        val filteredModelList = filter(original, newText)

        if (newText != null || "" != newText) {
            // A non-empty query replaces the adapter contents with the matches, while an empty
            // query adds the whole original list back.
            if (newText!!.isNotEmpty()) {
                adapter.animateTo(filteredModelList)
                recycler.scrollToPosition(0)
            } else {
                adapter.addAll(original)
                adapter.notifyDataSetChanged()

            }
        }
        return true

    }


    /**
     * A vendor matches when the lowercased query appears anywhere in "company_name location". For
     * example, query "ac" matches company "Acme" located in "Nairobi" through the text "acme
     * nairobi". Results keep the order of models, which is sorted by company name.
     */
    private fun filter(models: List<Vendor>, query: String?): List<Vendor> {

        var lowerCaseQuery = query!!.toLowerCase()
        val filteredModelList = ArrayList<Vendor>()

        models.forEach {

            val text =
                ((it.company_name!!.toLowerCase() + " ") + it.location!!.toLowerCase())

            if (text.contains(lowerCaseQuery)) {
                // Skips a vendor that is already in the result, so each entry appears once even if
                // models repeats it.
                if (!filteredModelList.contains(it))
                    filteredModelList.add(it)
            }

        }
        return filteredModelList
    }


    /**
     * Each instance runs once per execute call. products keeps the parsed array so that
     * onPostExecute can decide whether to show the empty view.
     */
    inner class LoadCompany : AsyncTask<String, Int, String>() {

        var jParser: JSONParser = JSONParser()

        var products: JSONArray? = null



        /**
         * Runs on the UI thread before the request, so the old list disappears and the progress
         * indicator shows while loading.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            showProgress()
            adapter.clear()
            adapter.notifyDataSetChanged()
            Toast.makeText(this@CompanyPicker, "Please wait..", Toast.LENGTH_LONG).show()

        }

        override fun doInBackground(vararg args: String): String? {

            val params = ArrayList<NameValuePair>()
            params.add(BasicNameValuePair("category",args[0]))

            val json = jParser.makeHttpRequest(
                C.vendors_url, "GET",
                params
            )

            if (json != null) {
                try {
                    Log.e("All Products: ", json.toString())
                } catch (e: Exception) {

                }

                try {

                    val success = json.getInt("success")

                    val baseContacts = ArrayList<Vendor>()

                    // Only a reply whose success value is 1 fills the list. Any other value leaves
                    // products null and the adapter empty.
                    if (success == 1) {
                        products = json.getJSONArray("organizations_list")

                        // fullList is filled in the same pass as baseContacts and copied into
                        // original on the UI thread. original keeps the full vendor list that an
                        // emptied search query restores.
                        val fullList = ArrayList<Vendor>()

                        for (i in 0 until products!!.length()) {
                            val c = products!!.getJSONObject(i)

                            // Parsing stops early on cancellation, and the vendors parsed so far
                            // are still sorted and handed over.
                            if (isCancelled) {
                                break
                            }

                            val company_name = c.getString("company")
                            val category = c.getString("category")
                            val email = c.getString("email")
                            val proprietor = c.getString("contact_person")
                            val country = c.getString("country")
                            val postal_address = c.getString("postal_address")
                            val city = c.getString("city")
                            val phone_number = c.getString("tel")
                            val mobile = c.getString("mobile")
                            val vendor_id = c.getString("row_id")
                            val website = c.getString("website")
                            // The coordinates fall back to "0.0" when their key is missing or
                            // unreadable. A missing required field, by contrast, throws
                            // JSONException and abandons the whole list.
                            val longitude = try{  c.getString("longitude")} catch(e:Exception){"0.0"}
                            val latitude = try{  c.getString("latitude")} catch(e:Exception){"0.0"}

                            val vendor = Vendor(vendor_id, null ,company_name ,proprietor,phone_number,email,website,city,category,null,country,mobile,longitude,latitude)
                            baseContacts.add(vendor)
                            fullList.add(vendor)

                            Log.e("COORDS", "$company_name >>  lat: $latitude, long: $longitude ")
                            publishProgress(i)

                        }
                        // Both lists hold the same Vendor objects, so sorting each by company_name
                        // gives them the same order.
                        if (baseContacts.size > 1) {
                            baseContacts.sortBy { it.company_name }
                        }

                        if (fullList.size > 1) {
                            fullList.sortBy {it.company_name}
                        }

                        // This runnable is posted to the main thread before doInBackground
                        // returns, so it reaches the main queue ahead of onPostExecute.
                        runOnUiThread {
                            original.clear()
                            original.addAll(fullList)
                            adapter.addAll(baseContacts)
                        }

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // After a parse error the user sees a toast and the adapter stays empty.
                    // products may already be set, so the empty-view check still uses its length.
                    runOnUiThread { Toast.makeText(this@CompanyPicker, "Could not load vendors", Toast.LENGTH_LONG).show() }
                }

            }

            return null
        }


        /**
         * On cancellation only the adapter is redrawn.
         */
        override fun onCancelled(s: String) {
            adapter.notifyDataSetChanged()
        }

        override fun onPostExecute(file_url: String?) {
            // The empty view shows only when the server returned an array with zero entries. A
            // null reply or a success value other than 1 leaves products null, so the view stays
            // hidden.
            empty.visibility = if (products != null && products!!.length() < 1) View.VISIBLE else View.GONE
            hideProgress()
            // The list was filled on the UI thread from the background result. The redraw happens
            // here on the UI thread.
            adapter.notifyDataSetChanged()

        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cow_picker, menu)
        val myActionMenuItem = menu.findItem(R.id.action_search)

        myActionMenuItem.icon =
            IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_search)
                .apply {
                    colorInt = Color.WHITE
                    sizeDp = 25
                }

        // The search item's action view is the SearchView, and this activity receives its query
        // callbacks.
        val searchView = MenuItemCompat.getActionView(myActionMenuItem) as SearchView

        searchView.setOnQueryTextListener(this)
        searchView.gravity = Gravity.TOP

        searchView.queryHint = "Search a vendor.."
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
