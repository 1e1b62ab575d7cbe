/*
 * Starts the app. It sets up the image loader and icons, restores the saved link and its custom
 * flag, and clears advert state when the stored last visit differs from today. After 500 ms it
 * routes by the stored flags: no login goes to SignUp, and "newWorld" goes to DashBoard after the
 * user id and trial count are restored. Anything else logs out. updateTrial keeps the trial
 * countdown in preferences.
 */
package com.apps.intersofteagles.myherd.Activity.v2

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.SignIn
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.R
import com.mikepenz.iconics.Iconics

class SplashActivity : AppCompatActivity() {
    lateinit var preferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        C.initImageLoader(this)
        Iconics.init(applicationContext)
        preferences = C.prefs(this)
        // With no saved "mUrl", the current MainActivity.URL is kept.
        MainActivity.URL = preferences.getString("mUrl", MainActivity.URL)
        // Same rule as in SignUp's link dialog, with a null URL also treated as not custom.
        MainActivity.CUSTOM =
            !(MainActivity.URL == null || MainActivity.URL == "smart-cow" || MainActivity.URL == "delavalsystem")
        val date = MDate().dBdate
        // The default equals today, so a missing "last_visit" counts as the same day and keeps the
        // advert.
        if (date != preferences.getString("last_visit", date))
            preferences.edit().remove("advert").putBoolean("ad_viewed", false).apply()
        Handler().postDelayed({
            when {
                !preferences.getBoolean("logged_in", false) -> {
                    startActivity(Intent(this, SignUp::class.java))
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    finish()
                }
                preferences.getBoolean("newWorld", false) -> {
                    // An empty user id is used when "farmerID" is absent.
                    MainActivity.USER_ID = preferences.getString("farmerID", "")
                    updateTrial(preferences)
                    startActivity(Intent(this, DashBoard::class.java))
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    finish()
                }
                else -> logout()
            }
        }, 500)
        Log.e("URL", MainActivity.URL)
    }

    companion object {
        /** Also run where sign-up and sign-in store the account, so the profile counts down before the next start. */
        fun updateTrial(preferences: SharedPreferences) {
            // Does nothing once "trial" is false (the default is true), so an ended trial is never
            // recalculated.
            if (!preferences.getBoolean("trial", true)) return
            // With no stored "date", the trial is counted from this fixed start date.
            val headerDate = MDate(preferences.getString("date", "20/7/2019"))
            val today = MDate()
            val start_date = headerDate.timeValue
            val current_date = MDate(today.misc).timeValue
            // Days since the start date, across years: 10 days give trial_days 4, and trial still
            // true. A diff of 15 gives trial_days -1 and ends the trial.
            val diff = Math.round((current_date - start_date) / 86400000.0).toInt()
            val isTrial = diff <= 14
            // trial_days may go negative after the trial ends.
            preferences.edit().putInt("trial_days", 14 - diff).apply()
            preferences.edit().putBoolean("trial", isTrial).apply()
        }
    }

    private fun logout() {
        // Marks "requested" and clears the logged-in flag before sending the user back to sign-up.
        preferences.edit().putBoolean("requested", true).apply()
        preferences.edit().putBoolean(SignIn.LOGGED_IN, false).apply()
        startActivity(Intent(this, SignUp::class.java))
    }
}
