/*
 * Opening screen that fades in a faint image and offers two routes, to RequestAccount or SignIn,
 * through methods that take a View. Back closes the app's whole task.
 */
package com.apps.intersofteagles.myherd.Activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.apps.intersofteagles.myherd.R

class Intro : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        val img = findViewById<View>(R.id.faded)
        img.alpha = 0.0f
        // The fade starts on its own, waiting 500 ms and then rising to 0.2 alpha over 1500 ms.
        img.animate().alpha(0.2f).setDuration(1500).setStartDelay(500)
                .setInterpolator(DecelerateInterpolator())
    }

    fun startForFree(v: View) {
        startActivity(Intent(baseContext, RequestAccount::class.java))
    }

    fun signIn(v: View) {
        startActivity(Intent(this, SignIn::class.java))
    }

    override fun onBackPressed() {
        // finishAffinity closes this activity and those below it in the task. Older versions
        // finish and exit the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) finishAffinity()
        else
        {
            super.onBackPressed()
            System.exit(0)
        }
    }
}
