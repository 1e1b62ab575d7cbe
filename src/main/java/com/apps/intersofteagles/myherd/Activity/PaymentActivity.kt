/*
 * Collects an amount and phone number, then runs an M-Pesa STK push through the Mpesa helper,
 * which reports back through the MpesaListener callbacks this activity implements. checkout asks
 * for a token when none is held, and onTokenGenerated calls pay only when tokenRequested was set
 * by an earlier token failure. After a successful push the screen shows a waiting card; on resume
 * a 59-second countdown starts, and when it ends the screen falls back to manual Pay Bill
 * instructions. Confirmation arrives either from Mpesa callbacks or from a local
 * "pushNotification" broadcast, and conclude returns the outcome to the caller. canExit blocks the
 * back button while a request is in flight.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Loans.number
import com.apps.intersofteagles.myherd.Loans.value
import com.apps.intersofteagles.myherd.POJOs.Subscription
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Services.Mpesa
import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.PhoneNumberUtil

import kotlinx.android.synthetic.main.activity_payment.*

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Receives every M-Pesa event through MpesaListener; callbacks that touch views wrap that work in
 * runOnUiThread, while flag updates and the database write in onConfirmationSuccess happen on the
 * calling thread.
 */
class PaymentActivity : AppCompatActivity(), Mpesa.MpesaListener {
    lateinit var pdiag: ProgressDialog
    var mpesa: Mpesa? = null
    var item_id: String? = null
    var ref: String? = null
    var defaultPhone: String? = null
    var amount: String? = null
    /**
     * Read by onBackPressed; cleared by onStkSuccess and onProcessingStart, and set again when
     * processing ends or an outcome is known.
     */
    var canExit = true
    var waiting = false
    /**
     * Set in onStkSuccess; while true, each onResume restarts the confirmation countdown.
     */
    var waitingStk = false
    lateinit var settings: SharedPreferences
    /**
     * Holds one of the Mpesa STATE_ constants once an outcome is known and is null before;
     * conclude passes it back to the caller.
     */
    var state: Int? = null
    var stkTimer: CountDownTimer? = null
    var broadcastReceiver: BroadcastReceiver? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        // settings must be assigned before initUi runs, because setInstructions reads accountRef,
        // which reads the preferences; touching the lateinit earlier would throw.
        mpesaProgress.visibility = View.VISIBLE; mpesa = Mpesa(this); settings = C.prefs(this)
        supportActionBar?.title = intent.getStringExtra("title")
        defaultPhone = intent.getStringExtra("phone")
        amount = intent.getStringExtra("amount")
        ref = intent.getStringExtra("ref")
        item_id = intent.getStringExtra("item_id")
        // Drops the fraction for display, so an extra of "1500.50" shows as "1500".
        amountText.setText(amount?.toDouble()?.toInt()?.toString())
        amountText.isFocusable = intent.getBooleanExtra("editable", true)
        // Disabling mirrors focusability, so passing editable=false fully locks the amount.
        amountText.isEnabled = amountText.isFocusable
        // Shows the ref as MDate formats it; if MDate cannot handle the ref, the raw ref is shown
        // instead.
        account.text = try {
            MDate(ref).uniqueDate()
        } catch (e: Exception) {ref}
        initUi()
        initReceiver()
        phone.isFocusable = intent.getBooleanExtra("phone_changeable", true)
        phone.isEnabled = phone.isFocusable
    }

    fun showProgress() {
        // Exceptions from the dialog are swallowed, so calls made after the window is gone do
        // nothing.
        try { pdiag.show() } catch (e: Exception) {}
    }

    fun hideProgress() {
        try { pdiag.dismiss() } catch (e: Exception) {}
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("item_id", item_id)
        outState.putString("ref", ref)
        outState.putBoolean("waiting", waiting)
        // state is written only when set, since Bundle.putInt takes a non-null Int.
        state?.let {
            outState.putInt("state", it)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        item_id = savedInstanceState?.getString("item_id")
        ref = savedInstanceState?.getString("ref")
        waiting = savedInstanceState?.getBoolean("waiting", false)!!
        // getInt returns 0 for a missing key, so state becomes 0 rather than null when none was
        // saved.
        state = savedInstanceState?.getInt("state")
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shared count of token and STK failures; token success and STK success reset it, and the
     * third failure opens lastResortDialog.
     */
    var errCount = 0
    fun checkout(view: View) {
        amount = amountText.value
        // Amounts below 1 stop here with a toast before any network call.
        if (amountText.number < 1) {
            toast("The amount is required"); return
        }
        // With a cached token the push starts now; otherwise a token is requested and the push
        // waits for onTokenGenerated.
        if (mpesa?.token != null) pay()
        else {
            mpesaProgress.visibility = View.VISIBLE; mpesa?.generateToken()
        }
    }

    /**
     * Sends the formatted phone, typed amount, user id and account reference; the outcome returns
     * through onStkSuccess or onStkFailure.
     */
    private fun pay() {
        val phn = mpesa?.formattedPhone(phone.value)
        Log.e("PHONE", phn)
        mpesaProgress.visibility = View.VISIBLE
        Log.e("REF", accountRef)
        mpesa?.performSTKPush(phn, amountText.value, MainActivity.USER_ID, accountRef, "Subscribe")
    }

    // "<code>-<pay date>" with spaces replaced by dashes
    private val accountRef: String
        get() {
            // With code "AB1" and a payFormat of "p q", the result is "AB1-p-q"; a missing code is
            // formatted by String.format as "null".
            val code = settings.getString("code", null)
            val date = MDate(account.text.toString()).payFormat
            val ref = String.format("%s-%s", code, date)
            Log.e("ACCOUNT RWEF", ref)
            return ref.replace(" ", "-")
        }

    var tokenRequested = false
    /**
     * runOnUiThread returns Unit, which is why these overrides can be written as expression
     * bodies.
     */
    override fun onTokenGenerated() = runOnUiThread {
        mpesaProgress.visibility = View.GONE; errCount = 0
        if (tokenRequested) { pay(); tokenRequested = false }
    }

    override fun onTokenFailed() = runOnUiThread {
        // Setting tokenRequested makes the next successful token trigger pay by itself; a second
        // failure shows a toast and a third shows the dialog.
        errCount++; mpesaProgress.visibility = View.GONE; tokenRequested = true
        if (errCount > 2) lastResortDialog()
        else if (errCount == 2) toast("Please try again")
    }

    fun lastResortDialog() {
        try { AlertDialog.Builder(this)
                .setTitle("Failed")
                .setMessage("If the problem persists, you can follow another procedure to update your wallet")
                .setPositiveButton("SHOW PROCEDURE") { _, _ -> lastResort() }
                .setNegativeButton("CLOSE") { _, _ -> }
                .create().show()
            // Both timers are cancelled only after the dialog is shown; if building it throws,
            // they keep running.
            cancelTimer(); cancelStkTimer()
        } catch (e: Exception){}
    }

    override fun onStkSuccess() {
        // These flags are set on the calling thread so back presses are blocked before the UI
        // update runs.
        canExit = false
        waitingStk = true
        runOnUiThread {
            errCount = 0
            backup.visibility = View.GONE; mpesaProgress.visibility = View.GONE; input_card.visibility = View.GONE
            prompt.text = "Please wait to enter your M-pesa pin in a pop up that will appear shortly on ${phone.value}'s phone"
            stk_success_card.visibility = View.VISIBLE
            waiting = true
            cancelStkTimer()
        }
    }

    override fun onStkFailure(e: Throwable?, msg: String?) {
        canExit = true
        runOnUiThread {
            ++errCount
            hideProgress(); mpesaProgress.visibility = View.GONE
            msg?.let { toast(it) }
            if (errCount > 2) lastResortDialog()
            else if (errCount > 1) {
                // With errCount 2, ct is 1 and the toast reads "Try 1 more time"; at 3 the dialog
                // is shown instead.
                val ct = 3 - errCount
                toast("Try $ct more time${if(ct == 1) "" else "s"}")
            }
        }
    }

    override fun onConfirmationSuccess(json: JsonObject?) {
        // Also reached from the broadcast receiver with a null json, which is never read here.
        canExit = true; waiting = false; state = Mpesa.STATE_SUCCESS
        val cal = MDate(account.text.toString()).cal
        // Calendar months start at 0, so a March account date gives "3".
        val m = (cal.get(Calendar.MONTH) + 1).toString()
        val y = cal.get(Calendar.YEAR).toString()
        val amtt = amount?.toDouble() ?: 0.0
        // The checkout request id fills two fields of the Subscription record.
        val subs = Subscription(m, y, amtt, phone.value, mpesa?.checkoutRequestID, mpesa?.checkoutRequestID)
        Log.e("SUBS", subs.toString())
        DbHandler(this).addSubscription(subs)
        runOnUiThread {
            toast("Transaction successful")
            conclude(null)
        }
    }

    override fun onConfirmationFailed(checkoutRequestID: String?, amount: String?) {
        waiting = false; canExit = true
        runOnUiThread {
            // The dialog lets the user close, dial support or retry confirmation; state is PENDING
            // if they close.
            promptLaterConfirmation(); state = Mpesa.STATE_PENDING
        }
    }

    override fun onConfirmationResentAndRejected(transaction_id: String?) {
        waiting = false; state = Mpesa.STATE_REJECTED; canExit = true
        runOnUiThread { conclude("Request cancelled.") }
    }

    override fun onProcessingStart() {
        canExit = false
        runOnUiThread { pay.isEnabled = false }
    }

    override fun onProcessingEnd() {
        canExit = true
        runOnUiThread { hideProgress(); pay.isEnabled = true; mpesaProgress.visibility = View.GONE }
    }
    override fun onError(resultCode: Int) {
        // Runs first so the pay button is enabled again whatever the code.
        onProcessingEnd()
        runOnUiThread {
            // Codes up to 20 index Mpesa.errorMessages; 1037 returns the screen to the input card;
            // any other code only toasts.
            if (resultCode <= 20) {
                prompt.text = Mpesa.errorMessages[resultCode]
                AlertDialog.Builder(this).setTitle("Failed")
                    .setMessage(Mpesa.errorMessages[resultCode])
                    .setPositiveButton("OK", null).create().show()
            } else if (resultCode == 1037) {
                toast("Please try again"); mpesaProgress.visibility = View.GONE; stk_success_card.visibility = View.GONE; input_card.visibility = View.VISIBLE
                pay.isEnabled = true
            }
            else {
                toast("Failed, try again")
            }
            avloader.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        canExit = true
        // Rebuilds the receiver if it is missing, so the registration below always has one.
        if (broadcastReceiver == null) initReceiver()
        if (waitingStk) {
            prompt.text = "Waiting for M-Pesa confirmation"
            startTimer()
        }
        // waiting is cleared on every resume after being read by onPause.
        if (waiting) waiting = false
        // Registered on each resume and unregistered in onPause, so the pair stays balanced across
        // pauses.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver!!, IntentFilter("pushNotification"))
    }

    override fun onPause() {
        if (waiting) mpesaProgress.visibility = View.GONE
        hideProgress()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver!!)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelStkTimer(); cancelTimer()
    }

    private fun initReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == "pushNotification") {
                    val confirm = intent.getBooleanExtra("confirm", false)
                        // A true confirm follows the same path as an Mpesa confirmation; false
                        // records FAILED and closes the screen.
                        if (confirm) {
                            mpesaProgress.visibility = View.GONE
                            onConfirmationSuccess(null)
                        } else {
                            state = Mpesa.STATE_FAILED
                            conclude("Failed to process payment")
                        }
                }
            }
        }
    }

    private fun conclude(msg: String?) {
        // The result is always RESULT_OK; the caller must read state to tell the outcome apart,
        // and msg is null on success.
        Intent()
            .putExtra("state", state)
            .putExtra("checkout_id", mpesa?.checkoutRequestID)
            .putExtra("msg", msg).putExtra("amount", amount)
            .putExtra("item_id", item_id)
            .apply { setResult(Activity.RESULT_OK, this) }
        finish()
    }

    override fun onBackPressed() {
        if (canExit) super.onBackPressed() else toast("Please wait until processing is done")
    }

    fun promptLaterConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Confirmation pending")
            .setMessage("The transaction is being processed. Please try again later by clicking on the pending transaction")
            .setPositiveButton("CLOSE") { _, _ -> conclude("Confirmation pending")  }
            .setNegativeButton("CONTACT US") { _, _ ->
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:0700000000")
                }
                startActivity(intent)
                conclude("Confirmation pending")
            }
            .setNeutralButton("RETRY") { _, _ ->
                mpesa?.confirmLastPayment(mpesa?.checkoutRequestID)
            }
            .create().show()
    }

    fun initUi() {
        phone.setText(defaultPhone)
        show_steps.setOnClickListener { }
        pdiag = ProgressDialog(this)
        pdiag.setCancelable(false)
        pdiag.setMessage("Please wait...")
        edit.setOnClickListener { }
        // Lets the user pick a month of the current year; the choice changes account, and
        // setInstructions runs again because accountRef is built from that text.
        edit.setOnClickListener {
            val year = MDate().cal.get(Calendar.YEAR)
            val d = C.months.map { "$it $year" }
            val l = AlertDialog.Builder(this)
                .setItems(d.toTypedArray()) { _, w ->
                    account.text = d[w]
                    setInstructions()
                }
                .create(); l.show()
        }
        setInstructions()
        copy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the business number shown in step 3 of the instructions.
            clipboard.setPrimaryClip(ClipData.newPlainText("paybill", "000000"))
            toast("Copied to clipboard")
        }
    }

    var mTimer: CountDownTimer? = null
    private fun startTimer() {
        // Cancelling first keeps a restart in onResume from running two countdowns.
        mTimer?.cancel(); timer.visibility = View.VISIBLE
        // Counts down 59000 ms in 1000 ms ticks, then switches to the manual instructions.
        mTimer = object : CountDownTimer(59000, 1000) {
            override fun onFinish() = lastResort()
            override fun onTick(millisUntilFinished: Long) {
                timer.text = formatMillis(millisUntilFinished)
            }
        }
        mTimer?.start()
    }

    private fun cancelTimer() {
        mTimer?.cancel()
    }

    /**
     * Switches from the waiting state to the manual Pay Bill card and refreshes its text.
     */
    private fun lastResort() {
        prompt.text = "M-Pesa took too long. If your wallet has not been updated, kindly follow the steps below"
        setInstructions()
        avloader.visibility = View.GONE; timer.visibility = View.GONE; backup.visibility = View.VISIBLE
        input_card.visibility = View.GONE; stk_success_card.visibility = View.VISIBLE
    }

    private fun formattedPhone(phn: String): String {
        var phone = phn
        return try {
            // "712345678" becomes "+254712345678" and is then formatted as E.164; if parsing
            // throws, the prefixed string is returned trimmed.
            if (!(phone.startsWith("+254"))) {
                phone = "+254" + phone
            }
            val phoneUtil = PhoneNumberUtil.getInstance()
            val phoneNumber = phoneUtil.parse(phone, "KEN")
            phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: Exception) {
            phone
        }.trim()
    }

    private fun formatMillis(millis: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        // Subtracting whole hours and minutes leaves the remainders, so 61000 ms gives "00:01:01".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    private fun setInstructions() {
        val color = "#EE0000"
        // Reads the amount at call time, so the instructions show the amount typed when they were
        // last built.
        val amt = "<font color='$color'>${amountText.value}</font>"
        val ac = "<font color='$color'>$accountRef</font>"
        val st = StringBuilder("1. Open <font color='$color'>SIM ToolKit</font>, M-PESA<br/>")
            .append("2. Select <font color='$color'>Lipa na M-PESA</font>, <font color='$color'>Pay Bill</font> option<br/>")
            .append("3. Enter Business Number <font color='$color'>000000</font><br/>")
            .append("4. Enter Account number $ac<br/>")
            .append("5. Enter Ksh $amt as the Amount <br/>")
            .append("6. Finish by entering your M-PESA PIN<br/><br/>")
            .append("Make sure the Account number is in the format +2547..")

        // Html.fromHtml turns the font tags into red spans and the br tags into line breaks.
        instructions.text = Html.fromHtml(st.toString())
    }

    private fun cancelStkTimer() {
        stkTimer?.cancel()
    }
}
