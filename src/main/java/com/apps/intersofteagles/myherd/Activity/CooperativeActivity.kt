/*
 * Shows one vendor, read from the launching intent, as a five-tab pager, and fills its supply and
 * payments tabs from a single GET request to the cooperatives endpoint. onCreate reads the Vendor
 * and initUI builds the fragments, which all get the same argument Bundle. One second later the
 * first LoadDetails runs, and each pull-to-refresh starts another. Each task clears two fragments
 * on the main thread, parses four JSON arrays in the background while reporting progress, then
 * hands the collected items to the fragments in onPostExecute. Most members use !!, so company and
 * the views must be set before any load runs.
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
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.apps.intersofteagles.myherd.Adapters.HealthPagerAdapter
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.Fragment.CompanyCatalog
import com.apps.intersofteagles.myherd.Fragment.CompanyContacts
import com.apps.intersofteagles.myherd.Fragment.CompanyMore
import com.apps.intersofteagles.myherd.Fragment.CompanyOrders
import com.apps.intersofteagles.myherd.Fragment.Coop_MilkPayments
import com.apps.intersofteagles.myherd.Fragment.Coop_MilkReceived
import com.apps.intersofteagles.myherd.POJOs.CPayments
import com.apps.intersofteagles.myherd.POJOs.Catalog
import com.apps.intersofteagles.myherd.POJOs.Milk_received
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

class CooperativeActivity : AppCompatActivity() {
    
    var viewPager: ViewPager? = null
    var tabLayout: TabLayout? = null
    var refresh: SwipeRefreshLayout? = null
    /**
     * Null until onCreate reads the intent. initUI, arfs and LoadDetails all dereference it with
     * !!, so it must be assigned before any of them runs.
     */
    var company: Vendor? = null
    // Built on first use, once company has been read from the intent
    val args: Bundle by lazy { arfs }
    
    
    var pagerAdapter: HealthPagerAdapter? = null
    var companyContacts: CompanyContacts? = null
    var  companyOrders: CompanyOrders? = null
    var  coop_milkPayments: Coop_MilkPayments? = null
    var coop_milkReceived: Coop_MilkReceived? = null
    var companyCatalog: CompanyCatalog? = null
    var companyMore: CompanyMore? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cooperative)
        company = Vendor.fromIntent(intent)
        initUI()
        
        
        // The no-argument Handler binds to the main looper, because onCreate runs there. The
        // spinner is turned on before execute, so onPreExecute sees isRefreshing and this first
        // load shows no dialog.
        Handler().postDelayed(
            {
                refresh!!.isRefreshing = true
                LoadDetails().execute()
            },
            1000 // value in milliseconds
        )

    }
    
    fun initUI(){
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.title = company!!.company_name
        supportActionBar!!.subtitle = company!!.website

        refresh =  findViewById<View>(R.id.v_refresh_green) as SwipeRefreshLayout
        viewPager = findViewById<View>(R.id.v_viewpager) as ViewPager
        tabLayout = findViewById<View>(R.id.v_tabs) as TabLayout
        
        
        // The order of the addFragment calls below sets the tab positions that getTabAt uses: 0
        // Catalog, 1 Orders, 2 Supply, 3 Payments, 4 More.
        pagerAdapter =
            HealthPagerAdapter(supportFragmentManager)
        companyContacts = CompanyContacts()
        // The first read of args here builds the lazy Bundle, so company must already be non-null.
        // Every fragment then receives that same Bundle instance.
        companyContacts!!.arguments = args
        companyOrders = CompanyOrders()
        companyOrders!!.arguments = args
        coop_milkPayments = Coop_MilkPayments()
        coop_milkPayments!!.arguments = args
        coop_milkReceived = Coop_MilkReceived()
        coop_milkReceived!!.arguments = args
        companyCatalog = CompanyCatalog()
        companyMore = CompanyMore()
        companyMore!!.arguments = args
        companyCatalog!!.arguments = args
        pagerAdapter!!.addFragment(companyCatalog, "Catalog")
        pagerAdapter!!.addFragment(companyOrders,"Orders")
        pagerAdapter!!.addFragment(coop_milkReceived, "Supply")
        pagerAdapter!!.addFragment(coop_milkPayments,"Payments")
        pagerAdapter!!.addFragment(companyMore, "More")
        viewPager!!.adapter = pagerAdapter
        tabLayout!!.setupWithViewPager(viewPager)

        // getTabAt(...)!! throws if the adapter has fewer tabs than the index used, so these five
        // calls depend on the five fragments added above.
        tabLayout!!.getTabAt(0)!!.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_view_list).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
         tabLayout!!.getTabAt(1)!!.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_format_list_numbered).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
         tabLayout!!.getTabAt(2)!!.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_filter_list).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
         tabLayout!!.getTabAt(3)!!.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_money).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }
         tabLayout!!.getTabAt(4)!!.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_more).apply {
            colorInt = Color.WHITE
            sizeDp = 25
        }


        // Each pull creates a new task, so milkItems, paymentItems and total start empty and zero
        // on every refresh.
        refresh!!.setOnRefreshListener { LoadDetails().execute() }

        companyMore!!.hideDis()

    }

    /**
     * Copies ten company fields into a new Bundle under eleven short keys; company_name is stored
     * twice, as "name" and as "vendor". Every read of this getter builds a fresh Bundle, but args
     * caches the first one.
     */
    private val arfs: Bundle
        get() {
            val args = Bundle()
           args.putString("vendor_id",company!!.vendor_id)
            args.putString("contact",company!!.contact_person)
            args.putString("cat",company!!.category)
            args.putString("web",company!!.website)
            args.putString("tel",company!!.tel)
            args.putString("code",company!!.code)
            args.putString("name",company!!.company_name)
            args.putString("vendor",company!!.company_name)
            args.putString("email",company!!.email)
            args.putString("loc",company!!.location)
            args.putString("man",company!!.manufacturer)
            return args
        }

    

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cooperative, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.details ->{
                // After showing the contacts, the method still falls through to super and returns
                // its result.
                C.showContacts(company,this)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    inner class LoadDetails : AsyncTask<String, Int, String>() {

        /**
         * The sum of the four array lengths. It stays 0 if the response is null, if success is not
         * 1, or if any of the four arrays is missing, and onPostExecute then shows the "No records
         * found" toast.
         */
        private var total = 0

        var pDialog: ProgressDialog? = null
        var jParser = JSONParser()

        lateinit var milk_data: JSONArray
        lateinit var orders_data: JSONArray
        lateinit var payments_data: JSONArray
        lateinit var catalog_data: JSONArray

        private val milkItems = ArrayList<Milk_received>()
        private val paymentItems = ArrayList<CPayments>()

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        override fun onPreExecute() {
            super.onPreExecute()
            pDialog = ProgressDialog(this@CooperativeActivity)
            pDialog!!.setMessage("Connecting. Please wait...")
            pDialog!!.isIndeterminate = false
            pDialog!!.setCancelable(false)
            pDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            pDialog!!.max = 100
            pDialog!!.progress = 0
            // The dialog appears only when the swipe spinner is not already running. dismiss is
            // called later in either case.
            if (!refresh!!.isRefreshing) pDialog!!.show()
            try {
                // Each clear failure is swallowed on its own, so a fragment that throws keeps its
                // old items while the load still goes ahead. The catalog and orders tabs load and
                // clear their own lists.
                coop_milkReceived!!.clear()
            }catch (e : Exception){
            }
            try {
                coop_milkPayments!!.clear()
            }catch (e : Exception){
            }
        }

        /**
         * Loads the cooperative's records in background thread
         */
        override fun doInBackground(vararg args: String): String? {

            // The vendor_id is sent twice, once as row_id and once as cooperative_id, together
            // with the user id under the key held in C.farmerID.
            val params: MutableList<NameValuePair> = ArrayList()
            params.add(BasicNameValuePair(C.farmerID, MainActivity.USER_ID))
            params.add(BasicNameValuePair("row_id", company!!.vendor_id))
            params.add(BasicNameValuePair("cooperative_id", company!!.vendor_id))


            C.print(params)
            val json =jParser.makeHttpRequest(C.cooperatives_url, "GET", params)
            // Check your log cat for JSON response
            if (json != null) {
                try {
                    Log.i("All Products: ", json.toString())
                }catch (e : java.lang.Exception){

                }

                try {
                    // getInt throws JSONException if "success" is absent. The catch below handles
                    // it, and total stays 0.
                    val success = json.getInt("success")

                    if (success == 1) {

                        milk_data =json.getJSONArray("milk_data")
                        orders_data =json.getJSONArray("orders_data")
                        payments_data =json.getJSONArray("payments_data")
                        catalog_data =json.getJSONArray("catalog_data")

                        // Example: with 3 milk, 2 order, 4 payment and 1 catalog rows, total is 10
                        // and the progress values run from 0 to 9.
                        total = milk_data.length()
                        total += orders_data.length()
                        total += payments_data.length()
                        total += catalog_data.length()
                        var m = 0
                        run {
                            m = 0
                            while (m < milk_data.length()) {
                                val newS = milk_data.getJSONObject(m)
                                val transporter = newS.getString("transporter")
                                val date = newS.getString("date")
                                val quantity = newS.getDouble("quantity").toString()+""

                                // The quantity is the text of a Double, so a JSON 12 becomes
                                // "12.0". The last argument is always "0".
                                val milkR = Milk_received(transporter,date,quantity,"0")
                                // Items are collected here and handed to the fragments in
                                // onPostExecute, where the adapters are notified once.
                                milkItems.add(milkR)
                                publishProgress(m)
                                m++
                            }
                        }
                        // After the milk loop, m equals milk_data.length(). Order progress
                        // therefore continues from there: in the example above, orders publish 3
                        // and 4.
                        val offset: Int = m
                        m = 0
                        while (m < orders_data.length()) {
                            val newS = orders_data.getJSONObject(m)

                            val organisation_id = newS.getString("organization_id")
                            val order_id = newS.getDouble("quantity").toString()+""
                            val date = newS.getString("date")
                            val item_name = newS.getString("item_name")
                            val quantity =  newS.getDouble("quantity")
                            val total_cost =  newS.getDouble("total_cost")
                            val delivery_status = newS.getString("delivery_status")

                            val order = V_Order(null,organisation_id,order_id,date,item_name, quantity, total_cost, delivery_status)
                            publishProgress(m + offset)
                            m++
                        }
                        // The payment and catalog loops both advance offset2. In the example,
                        // payments publish 5 to 8 and the catalog publishes 9.
                        var offset2: Int = m + offset
                        m =0
                        while (m < payments_data.length()) {
                            // A missing or non-numeric amount_paid becomes 0.0 instead of stopping
                            // the load. A missing date or ref throws JSONException, which ends all
                            // remaining parsing, but the items already collected are kept.
                            val amount_paid = try {
                                payments_data.getJSONObject(m).getDouble("amount_paid")
                            }catch (e : Exception){
                                0.0
                            }
                            val date = payments_data.getJSONObject(m).getString("date")
                            // The organisation shown on each payment comes from the company, not
                            // from the response.
                            val org = company!!.company_name
                            val amount = amount_paid.toString()
                            val ref =payments_data.getJSONObject(m).getString("ref")

                            val objec = CPayments(date, org,amount,ref)
                            paymentItems.add(objec)
                            publishProgress(offset2++)
                            m++
                        }
                        m = 0
                        while (m < catalog_data.length()) {
                            val newS = catalog_data.getJSONObject(m)

                            val organisation_id = newS.getString("organization_id")
                            val organisation_name = company!!.company_name
                            val item_name = newS.getString("item_name")
                            val desc = newS.getString("desc")
                            val unit_price =  newS.getDouble("unit_price").toString()+""
                            val order = Catalog(null,organisation_id,organisation_name,"",item_name, "", desc, unit_price)
                            publishProgress(offset2++)
                            m++
                        }

                    }
                } catch (e: JSONException) {
                    // Any JSON error ends parsing at that point. doInBackground still returns
                    // null, and onPostExecute runs with whatever was collected.
                    e.printStackTrace()
                }

            }

            return null
        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg values: Int?) {
            // setting progress percentage
            try {
                values[0] ?: return
                if (values[0] == null) return
                // The value is divided as a Double, so in the example the last update is 9 / 10 *
                // 100 = 90. The highest value published is total minus one. An exception here,
                // such as a null pDialog, is swallowed.
                pDialog!!.progress = (values[0] !!.toDouble() / total * 100.0).toInt()
                pDialog!!.setMessage("Downloading breeding records..")
            }catch (e: Exception){


            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, so no collected items reach
         * the fragments.
         */
        override fun onCancelled(result: String?) {
            try {
                pDialog!!.dismiss()
                refresh!!.isRefreshing = false
            } catch (e: Exception) {

            }
        }


        /**
         * After completing background task
         * Dismiss the progress dialog
         */
        override fun onPostExecute(file_url: String?) {
            // total counts rows seen, not items delivered. The toast therefore also covers a
            // failed request or a rejected response.
            if(total == 0){
                Toast.makeText(this@CooperativeActivity, "No records found", Toast.LENGTH_SHORT).show()
            }

            refresh!!.isRefreshing = false
            // dismiss the dialog once loading is done
            pDialog!!.dismiss()

                // Runs on the main thread: each collected item is added to its fragment, then all
                // four adapters are notified. The first exception silently skips every step after
                // it.
                try {
                    for (item in milkItems) coop_milkReceived!!.addItem(item)
                    for (item in paymentItems) coop_milkPayments!!.addItem(item)
                    companyCatalog!!.notifyAdapter()
                    companyOrders!!.notifyAdapter()
                    coop_milkPayments!!.notifyAdapter()
                    coop_milkReceived!!.notifyAdapter()

                }catch (e : Exception){
                }


        }
    }
}
