/*
 * Shows one vendor's detail screen: the vendor is rebuilt from the launching Intent, its name and
 * website title the toolbar, and four tabbed fragments are placed in a ViewPager. Each fragment is
 * given its own Bundle of the vendor's fields. The LoadDetails task fetches the vendor's orders
 * and catalog entries and adds them to the Orders and Catalog fragments off the main thread. It
 * reports progress to a dialog and tells those fragments' adapters to refresh when it finishes.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.ProgressDialog
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Adapters.HealthPagerAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.Fragment.CompanyCatalog
import com.apps.intersofteagles.myherd.Fragment.CompanyMore
import com.apps.intersofteagles.myherd.Fragment.CompanyOrders
import com.apps.intersofteagles.myherd.POJOs.Catalog
import com.apps.intersofteagles.myherd.POJOs.V_Order
import com.apps.intersofteagles.myherd.POJOs.Vendor
import com.apps.intersofteagles.myherd.R
import com.google.android.material.tabs.TabLayout
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import androidx.appcompat.app.AppCompatActivity
import java.util.ArrayList

class CompanyDetail : AppCompatActivity() {
    /**
     * Assigned in onCreate; initUI, args, LoadDetails and the options menu all read it with !!, so
     * they assume it is non-null.
     */
    var company: Vendor? = null
    var refresh: SwipeRefreshLayout? = null
    var companyCatalog: CompanyCatalog? = null
    var semenCatalog: CompanyCatalog? = null
    var companyOrders: CompanyOrders? = null
    var companyMore: CompanyMore? = null
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null
    var pagerAdapter: HealthPagerAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_detail)
        intent
        // Must run before initUI, because the toolbar title and every args Bundle read from
        // company.
        company = Vendor.fromIntent(intent)
        initUI()
        Handler().postDelayed({ }, 1000)

    }

    fun initUI() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)); supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        // toUpperCase uses the device's default locale.
        supportActionBar!!.title = company!!.company_name.toUpperCase()
        supportActionBar!!.subtitle = company!!.website
        refresh = findViewById(R.id.refresh)
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_layout)
        pagerAdapter = HealthPagerAdapter(supportFragmentManager)

        companyOrders = CompanyOrders()
        // This `args` is the property getter, because the local declared below is not yet in scope.
        // Each call builds a fresh Bundle.
        companyOrders!!.arguments = args
        companyCatalog = CompanyCatalog()
        companyCatalog!!.arguments = args
        semenCatalog = CompanyCatalog()
        // The right-hand args is still the property getter, so this local is a fresh Bundle; the
        // "breed" flag put next reaches only the Semen tab's fragment.
        val args = args
        args.putBoolean("breed", true)
        semenCatalog!!.arguments = args
        companyMore = CompanyMore()
        // this.args is needed because the local args now shadows the property; without it, the
        // More tab would get the Bundle that has "breed" set to true.
        companyMore!!.arguments = this.args

        // The order of addFragment fixes the tab positions: 0 Catalog, 1 Semen, 2 Orders, 3 More.
        // The icon indices below and the position check in onPageSelected rely on this order.
        pagerAdapter!!.addFragment(companyCatalog, "Catalog")
        pagerAdapter!!.addFragment(semenCatalog, "Semen")
        pagerAdapter!!.addFragment(companyOrders, "Orders")
        pagerAdapter!!.addFragment(companyMore, "More")

        viewPager!!.adapter = pagerAdapter
        // Tabs are created here from the adapter's pages, so the getTabAt calls must come after
        // this line; before it they return null and !! throws.
        tabLayout!!.setupWithViewPager(viewPager)

        tabLayout!!.getTabAt(0)!!.setIcon(IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_view_list).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        })
        tabLayout!!.getTabAt(2)!!.setIcon(IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_format_list_numbered).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        })
        tabLayout!!.getTabAt(1)!!.setIcon(IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_face).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        })
        tabLayout!!.getTabAt(3)!!.setIcon(IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_more).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        })
        // A swipe only stops the spinner at once; it does not reload data.
        refresh!!.setOnRefreshListener {
            refresh!!.isRefreshing = false
        }
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Position 3 is the More tab, so its animation runs each time that page becomes
                // selected.
                if (position == 3) {
                    companyMore!!.animate()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Rebuilt on every read from company's current fields, all stored as strings. "name" and
     * "vendor" both hold company_name.
     */
    val args: Bundle
        get() {
            val chatArgs = Bundle()
            chatArgs.putString("vendor_id", company!!.vendor_id)
            chatArgs.putString("contact", company!!.contact_person)
            chatArgs.putString("cat", company!!.category)
            chatArgs.putString("web", company!!.website)
            chatArgs.putString("tel", company!!.tel)
            chatArgs.putString("mobile", company!!.mobile)
            chatArgs.putString("code", company!!.code)
            chatArgs.putString("name", company!!.company_name)
            chatArgs.putString("email", company!!.email)
            chatArgs.putString("loc", company!!.location)
            chatArgs.putString("vendor", company!!.company_name)
            chatArgs.putString("man", company!!.manufacturer)
            return chatArgs
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cooperative, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.details) {
            C.showContacts(company, this)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * onPreExecute runs on the UI thread and empties the two fragments. doInBackground fetches and
     * parses the data and adds items to them. onProgressUpdate moves the dialog's bar.
     * onPostExecute tells both fragments' adapters to refresh.
     */
    inner class LoadDetails : AsyncTask<String?, Int?, String?>() {
        var pDialog: ProgressDialog? = null
        /**
         * Set only when the response has success 1; otherwise it stays 0, and onPostExecute then
         * shows "No records found".
         */
        private var total = 0
        var jParser = JSONParser()
        /**
         * These are assigned only on a successful response, so they are read only inside that
         * branch.
         */
        lateinit var agents_data: JSONArray
        lateinit var orders_data: JSONArray
        lateinit var catalog_data: JSONArray

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        override fun onPreExecute() {
            super.onPreExecute()
            pDialog = ProgressDialog(this@CompanyDetail)
            pDialog!!.setMessage("Connecting. Please wait...")
            pDialog!!.isIndeterminate = false
            pDialog!!.setCancelable(false)
            pDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            pDialog!!.max = 100
            pDialog!!.progress = 0
            // During a swipe refresh the dialog is built but not shown, so the swipe spinner is
            // the only indicator.
            if (!refresh!!.isRefreshing) {
                pDialog!!.show()
            }
            // Clearing first keeps a reload from adding items twice. Any exception here is
            // swallowed, so loading goes on.
            try {
                companyCatalog!!.clear()
            } catch (e: Exception) {
            }
            try {
                companyOrders!!.clear()
            } catch (e: Exception) {
            }
        }

        /**
         * Fetches the vendor's orders and catalog in a background thread
         */
        override fun doInBackground(vararg f_url: String?): String? {
            // Building Parameters
            val params: MutableList<NameValuePair> = ArrayList()
            // The request sends the current user's id under the key C.farmerID and the vendor's id
            // as row_id.
            params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
            params.add(BasicNameValuePair("row_id", company!!.vendor_id))
            C.print(params)
            // getting JSON string from URL
            val json = jParser.makeHttpRequest(C.vendors_url, "GET", params)

            // A null response skips all parsing, so total stays 0 and the empty-result toast
            // appears.
            if (json != null) {
                var size = 0
                var iterator = 0
                // progress counter that runs on across both loops
                var done = 0
                try {
                    Log.i("All Products: ", json.toString())
                } catch (e: Exception) {
                }
                try {
                    val success = json.getInt("success")
                    if (success == 1) {
                        agents_data = json.getJSONArray("field_agents")
                        orders_data = json.getJSONArray("orders_data")
                        catalog_data = json.getJSONArray("catalog_data")
                        // field_agents is counted in total, but no loop here reads it. For
                        // example, with 2 agents, 3 orders and 5 catalog entries, total is 10 and
                        // the last published value is 7, which is 70%.
                        total = agents_data.length() + orders_data.length() + catalog_data.length()
                        // looping through the orders
                        size = orders_data.length()
                        iterator = 0
                        // A missing or mistyped field throws JSONException and ends both loops.
                        // Items already added stay in the fragments.
                        while (iterator < size) {
                            val c = orders_data.getJSONObject(iterator)
                            val organization_id = c.getString("organization_id")
                            // order_id holds the quantity as text, e.g. 3.0 becomes "3.0".
                            val order_id = "" + c.getDouble("quantity")
                            val date = c.getString("date")
                            val item_name = c.getString("item_name")
                            val quantity = c.getDouble("quantity")
                            val order_amount = c.getDouble("total_cost")
                            val order_status = c.getString("delivery_status")
                            val order = V_Order(null, organization_id, order_id, date, item_name, quantity, order_amount, order_status)
                            companyOrders!!.addItem(order)
                            // updating progress bar
                            publishProgress(done)
                            done++
                            iterator++
                        }
                        size = catalog_data.length()
                        iterator = 0
                        while (iterator < size) {
                            val c = catalog_data.getJSONObject(iterator)
                            val organization_id = c.getString("organization_id")
                            // The organization name comes from the vendor held by the activity,
                            // not from the JSON entry.
                            val organization_name = company!!.company_name
                            val item_name = c.getString("item_name")
                            val desc = c.getString("desc")
                            // The price is kept as text, e.g. 150.0 becomes "150.0".
                            val unit_price = "" + c.getDouble("unit_price")
                            val details = Catalog(null, organization_id, organization_name, "", item_name, "", desc, unit_price)
                            companyCatalog!!.addItem(details)
                            // updating progress bar
                            publishProgress(done)
                            done++
                            iterator++
                        }
                    }
                } catch (e: JSONException) {
                    // When the exception comes after total was set, total stays non-zero, so no
                    // empty-result toast is shown even if no items were added.
                    e.printStackTrace()
                }
            }
            // The result is always null; onPostExecute does not use it.
            return null
        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg values: Int?) {
            try {
                // Integer percentage, truncated; e.g. a value of 3 with a total of 8 gives 37. Any
                // exception, including a null value, is caught and ignored.
                val perc = (values[0]!!.toDouble() / total.toDouble() * 100).toInt()
                pDialog!!.progress = perc
                pDialog!!.setMessage("Downloading breeding records..")
            } catch (e: Exception) {
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled. It hides both progress
         * indicators, and failures are ignored.
         */
        override fun onCancelled(s: String?) {
            try {
                pDialog!!.dismiss()
                refresh!!.isRefreshing = false
            } catch (e: Exception) {
            }
        }

        /**
         * After completing background task Dismiss the progress dialog
         */
        override fun onPostExecute(file_url: String?) {
            // total is 0 when the request returned null, when success was not 1, or when all three
            // arrays were empty.
            if (total == 0) {
                Toast.makeText(this@CompanyDetail, "No records found", Toast.LENGTH_SHORT).show()
            }
            refresh!!.isRefreshing = false
            // pDialog is always created in onPreExecute, so dismissing it is valid even when it
            // was never shown.
            pDialog!!.dismiss()
            try {
                // The adapters are told to refresh only here, once every item has been added. A
                // failure on Catalog skips the call for Orders.
                companyCatalog!!.notifyAdapter()
                companyOrders!!.notifyAdapter()
            } catch (e: Exception) {
            }
        }

    }
}
