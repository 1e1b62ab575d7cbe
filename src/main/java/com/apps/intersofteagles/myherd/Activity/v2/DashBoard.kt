/*
 * Hosts the main dashboard: five bottom tabs share one fragment container, a side drawer shows the
 * user's header, and an upload panel shows one progress checkbox per ViewContext. onCreate copies
 * stored settings into MainActivity's static fields, builds the views, fills the drawer header and
 * caches an advert. It then selects the tab passed in the intent, which runs the bottom-navigation
 * listener and loads that fragment. Every onStart writes the messaging regId to Firebase, checks
 * payment, schedules a repeating alarm and calls BackThreads.deleteThread. Connection callbacks
 * from the base activity start the upload of unsent data, which runs at most once per activity
 * instance.
 */
package com.apps.intersofteagles.myherd.Activity.v2

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat

import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.PostTopic
import com.apps.intersofteagles.myherd.Activity.SignIn
import com.apps.intersofteagles.myherd.Activity.SubscribeActivity
import com.apps.intersofteagles.myherd.Commoners.AlarmReceiver
import com.apps.intersofteagles.myherd.Commoners.BackThreads
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.BottomNavigationBehavior
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.ForceUpdateChecker
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Fragment.DiscussionsFragment
import com.apps.intersofteagles.myherd.Fragment.KPIsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.AdsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.ExtrasFragment
import com.apps.intersofteagles.myherd.Fragment.v2.HomeCharts
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment
import com.apps.intersofteagles.myherd.Fragment.v2.MyProfileFragment
import com.apps.intersofteagles.myherd.Models.v2.Advert
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_dash_board.*

import java.util.Calendar

class DashBoard : BaseActivity(), ForceUpdateChecker.OnUpdateNeededListener, AdsFragment.AdListener {


    /**
     * Replaced in onCreate by the stored "lastUploaded" time, so the initial value is only used
     * before onCreate.
     */
    private var lastUploadCheck: Long = System.currentTimeMillis()
    /**
     * Filled in initData from the "trial" setting, defaulting to true when nothing is stored.
     */
    private var trial = false
    /**
     * Set after the first upload so later connection changes in the same instance do not upload
     * again.
     */
    private var dataUploaded = false

    /**
     * onStart runs every time the activity becomes visible, so this flag limits the subscription
     * request to once per instance.
     */
    private var paymentChecked = false

    /**
     * The FAB is shown only on the chats tab. Each known item builds a new fragment and replaces
     * the container, using the item title as the fragment tag. Unknown ids return false, so the
     * selection does not change.
     */
    private val onBottomNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        if (item.itemId == R.id.navigation_chats) {
            fab.show()
        } else {
            fab.hide()
        }
        when(item.itemId){
            R.id.navigation_profile ->{
                switchTo(MyProfileFragment(), item.title.toString())
            }
            R.id.navigation_stats ->{
                switchTo(KPIsFragment(), item.title.toString())
            }
            R.id.navigation_home ->{
                switchTo(HomeFragment(), item.title.toString())
            }
            R.id.navigation_chats ->{
                switchTo(DiscussionsFragment(), item.title.toString())

            }
            R.id.navigation_extras ->{
                switchTo(ExtrasFragment(), item.title.toString())

            }
            else -> return@OnNavigationItemSelectedListener false
        }
        return@OnNavigationItemSelectedListener true
    }
    /**
     * Drawer items only close the drawer and report the item as handled; they do not navigate.
     */
    private val onNavigationItemSelectedListener = NavigationView.OnNavigationItemSelectedListener {
        drawer_layout.closeDrawers()
        true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dash_board)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        MainActivity.USER_ID = settings.getString("farmerID", "").toString()
        MainActivity.URL = settings.getString("mUrl", MainActivity.URL)
        // Any stored URL other than the two listed names counts as custom; a null URL does not.
        MainActivity.CUSTOM = (MainActivity.URL != null && MainActivity.URL != "smart-cow" && MainActivity.URL != "delavalsystem")
        // With no stored value (no upload yet) the first connection uploads.
        lastUploadCheck = settings.getLong("lastUploaded", 0)


        // initUI must run before the tab is selected below, because it registers the listener that
        // loads the fragment.
        initUI()
        initData()
        initAppInfo()
        checkAds()

        // Setting the selected id fires the bottom-navigation listener, so the fragment for the
        // intent's "tabId" is loaded here. Without that extra, home is loaded.
        nav_view.selectedItemId = intent.getIntExtra("tabId", R.id.navigation_home)
        // When an update is required, the checker calls back onUpdateNeeded on this activity.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check()

    }


    private fun uploadUnsentData() {
        if (dataUploaded)
            return
        val now = Calendar.getInstance()
        // Only the hour fields are compared. For example, a last upload at 09:40 and now 12:10
        // gives 12 - 9 = 3, which is not below 3, so the upload runs after 2.5 hours. A last
        // upload at 23:00 with now at 00:30 is on a different DAY_OF_YEAR, so it uploads.
        val last = MDate(lastUploadCheck).cal
        // Skip if the last upload was less than 3 hours ago on the same day
        if(last[Calendar.YEAR] == now[Calendar.YEAR] && last[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR] && now[Calendar.HOUR_OF_DAY]-last[Calendar.HOUR_OF_DAY]<3)
            return
        // The first two lambdas show and hide the upload panel. In the progress callback, viewI
        // indexes the children of uploads_parent. This only lines up because initUI adds one
        // checkbox per ViewContext in values() order.
        DataUtils.uploadUnsent(this,ViewContext.values(),{
            uploader.visibility = View.VISIBLE
        },{
            uploader.visibility = View.GONE
        },{},100){res,viewI,status->
            uploadProgress.progress = res.toInt()
            (uploads_parent.getChildAt(viewI) as AppCompatCheckBox).isChecked=status
            // From the eighth row on, the list scrolls to the bottom of the row five places
            // earlier. For example, viewI = 9 scrolls to the bottom of row 4, which keeps the
            // newest rows in view.
            if (viewI>6){
                val view = uploads_parent.getChildAt(viewI-5) as AppCompatCheckBox
                upload_scroller.smoothScrollTo(0, view.bottom)

            }
        }
        // The timestamp and the flag are written right after uploadUnsent returns, without waiting
        // for its finish callback.
        settings.edit().putLong("lastUploaded", System.currentTimeMillis()).apply()
        dataUploaded = true
    }
    /**
     * Every change to connected tries an upload; the checks inside uploadUnsentData decide whether
     * it actually runs.
     */
    override fun onConnectionChanged(isConnected: Boolean) {
        super.onConnectionChanged(isConnected)
        if (isConnected)uploadUnsentData()
    }

    /**
     * The dialog cannot be cancelled. UPDATE opens the URL and finishes the activity only when the
     * URL is non-null. "No, thanks" closes every activity in the task through finishAffinity.
     */
    override fun onUpdateNeeded(updateUrl: String?) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("New version available")
            .setCancelable(false)
            .setIcon(R.drawable.cow)
            .setMessage("Please update the app from play store to continue.")
            .setPositiveButton("UPDATE"
            ) { _, _ ->
                if (updateUrl != null) {
                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(marketIntent)
                    finish()
                }
            }
            .setNegativeButton("No, thanks"
            ) { _, _ -> finishAffinity()
            }.create()
        dialog.show()
    }

    private fun initUI() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_drawer)
        toolbar.setNavigationOnClickListener {
            drawer_layout.openDrawer(GravityCompat.START)
        }
        // One non-focusable checkbox per ViewContext, labelled with the value and tagged with it.
        // The upload progress callback ticks these by child index.
        ViewContext.values().forEach {
            val cb = AppCompatCheckBox(this)
            cb.isFocusable = false
            cb.buttonDrawable = ContextCompat.getDrawable(this, R.drawable.ic_upload_check)
            cb.text = it.toString()
            cb.tag = it
            cb.setPadding(Utils.dpToPx(16f,this).toInt(), 0,0 , 0)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = Utils.dpToPx(16f,this).toInt()
            uploads_parent.addView(cb,params)
        }

        cancel.setOnClickListener {
            uploader.visibility = View.GONE
        }
        nav_view.setOnNavigationItemSelectedListener(onBottomNavigationItemSelectedListener)
        navigation_view.setNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // The behaviour attached to the bottom bar is given the FAB, so it can react together with
        // the bar.
        val layoutParams = nav_view.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = BottomNavigationBehavior(fab)
        // Hidden at start; the bottom-navigation listener shows it again only on the chats tab.
        fab.hide()
        fab.setOnClickListener {
            goTo(PostTopic::class.java)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        val headerView = navigation_view.getHeaderView(0)
        val name = headerView.findViewById<TextView>(R.id.display_name)
        // The two names are joined with a space, so a missing middle name leaves a trailing space.
        name.text = "${settings.getString("first_name","")} ${settings.getString("middle_name","")}"
        val farmName = headerView.findViewById<TextView>(R.id.farm_name)
        // Falls back to the stored mobile number when no farm name is saved.
        farmName.text = settings.getString("farm",settings.getString("mobile",""))
        C.loadUserPhoto(MainActivity.USER_ID, headerView.findViewById<ImageView>(R.id.profile_image),false)
        trial = settings.getBoolean("trial",true)
    }


    /**
     * Finds the home fragment by the same title tag that switchTo used, and makes it show
     * HomeCharts. If another tab is showing, the safe cast gives null and nothing happens; any
     * exception is ignored.
     */
    override fun onDismiss() {
        try {
            (supportFragmentManager.findFragmentByTag(
                (nav_view.menu.findItem(R.id.navigation_home)).title.toString()
            ) as? HomeFragment)?.switchTo(HomeCharts(),"charts")

        }catch (ignored:Exception){}
    }


    fun switchTo(fragment:BaseFragment, tag:String?) {
        // replace removes whatever fragment is in the container, and commit schedules the change
        // rather than running it at once.
        supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment, tag).commit()
    }



    override fun onStart() {
        super.onStart()
        // If no regId is stored, null is written, which in the Realtime Database removes the
        // user's regId node.
        val regId = settings.getString("regId", null)
        val database = FirebaseDatabase.getInstance()
        val userRef = database.reference.child("users").child(MainActivity.USER_ID).child("regId")
        userRef.setValue(regId)
        FirebaseMessaging.getInstance().subscribeToTopic("global")
        checkPayments()
        startNotifications()
        BackThreads.deleteThread(this, null)
    }

    override fun onBackPressed() {
        // Back first returns to the home tab. Only on home does it close an open drawer, and
        // otherwise it closes the whole task.
        if (nav_view.selectedItemId != R.id.navigation_home) {
            nav_view.selectedItemId = R.id.navigation_home
        } else {
            if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawers()
            } else {
                finishAffinity()
            }
        }
    }

    private fun checkPayments() {
        // The flag is set before the request, so an offline result or a redirect is not retried
        // while this instance lives.
        if (!Utils.checkPayment(dbHandler, settings) && !paymentChecked) {
            paymentChecked = true
            // The second callback opens the subscription screen only when its value is non-zero.
            // The third always opens it. The fourth finishes the activity with a "not connected"
            // toast.
            checkSubscription({},
                {
                    if (it != 0.0) {
                        val intent = Intent(this, SubscribeActivity::class.java)
                        startActivity(intent)
                    }
                },
                {
                    val intent = Intent(this, SubscribeActivity::class.java)
                    startActivity(intent)
                },
                {
                    finish()
                    toast("You are not connected")
                })
        }
    }


    fun startNotifications() {
        val alarmIntent = Intent(this, AlarmReceiver::class.java)
        // FLAG_NO_CREATE returns null when no matching broadcast exists with request code 0 and an
        // equal intent. That null is how an alarm that is already scheduled is detected.
        val pending = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE)
        // Schedule the repeating alarm only if it is not already set
        if (pending == null) {
            val pending1 = PendingIntent.getBroadcast(this, 0, alarmIntent, 0)

            val mgr:AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The first alarm fires at once and then repeats every AlarmReceiver.alarm_time
            // milliseconds. ELAPSED_REALTIME does not wake a sleeping device.
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), AlarmReceiver.alarm_time, pending1)
        }
    }

    /**
     * A forced logout keeps the local database; a normal one clears it before opening the sign-up
     * screen.
     */
    private fun logout(forced: Boolean = false) {
        settings.edit().putBoolean("requested", true).apply()
        settings.edit().putBoolean(SignIn.LOGGED_IN, false).apply()
        if(!forced)
        dbHandler.clearDB()
        startActivity(Intent(this, SignUp::class.java))
    }

    private fun initAppInfo(){
        val FOLDER_NAME = MainActivity.URL
        // The shown domain is built from MainActivity.URL, which onCreate loads from the "mUrl"
        // setting.
        appInfo.text = "www.$FOLDER_NAME.appspot.com\nVersion 2.2.3"
    }
    /**
     * Reads the advert under today's ads date once. If it exists, it is stored as JSON under
     * "advert". A missing node or a cancelled read leaves any earlier cached advert in place.
     */
    private fun checkAds() {
        val date = MDate().adsDate
        val database = FirebaseDatabase.getInstance()
        val advertRef = database.reference.child("adverts").child(date)

        advertRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    val advert = dataSnapshot.getValue(Advert::class.java)
                    settings.edit().putString("advert", Gson().toJson(advert)).apply()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The visit time is saved on every destroy, including destruction for a configuration
        // change.
        settings.edit().putString("last_visit", MDate().dBdate).apply()
    }
}
