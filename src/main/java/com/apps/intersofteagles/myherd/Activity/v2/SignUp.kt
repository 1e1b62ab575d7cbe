/*
 * Hosts the sign-up flow. It starts with the intro fragment and asks for its permission list half
 * a second later. Later fragments are swapped in through switchTo with a slide animation. Back
 * leaves the app instead of stepping back. Ten volume-up presses, each at most two seconds after
 * the one before, open a dialog that replaces the server link in settings and in MainActivity's
 * static fields.
 */
package com.apps.intersofteagles.myherd.Activity.v2

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Fragment.v2.SignUp_Intro
import com.apps.intersofteagles.myherd.Interfaces.SignUpProcess
import com.apps.intersofteagles.myherd.R
import java.util.Date

class SignUp : BaseActivity(), SignUpProcess {
    /**
     * The permissions requested through checkforPerms shortly after startup.
     */
    private val perms =
        arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        switchTo(SignUp_Intro(), "intro")

        // The 500 ms delay lets the intro fragment appear before the permission prompt.
        Handler().postDelayed({ checkforPerms(*perms) }, 500)
    }


    /**
     * The tag and animate arguments are not used: every switch replaces main_container with the
     * same slide animation.
     */
    override fun switchTo(fragment: BaseFragment, tag: String?, animate: Boolean) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
            .replace(R.id.main_container, fragment).commit()
    }

    override fun onBackPressed() {
        // finishAffinity closes this activity and the ones below it in the task, so back exits the
        // app.
        finishAffinity()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

    }

    /**
     * State for the hidden volume-key gesture: time of the previous press, the current run of
     * presses, and whether the dialog is open.
     */
    var lastPress: Date? = null
    var pressCounts = 0
    var customMode = false

    // Ten volume-up presses in quick succession open the link dialog
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                val date = Date()
                if (lastPress != null) {
                    // This is the gap in seconds since the previous press. A gap of 2.5 s resets
                    // the count, so that press counts as 1. Gaps of 1.5 s keep the run going.
                    val diff = (date.time - lastPress!!.time) / 1000.0
                    if (diff > 2)
                        pressCounts = 0
                }
                lastPress = date
                pressCounts++
                if (pressCounts >= 10 && !customMode) {
                    // customMode stops more presses from reopening the dialog while it is shown.
                    // Both buttons clear it.
                    customMode = true
                    changeLink()
                }
                // Returning true consumes volume-up, so the system volume does not change. Other
                // keys go to the default handling.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun changeLink() {
        val edittext = EditText(this)
        // The hint shows the link currently in use.
        edittext.hint = MainActivity.URL
        val alert = AlertDialog.Builder(this).setView(edittext)
            .setTitle("Change link")
            .setMessage("Enter link provided by HerdLink admin")
            .setNegativeButton("CANCEL") { dialog, which -> customMode = false }
            .setPositiveButton("SUBMIT") { dialog, which ->
                val input = edittext.text.toString().trim { it <= ' ' }.toLowerCase()
                if (input.isNotEmpty()) {
                    // Stored under "mUrl", which SplashActivity reads back on the next start.
                    settings.edit().putString("mUrl", input).apply()
                    MainActivity.URL = input
                    // Input is trimmed and lowercased first, so " Smart-Cow" becomes "smart-cow"
                    // and CUSTOM becomes false. Any other value sets it true.
                    MainActivity.CUSTOM = !(input == "smart-cow" || input == "delavalsystem")
                    toast("Link changed to $input")
                }
                // Blank input leaves the link unchanged but still closes custom mode.
                customMode = false
            }
            .create()
        alert.show()
    }
}
