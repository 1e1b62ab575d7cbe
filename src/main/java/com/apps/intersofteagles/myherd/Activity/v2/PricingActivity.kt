/*
 * Shows the subscription packages as swipeable pages and lets the user upgrade, downgrade or
 * finish paying for one. onCreate sets up the pager, its colour blending and the subscribe button,
 * then loadPackages fetches the package list and fills the adapter with one PricingFragment per
 * package. The shared fields myPlan, package_to_update and paid decide which page opens first,
 * what updateButton shows and whether a payment is started. An upgrade goes through warn1, then
 * upgradePackage, then warn2 when money is still due. Payment results come back through
 * onActivityResult, which refreshes the button on success.
 */
package com.apps.intersofteagles.myherd.Activity.v2

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Fragment.v2.PricingFragment
import com.apps.intersofteagles.myherd.POJOs.Subscription
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Services.Mpesa
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

import java.io.IOException
import java.net.UnknownHostException

import kotlinx.android.synthetic.main.activity_pricing.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PricingActivity: BaseActivity() {
    /**
     * Starts from Utils.checkPayment. It becomes true after a completed subscription check or a
     * successful payment result, and false when an upgrade leaves an amount due.
     */
    var paid = false
    lateinit var pagerAdapter: PagerAdapter
    private val argb = ArgbEvaluator()
    /**
     * Name of the package the user is on, read from the "selected_package" setting. It is compared
     * with page titles, so it must match a package's "package" field exactly.
     */
    var myPlan = "BASIC"
    /**
     * Optional "package" intent extra. When present, it decides which page opens first instead of
     * myPlan.
     */
    var package_to_update:String?= null
    /**
     * Vertical offset in pixels, converted from 100dp in onCreate. hideButton moves the button
     * down by this amount, and showButton animates it back.
     */
    var animateY = 0.toFloat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pricing)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        // Window.statusBarColor exists only from Lollipop on, so the colour blend skips the status
        // bar on older devices.
        val isPostLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        animateY = Utils.dpToPx(100f, this@PricingActivity)
        paid = Utils.checkPayment(dbHandler, settings)
        package_to_update = intent.getStringExtra("package")
        myPlan = settings.getString("selected_package", "BASIC")

        // Colours are picked by page position, not by package name. The first three pages always
        // get basic, silver and gold in that order, whatever packages the server returns.
        val colours = arrayOf(
                ContextCompat.getColor(this, R.color.bg_basic),
                ContextCompat.getColor(this, R.color.bg_silver),
                ContextCompat.getColor(this, R.color.bg_gold))

        pagerAdapter= PagerAdapter(supportFragmentManager, this@PricingActivity)
        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // Blends the current page's colour toward the next one by the scroll fraction. For
                // example, position 0 with offset 0.5 gives a colour halfway between bg_basic and
                // bg_silver. On the last page, or past the third colour, it stays on the last
                // colour.
                val colorUpdate = if (position < pagerAdapter.count - 1 && position < colours.size - 1){
                    argb.evaluate(positionOffset, colours[position], colours[position + 1]) as Int
                }else{
                    colours[colours.size - 1]
                }

                background.setBackgroundColor(colorUpdate)
                tablayout.setSelectedTabIndicatorColor(colorUpdate)
                // Unselected tabs use R.color.selected, and the selected tab takes the blended
                // colour.
                tablayout.setTabTextColors(ContextCompat.getColor(this@PricingActivity, R.color.selected), colorUpdate)

                if (isPostLollipop) {
                    window.statusBarColor = colorUpdate
                }
            }

            // Only called when the page actually changes. The initial selection of page 0 is
            // therefore handled separately in loadPackages.
            override fun onPageSelected(position: Int) {
                updateButton(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        subscribe.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val pageTitle = pagerAdapter.getPageTitle(viewpager.currentItem)
                // A page other than the current plan asks for confirmation before upgrading. The
                // current plan's page instead checks what is still owed.
                if (myPlan != pageTitle){
                    warn1(pagerAdapter.getPageTitle(viewpager.currentItem).toString())
                }else {
                    // Only onComplete marks the user as paid and starts a payment for the due
                    // amount. Both the incomplete and failed outcomes show the pay-remaining dialog
                    // with their due amount.
                    checkSubscription(
                            onComplete = { due ->
                                paid = true
                                makePayment(Utils.getAccountRef(MDate(), settings),
                                        due.toString(), "$pageTitle Package",
                                        false, "smart_cow", settings.getString("mobile", null)!!, true, false)
                            },
                            onIncomplete = {due -> warn2(pageTitle as String, due) },
                            onFailure = { due -> warn2(pageTitle as String, due) })
                }
            }
        })
        loadPackages()
    }

    /**
     * Sets the button from the page title. The current plan shows "COMPLETE PAYMENT" in secondary
     * style. Any other page shows an action button that slides into view.
     */
    fun updateButton(position: Int){
        val pageTitle = pagerAdapter.getPageTitle(position)
        if (myPlan == pageTitle){
            subscribe.text = "COMPLETE PAYMENT"
            subscribe.setBackgroundResource(R.drawable.btn_secondary)
            subscribe.setTextColor(ContextCompat.getColor(this, android.R.color.black))
        }else{
            // Every package except BASIC counts as an upgrade. For example, page "GOLD" shows
            // "UPGRADE TO GOLD", and page "BASIC" shows "DOWNGRADE TO BASIC".
            subscribe.text = if (pageTitle != "BASIC") "UPGRADE TO $pageTitle" else "DOWNGRADE TO $pageTitle"
            subscribe.setBackgroundResource(R.drawable.btn_action)
            subscribe.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            showButton()
        }
    }

    /**
     * Sends a GET with farmerID and the chosen package. On success, it stores the returned
     * subscriptions and package data, then reloads myPlan from settings. This is why updateButton
     * afterwards can switch the current page to "COMPLETE PAYMENT".
     */
    private fun upgradePackage(package_:String){
        val client: OkHttpClient = OkHttpClient()
        val url = HttpUrl.parse("https://www.${MainActivity.URL}.appspot.com/android_upgrade_farmer_package")
        val req = url!!.newBuilder()
        req.addQueryParameter("farmerID", MainActivity.USER_ID)
        req.addQueryParameter("package", package_)
        val request = Request.Builder()
                .url(req.build())
                .addHeader("content-type", "application/json")
                .build()

        showProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Confirmation failure", e.message, e)
                hideProgress()
                runOnUiThread {
                    toast("Failed, Try again")
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {

                // This callback runs on an OkHttp background thread, so all view and dialog work
                // below is posted with runOnUiThread.
                val resp = response.body()!!.string()
                Log.e("PACKAGES RESPONSE", resp)

                val gson = Gson()
                try {
                    var response = gson.fromJson(resp, JsonObject::class.java)
                    runOnUiThread {
                        hideProgress()
                        // A missing "success" field is treated as failure, the same as any value
                        // other than 1.
                        if (response.get("success") != null && response.get("success").asInt == 1){
                            val farmerData = response.get("packages_data").asJsonObject
                            val payments = response.get("payments_data").asJsonArray
                            val paymentsList = ArrayList<Subscription>()
                            val bill = response.get("bill").asFloat
                            val amountPaid = response.get("amount_paid").asFloat

                            for (payment in payments){
                                paymentsList.add(gson.fromJson(payment, Subscription::class.java))
                            }

                            // Each payment object is parsed into a Subscription and saved locally
                            // before the package settings are updated.
                            for (payment in paymentsList){
                                dbHandler.addSubscription(payment)
                            }

                            val editor = settings.edit()

                            Utils.savePackagesData(farmerData, this@PricingActivity, editor)

                            // Utils.savePackagesData receives the settings editor. myPlan is read
                            // back from settings rather than set from package_, so it reflects
                            // whatever was saved there.
                            myPlan = settings.getString("selected_package", "BASIC") ?: ""
                            // Worked example: bill 1500 with amount_paid 1000 gives due 500, which
                            // opens warn2 with 500.0. A bill that is fully paid or overpaid gives
                            // due of 0 or less and only shows a toast.
                            val due = bill - amountPaid

                            if (due <= 0) {
                                toast("Package Updated Successfully")
                            }else{
                                paid = false
                                warn2(package_, due.toDouble())
                            }
                            // Refreshes the button because myPlan may now equal the title of the
                            // page on screen.
                            updateButton(viewpager.currentItem)
                        } else {
                            toast("Failed to Upgrade")
                        }
                    }
                }catch (e: JsonSyntaxException){
                    runOnUiThread {
                        toast("Failed to load, please try again")
                    }
                }
            }
        })
    }

    /**
     * Confirmation dialog. Only the UPGRADE button starts upgradePackage, and CANCEL just closes
     * the dialog.
     */
    fun warn1(package_: String){
        AlertDialog.Builder(this)
                .setTitle("Are you sure?")
                .setMessage("By upgrading to a different package, you will receive more services")
                .setPositiveButton("UPGRADE"){ p0, p1 ->
                    upgradePackage(package_)
                }
                .setNegativeButton("CANCEL"){ p0, p1 ->
                }
                .create()
                .show()
    }

    /**
     * Offers payment of the remaining amount. The amount is passed to makePayment as
     * Double.toString, for example 500.0 becomes "500.0". Both this dialog and the subscribe click
     * require a "mobile" value in settings, because of the !! on it.
     */
    fun warn2(package_: String, amount:Double){
        AlertDialog.Builder(this)
                .setTitle("Success")
                .setMessage("You have been upgraded to $package_. Please proceed to pay the remaining amount")
                .setPositiveButton("MAKE PAYMENT"){ p0, p1 ->
                    makePayment(Utils.getAccountRef(MDate(), settings),
                            amount.toString(), "Upgrade To $package_",
                            false, "smart_cow", settings.getString("mobile", null)!!,
                            true, false)
                }
                .create()
                .show()
    }

    private fun loadPackages(){
        val client: OkHttpClient = OkHttpClient()

        // Requests the package list for the current farmer. Each returned entry becomes one page,
        // titled by its "package" field.
        val url = HttpUrl.parse("https://www.${MainActivity.URL}.appspot.com/android_smartcow_packages")
        val req = url!!.newBuilder()

        req.addQueryParameter("farmerID", MainActivity.USER_ID)

        val request = Request.Builder()
                .url(req.build())
                .addHeader("content-type", "application/json")
                .build()

        showInitialProgress()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Confirmation failure", e.message, e)

                // Views may only be touched on the UI thread
                runOnUiThread {
                    if (e is UnknownHostException){
                        showError("Could not connect to the internet. Please check your connection and try again")
                    }else{
                        showError(e.localizedMessage)
                    }
                }

                runOnUiThread {
                    toast("Failed, Try again")
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val resp = response.body()!!.string()
                Log.e("PACKAGES RESPONSE", resp)
                val gson = Gson()
                // A body that is not valid JSON becomes null. That makes it take the same error
                // path as a response whose "success" is not 1.
                val response = try { gson.fromJson(resp, JsonObject::class.java) } catch (e: JsonSyntaxException) { null }
                runOnUiThread {
                    if (response != null && response.get("success") != null && response.get("success").asInt == 1){
                        hideInitialProgress()
                        val farmerData = response.get("packages_data").asJsonArray

                        var index = 0
                        // Chooses the page to open. With no package_to_update, it is the page
                        // matching myPlan; otherwise it is the page matching package_to_update.
                        // Example: pages BASIC, SILVER, GOLD with myPlan "SILVER" give index 1,
                        // but package_to_update "GOLD" gives index 2. If nothing matches, index
                        // stays 0.
                        for ((i, v) in farmerData.withIndex()){
                            val package_ = v.asJsonObject.get("package").asString
                            pagerAdapter.addFrag(PricingFragment.newInstance(v.toString()), package_)
                            if (package_ == myPlan && package_to_update == null){
                                index = i
                            }else if (package_ == package_to_update){
                                index = i
                            }
                        }

                        pagerAdapter.notifyDataSetChanged()
                        // Selects the page after a 500 ms delay, once the adapter has its new
                        // fragments. Setting page 0 when it is already current fires no
                        // onPageSelected, so updateButton is called directly in that case.
                        Handler().postDelayed({
                            viewpager?.setCurrentItem(index, true)
                            if (index == 0){
                                updateButton(index)
                            }
                        }, 500)
                    } else {
                        toast("Failed to load Packages")
                        showError("Failed to load Packages")
                    }
                }
            }
        })
    }

    fun showInitialProgress(){
        progressView.visibility = View.VISIBLE
    }

    /**
     * Errors are shown as red text in msg rather than in a dialog.
     */
    fun showError(message: String){
        msg.text = message
        msg.setTextColor(Color.RED)
    }

    /**
     * Reveals the package views, the subscribe button and the icon once packages have loaded.
     */
    fun hideInitialProgress(){
        progressView.visibility = View.GONE
        views.visibility = View.VISIBLE
        subscribe.visibility = View.VISIBLE
        icon.visibility = View.VISIBLE
    }

    /**
     * Moves the button down by animateY pixels. showButton animates it back to about 0.
     */
    private fun hideButton() {
        subscribe!!.translationY = animateY
    }

    /**
     * The overshoot interpolator makes the button slide slightly past its resting place before
     * settling.
     */
    private fun showButton() {
        subscribe!!.animate()
                .translationY(1f)
                .setDuration(500).interpolator = OvershootInterpolator()
    }

    /**
     * Handles only Mpesa results that returned RESULT_OK; every other result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Mpesa.MPESA_REQUESTCODE && resultCode == Activity.RESULT_OK){
            // A result without a "state" extra is treated as pending.
            val status = data?.getIntExtra("state", Mpesa.STATE_PENDING)
            val amount = data?.getStringExtra("amount")
            val checkout_id = data?.getStringExtra("checkout_id")
            val message = data?.getStringExtra("msg")
            if (status != null && status == Mpesa.STATE_SUCCESS){
                paid = true
                toast("Package Updated Successfully")
                updateButton(viewpager.currentItem)
            } else if (status != null && status == Mpesa.STATE_PENDING){
            }else if (message != null){
                toast(message)
            }
        }
    }
}
