/*
 * Shows vendors fetched from a server by category and, on request, reorders them by distance from
 * the device's position. Each load runs in a background task that fills the CompanyAdapter; the
 * category dialog starts a new load and resets the radio group to its "all" button. Choosing the
 * nearby button checks GPS, opens location settings if it is off, and otherwise builds a location
 * request and starts fused updates. The callback keeps the first fix, stops updates and sorts the
 * loaded vendors by kilometres, and a load that finishes once a fix is known is sorted the same
 * way. onResume creates and stores an order number once and restarts updates after a settings
 * round trip.
 */
package com.apps.intersofteagles.myherd.Activity

import android.Manifest
import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.apps.intersofteagles.myherd.Adapters.CompanyAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.POJOs.Vendor
import com.apps.intersofteagles.myherd.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.appbar.AppBarLayout
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

import java.util.Random

import kotlinx.android.synthetic.main.activity_equipment.*

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONArray
import org.json.JSONException

/**
 * showContacts is this screen's answer to the CompanyAdapter.CompanyListener callback, so the
 * adapter is built with this activity as its first argument.
 */
class EquipmentActivity : BaseActivity(), CompanyAdapter.CompanyListener {

    /**
     * Set in onCreate before the first LoadCompany runs; both the background task and the location
     * callback read and refill it.
     */
    lateinit var adapter:CompanyAdapter
    var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Stays null until createLocationRequest runs through initLocationLogic, and
     * startLocationUpdates passes it as it is.
     */
    private var mLocationRequest: LocationRequest? = null
    /**
     * Read by onResume to decide whether to restart updates. stopLocationUpdates sets it to true
     * while no fix is known and to false once one is.
     */
    private var mRequestingLocationUpdates: Boolean = false
    /**
     * Holds the first fix from the callback. getDistance dereferences it with !!, so any distance
     * sort needs it set first.
     */
    var lastKnownLocation: Location? = null
    var mLocationCallback:LocationCallback? = null
    /**
     * Milliseconds, so 1000 * 30 = 30000 ms between requested updates.
     */
    private val UPDATE_INTERVAL = 1000 * 30  /* 30 secs */
    /**
     * 1000 * 10 = 10000 ms, the shortest gap allowed between deliveries.
     */
    private val FATEST_INTERVAL = 1000 * 10  /* 10 secs */
    /**
     * Metres of movement needed before a new update, passed as smallestDisplacement.
     */
    private val DISPLACEMENT = 100
    var order_no: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equipment)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar?.setNavigationOnClickListener({

            finish()
        })

        progressDialog.setCancelable(true)
        adapter = CompanyAdapter(this,R.drawable.slide1)
        recycler.adapter = adapter
        recycler.setHasFixedSize(false)
        app_bar_layout.addOnOffsetChangedListener(object :AppBarLayout.OnOffsetChangedListener{
            // verticalOffset is 0 when the bar is fully expanded and reaches minus
            // totalScrollRange when it is fully collapsed. With a range of 300, an offset of -300
            // gives 300 - 300 = 0, so the title shows and the search card fades and shrinks.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

                // Scroll Range will change when scrolled
                if (Math.abs(verticalOffset) - appBarLayout!!.totalScrollRange == 0) {
                    //  Collapsed

                    collapsing_toolbar.title = "Buy Equipment"
                    //hide search card
                    search_card.animate().alpha(0.0f).setDuration(200).scaleY(0.1f).setInterpolator(AccelerateInterpolator())


                } else {
                    //Expanded
                    //show card view
                    collapsing_toolbar.title = ""
                    // Any partial offset lands here too, so the card returns as soon as the bar
                    // starts to open.
                    search_card.animate().alpha(1.0f).setDuration(400).scaleY(1.0f).setInterpolator(DecelerateInterpolator())

                }

            }

        })
        search_text.setOnClickListener({
            val intent = Intent(this@EquipmentActivity, SearchActivity::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above the search card is shared with the search screen under the
                // name "searchCard".
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@EquipmentActivity, search_card, "searchCard").toBundle())
            } else {
                startActivity(intent)
            }


        })
        // The tapped index picks the label, and that same text is sent to the server as the
        // category.
        val options = arrayOf<CharSequence>("ALL","DISTRIBUTOR", "FEEDS","AGROVETS","GENETICS","BANK","INSURANCE","EQUIPMENT", "ANIMAL HEALTH","GENERAL")
        val dialog = AlertDialog.Builder(this)
                .setItems(options) { dialog, which ->

                    category.text = options[which]
                    // This fires the radio listener, which ignores every id except nearby. The
                    // list therefore stays in name order after the reload unless a fix is already
                    // known.
                    radios.check(R.id.all)
                    LoadCompany().execute(options[which].toString())
                }.create()
        category.setOnClickListener({

            dialog.show()

        })

        checkforPerms(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
        radios.setOnCheckedChangeListener(object:RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: RadioGroup?, checked: Int) {
                // Only the nearby button acts; returning to another button does not undo a
                // distance sort.
                if (checked==R.id.nearby){
                    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Only the GPS provider is checked, so location turned on without GPS still
                    // leads to the prompt.
                    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {

                        AlertDialog.Builder(this@EquipmentActivity)
                                .setMessage("Please enable location to continue").setTitle("Location")
                                .setPositiveButton("ENABLE", object :DialogInterface.OnClickListener{
                                    override fun onClick(p0: DialogInterface?, p1: Int) {
                                        // Marks the trip to settings so that onResume, when the
                                        // user comes back, checks GPS again and starts updates.
                                        prompting=true
                                        showProgress()
                                        startActivity( Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                    }
                                }).setNegativeButton("CANCEL", object:DialogInterface.OnClickListener{
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                // Cancelling moves the selection back to all, so nearby is not
                                // left checked with no fix coming.
                                radios.check(R.id.all)
                            }

                        }).create().show();
                    } else{
                        toast("Please wait ...")
                        showProgress()
                        // Builds the request and starts updates. The fix then arrives in
                        // mLocationCallback, which hides the progress shown here.
                        initLocationLogic()
                    }

                }
            }

        })

        // The first load always asks for the AGROVETS category.
        LoadCompany().execute("AGROVETS")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(p0: LocationResult?) {

                // The callback acts as a one-shot. The first result ends the progress, records the
                // fix and removes the updates.
                hideProgress()
                lastKnownLocation = p0?.lastLocation
                stopLocationUpdates()

                Log.e("LAST", lastKnownLocation?.latitude.toString() + ' ' +lastKnownLocation?.longitude)
                // An empty list is skipped. If vendors are still loading, onPostExecute sorts them
                // when the load ends.
                if (!adapter.populator.isEmpty()){
                    sortVendors(adapter.populator)
                }
            }
        }


    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any non-empty result starts location, granted or not. Without permission,
        // requestLocationUpdates throws SecurityException, which startLocationUpdates turns into a
        // toast.
        if (grantResults.size != 0){
            initLocationLogic()
        }
    }

    /**
     * Pairs each vendor with its distance in kilometres from lastKnownLocation. A null latitude or
     * longitude counts as 0.0.
     */
    private fun sortVendors(sortable: List<Vendor>) {
        var list = ArrayList<Vendor>(sortable.size)
        for(vendor in sortable){
            list.add(vendor.withDistance( getDistance(
                    vendor.latitude?.toDouble() ?: 0.0, vendor.longitude?.toDouble() ?: 0.0
            )))
        }
        // sortedBy is stable and ascending, so the nearest vendor comes first and equal distances
        // keep their earlier order.
        val sorted = list.sortedBy{it.distance}
        for (vendor in sorted){
            Log.e("DISTANCE", vendor.company_name+": "+vendor.distance)
        }
        adapter.addAll(sorted)
        adapter.notifyDataSetChanged()
    }

    override fun showContacts(company: Vendor) {
        val intent = Intent(this@EquipmentActivity, CompanyDetail::class.java)

        // Each field goes under its own short key, and the receiving screen must read these exact
        // names.
        intent.putExtra("vendor_id", company.vendor_id)
        intent.putExtra("contact",company.contact_person)
        intent.putExtra("cat",company.category)
        intent.putExtra("web",company.website)
        intent.putExtra("tel", company.tel)
        intent.putExtra("mobile",company.mobile)
        intent.putExtra("code",company.code)
        intent.putExtra("name",company.company_name)
        intent.putExtra("email",company.email)
        intent.putExtra("loc",company.location)
        intent.putExtra("man",company.manufacturer)
        startActivity(intent)
    }



    override fun onResume() {
        super.onResume()
        // The order number is created once and reused from settings on every later resume while
        // the stored value exists.
        order_no = settings.getString("order_no", null)
        if (order_no==null){
            order_no = order_no().toString()
            // commit writes synchronously, so the number is stored before the method goes on.
            settings.edit().putString("order_no", order_no).commit()
        }
        // Updates restart after a pause with no fix yet, or after the settings prompt. In both
        // cases GPS must now be on, or the progress is just hidden.
        if (mRequestingLocationUpdates ||prompting){
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                //Do Location error handling here..
                hideProgress()
            }else{
                startLocationUpdates()
            }
            // Cleared so that later resumes do not restart updates only because of an earlier
            // prompt.
            prompting=false
        }

        Log.e("ORDER", order_no ?: "none")
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_inputs, menu)

        // Both menu icons are drawn in white at 25 dp from the icon font and replace whatever the
        // menu resource set.
        menu?.findItem(R.id.orders)?.apply {

            icon = IconicsDrawable(this@EquipmentActivity, MaterialDesignIconic.Icon.gmi_shopping_cart).apply {
                colorInt = Color.WHITE
                sizeDp = 25
            }
        }
        menu?.findItem(R.id.history)?.apply {

            icon = IconicsDrawable(this@EquipmentActivity, MaterialDesignIconic.Icon.gmi_time_restore).apply {
                colorInt = Color.WHITE
                sizeDp = 25
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.orders -> {
                startActivity(Intent(this, OrdersActivity::class.java))
            }
            R.id.history->{

                startActivity(Intent(this@EquipmentActivity, OrderHistory::class.java))
            }
        }

        // Every item reports as handled, including ids that match neither branch.
        return true
    }
    /**
     * nextInt(2) is 0 or 1 and nextInt(10000) is 0 to 9999, so results fall in 10000 to 29999. For
     * example, 1 and 345 give 2 * 10000 + 345 = 20345.
     */
    fun order_no():Int{
        val random = Random(System.currentTimeMillis())
        return (1 + random.nextInt(2))*10000 + random.nextInt(10000)
    }
    /**
     * A runner that fetches and parses one category, given as the first execute argument.
     * onPreExecute and onPostExecute or onCancelled run on the main thread around doInBackground.
     */
    inner class LoadCompany:AsyncTask<String, Int, String>(){

        /**
         * Stays null when there is no response or success is not 1, and onPostExecute then shows
         * the empty-list toast.
         */
        var products:JSONArray? = null
        var jParser = JSONParser()
        override fun doInBackground(vararg params: String): String? {

            val args = ArrayList<NameValuePair>()
            args.add(BasicNameValuePair("category", params[0]))
            // The category travels as one query argument. The reply is read as an object with a
            // success flag and an organizations_list array.
            val json = jParser.makeHttpRequest(C.vendors_url, "GET", args)


            var list = ArrayList<Vendor>()
            // Check your log cat for JSON reponse
            if (json != null) {
                try {
                    Log.e("All Products: ", json.toString())
                } catch (e: Exception) {
                }
                try {

                    // product found
                    // Getting Array of Products
                    val success = json.getInt("success")
                    if (success ==1){
                        products = json.getJSONArray("organizations_list")

                        // looping through All Products
                        val size = products!!.length()
                        // With an empty array the range 0..-1 has no steps, so an empty list is
                        // handed on.
                        for (i in 0..size-1) {

                            val c = products!!.getJSONObject(i)
                            // Cancellation is checked once per entry, so a cancelled task stops
                            // between vendors.
                            if (isCancelled)break
                            // getString throws JSONException when a key is missing. The catch
                            // below then ends the whole parse, and no vendors from this load reach
                            // the adapter.
                            val category = c.getString("category")
                            val website = c.getString("website")
                            val postal = c.getString("postal_address")
                            val tel = c.getString("tel")
                            val location = c.getString("city")
                            val mobile = c.getString("mobile")
                            val country = c.getString("country")
                            val company_name = c.getString("company")
                            val vendor_id = c.getString("row_id")
                            val contact = c.getString("contact_person")
                            val email = c.getString("email")
                            var lon:String
                            var lat:String
                            // Only the coordinates fall back to "0.0" when absent, so a vendor
                            // without them is measured from latitude 0, longitude 0.
                            try {

                                lon = c.getString("longitude")
                            }catch (e:Exception){
                                lon = "0.0"
                            }
                            try {
                                lat= c.getString("latitude")

                            }catch (e:Exception){
                                lat = "0.0"
                            }

                            val vendor = Vendor(vendor_id, null, company_name,
                                    contact, tel, email, website, location, category, null,country,
                                    mobile,lon,lat)
                            list.add(vendor)
                            Log.e("COORDS",company_name+" >>  lat: "+lat+", long: "+lon+" ")
                            publishProgress(i)

                        }
                        // Names are sorted so the list appears alphabetical until a location sort
                        // replaces that order.
                        if (list.size>1) {
                            list.sortBy { it.company_name }
                        }
                        // This fills the adapter on the main thread. The list is only
                        // redrawn later, in onPostExecute or onCancelled, on the main thread.
                        runOnUiThread { adapter.addAll(list) }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            return null
        }

        /**
         * Hides the loading indicator, if the view is still there, and redraws whatever the
         * adapter holds.
         */
        override fun onCancelled(result: String) {
            try {
                refresh.visibility = View.GONE
            }catch (e:Exception){

            }
            adapter.notifyDataSetChanged()
        }
        override fun onPreExecute() {
            super.onPreExecute()
            // Clearing on the main thread before the background work starts stops the old
            // category's vendors from mixing with the new ones.
            adapter.clear()
            adapter.notifyDataSetChanged()
            refresh.visibility = View.VISIBLE
        }

        override fun onPostExecute(file_url: String?) {
            // Both a missing array and an empty one give the same toast.
            if (products != null) {
                if (products!!.length()<1){
                    toast("No vendors avaiable")
                }
            } else {
                toast("No vendors avaiable")
            }
            refresh.visibility = View.GONE
            adapter.notifyDataSetChanged()
            // Loads that finish after a fix is known are re-sorted by distance at once, without a
            // new location request.
            if (lastKnownLocation != null){
                sortVendors(adapter.populator)
            }
        }

    }
    private fun startLocationUpdates() {

        try {

            // A null looper delivers the callback on the calling thread's looper, and every caller
            // here is on the main thread.
            fusedLocationClient!!.requestLocationUpdates(mLocationRequest,mLocationCallback, null)
        } catch (e: SecurityException) {
            Toast.makeText(this,"PERMISSION DENIED",Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Stops location updates; updates stay requested while no location is known yet.
     */


    private fun stopLocationUpdates() {

        if (lastKnownLocation == null) {
            mRequestingLocationUpdates = true
        } else {
            mRequestingLocationUpdates = false

        }
        // Removing the callback also ends a request that has not delivered yet. Only the flag set
        // above brings updates back on the next resume.
        fusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }
    private fun togglePeriodicLocationUpdates() {
        // This flips state rather than always starting. If the flag is already true with no fix
        // yet, for example after a stop, this call starts updates again.
        if (!mRequestingLocationUpdates || lastKnownLocation == null) {
            mRequestingLocationUpdates = true
            startLocationUpdates()
        } else {
            mRequestingLocationUpdates = false
            stopLocationUpdates()
        }
    }

    private fun createLocationRequest() {
        Log.e("GPS DEBUG", "Creating a location request")
        // The request is rebuilt on each initLocationLogic call instead of reused.
        mLocationRequest = LocationRequest().apply {
            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            interval = UPDATE_INTERVAL.toLong()

            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            fastestInterval = FATEST_INTERVAL.toLong()

            // High accuracy asks for the most precise source available, such as GPS.
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY


            smallestDisplacement = DISPLACEMENT.toFloat()
        }


        Log.e("GPS DEBUG", "Done creating a location request")
    }

    var prompting = false

    /**
     * The request must exist before the toggle can start updates, so the two steps run in this
     * order.
     */
    internal fun initLocationLogic() {
        createLocationRequest()
        togglePeriodicLocationUpdates()
    }

    override fun onPause() {
        super.onPause()

        // Updates end whenever the screen leaves the foreground. With no fix yet the flag stays
        // true, so onResume requests them again.
        stopLocationUpdates()
    }

    val INITIAL_ZOOM = 10f
    val nairobi = LatLng(-1.2834, 36.8219)

    /**
     * Straight-line distance from the last fix to the given point, in kilometres.
     */
    private fun getDistance(latitude:Double, longitude:Double): Double {


        var locationA = Location("Hardware")

        locationA.latitude = lastKnownLocation!!.latitude
        locationA.longitude = lastKnownLocation!!.longitude
        var locationB = Location("Hardware")
        locationB.latitude = latitude
        locationB.longitude = longitude

        // distanceTo returns metres as a Float, so 2500 m becomes 2.5 km.
        return (locationA.distanceTo(locationB) / 1000).toDouble()
    }
}
