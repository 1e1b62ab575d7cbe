/*
 * Shows the subscription plan saved in settings and lets the user pay for it or verify a payment.
 * Both buttons hand checkSubscription three callbacks, and these either close the screen, start a
 * payment through purchase, or show the notPaid dialog. The payment's result comes back through
 * onActivityResult under the Mpesa request code. A success opens the thanks dialog, which finishes
 * the activity when it is dismissed.
 */
package com.apps.intersofteagles.myherd.Activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Services.Mpesa

class SubscribeActivity : BaseActivity() {
    lateinit var db: DbHandler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        db = DbHandler(this)

        findViewById<Button>(R.id.pay).setOnClickListener {
            // The first callback closes the screen. Both other callbacks start a payment, passing
            // their argument's text as the amount.
            checkSubscription({
                toast("Thank you for choosing Smart Cow")
                finish()
            }, {

                purchase(it.toString())
            }, {
                purchase(it.toString())
            })
        }

        findViewById<Button>(R.id.verify).setOnClickListener {
            // This matches the pay button except for the last callback, which shows the notPaid
            // dialog instead of starting a payment.
            checkSubscription({
                toast("Thank you for choosing Smart Cow")
                finish()
            }, {

                purchase(it.toString())
            }, {
                notPaid()
            })
        }



        // An unrecognised plan value gets the basic icon, but its raw name is still shown in
        // planName.
        val plan = settings.getString("selected_package", "BASIC")

        findViewById<ImageView>(R.id.plan_icon).setImageResource(when (plan) {
            "BASIC" -> R.drawable.ic_basic
            "SILVER" -> R.drawable.ic_silver
            "GOLD" -> R.drawable.ic_gold
            else -> R.drawable.ic_basic
        })

        findViewById<AppCompatTextView>(R.id.planName).text = plan


    }

    internal fun purchase(amount: String) {

        val accountRef = Utils.getAccountRef(MDate(), settings)
        // The `!!` throws if no mobile number is stored, so one must be saved before a purchase is
        // started.
        val mobile = settings.getString("mobile", null)!!
        makePayment(accountRef, amount, "Monthly Subscription", false, "smart_cow", mobile, true, false)


    }


    @Override
    override fun onBackPressed() {
        AlertDialog.Builder(this)
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("EXIT") { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // finishAffinity also finishes the activities below this one in the same
                        // task. The older path closes only this screen.
                        this@SubscribeActivity.finishAffinity();
                    } else {
                        this@SubscribeActivity.finish();
                    }
                }
                .setNegativeButton("CANCEL") { _, _ -> }
                .create().show()
    }

    private fun thanks() {
        val view = layoutInflater.inflate(R.layout.dialog_happy, null, false)
        val happy = view.findViewById<ImageView>(R.id.happy)
        val close = view.findViewById<Button>(R.id.close)
        // The image starts at double size and invisible, so the animation below fades it in while
        // shrinking it to normal size with an overshoot.
        happy.scaleX = 2f
        happy.scaleY = 2f
        happy.alpha = 0f
        val dialog = AlertDialog.Builder(this).setView(view).create()
        close.setOnClickListener { dialog.dismiss() }
        // Both the close button and any other dismissal reach this listener, so every way out of
        // the dialog also finishes the activity.
        dialog.setOnDismissListener { finish() }
        dialog.show()
        happy.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(300).setDuration(500).apply {
            interpolator = OvershootInterpolator()
        }
    }

    internal fun notPaid() {
        AlertDialog.Builder(this)
                .setMessage("You have not made any payments this month. If this is not the case, Kindly contact customer support")
                .setPositiveButton("OK") { _, _ ->
                }
                .setNegativeButton("CONTACT US") { _, _ ->
                    call()
                }
                .create().show()
    }

    fun call() {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(
                    "tel:" + getString(R.string.hotline))))
        } catch (e: Exception) {
            // Any failure to start the dialer is shown as a long toast with the exception's
            // message.
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Mpesa.MPESA_REQUESTCODE && resultCode == RESULT_OK) {
            // A missing state extra counts as pending. If data is null, state and msg are both
            // null, so the else branch shows nothing.
            val state = data?.getIntExtra("state", Mpesa.STATE_PENDING)
            val amount = data?.getStringExtra("amount")
            val checkout_id = data?.getStringExtra("checkout_id")
            val msg = data?.getStringExtra("msg")
            when (state) {
                Mpesa.STATE_SUCCESS -> thanks()
                // a pending payment shows nothing
                Mpesa.STATE_PENDING -> {
                }
                else -> if (msg != null) toast(msg)
            }
        }

    }

}
