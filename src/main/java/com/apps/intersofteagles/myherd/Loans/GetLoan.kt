/*
 * Checks over HTTP whether the signed-in farmer already has a loan application, then shows either
 * that application's details or an animated intro screen. onViewCreated wires the buttons and
 * starts checLoan. The network callback hands the parsed reply to hasLoan or showArt on the UI
 * thread. Both of those end in animateActionable, which slides and fades in the children of the
 * actionable layout. Moving on from this screen goes through the terms dialog, which reports step
 * 1 to the listener with a null payload.
 */
@file:JvmName("GetLoanKt")

package com.apps.intersofteagles.myherd.Loans

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import com.apps.intersofteagles.myherd.Activity.LoanInformation
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.MakeInquiry
import com.apps.intersofteagles.myherd.Commoners.ProgressBarAnimation
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.R
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.google.gson.JsonObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class GetLoan : LoanFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_get_loan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.next).setOnClickListener {
            // The dialog needs an attached activity and throws a NullPointerException without one.
            // The neutral button opens LoanInformation with the string extra "terms" set to
            // "true". The positive button only advances if a listener is set; otherwise the tap
            // does nothing.
            AlertDialog.Builder(activity
                ?: throw NullPointerException())
                    .setTitle("Terms & Conditions")
                    .setMessage("By clicking on 'I AGREE', you agree to our terms and " +
                            "conditions")
                    .setNeutralButton("TERMS & CONDITIONS", { di, i ->
                        startActivity(Intent(activity, LoanInformation::class.java).putExtra("terms", "true"))
                    })
                    .setPositiveButton("I AGREE", { dI, i ->
                        listener?.onNext(null, 1)
                    })
                    .create()
                    .show()
        }
        // Runs the loan lookup on every view creation, so recreating the view sends a new request.
        checLoan()
        requireView().findViewById<AppCompatTextView>(R.id.inquire).setOnClickListener {
            startActivity(Intent(activity, MakeInquiry::class.java))
        }
        // Opens the same LoanInformation screen as the terms button, but without the "terms"
        // extra.
        requireView().findViewById<AppCompatTextView>(R.id.info).setOnClickListener {
            startActivity(Intent(activity, LoanInformation::class.java))
        }
    }


    /**
     * Replaces the intro art and Next button with a card for one application. The card reads the
     * keys loan_type, status, date and amount. A missing key makes get return null and throws, and
     * the catch in checLoan's callback turns that into a failure toast. The status is HTML-escaped
     * before being wrapped in the green bold font tag, so markup inside it is shown as text.
     */
    internal fun hasLoan(json: JsonObject) {
        // The actionable children were not reset here, so they animate from whatever alpha and
        // offset they currently have.
        animateActionable()
        requireView().findViewById<ImageView>(R.id.art).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.icon).visibility = View.GONE
        requireView().findViewById<Button>(R.id.next).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.already).visibility = View.VISIBLE
        requireView().findViewById<MaterialCardView>(R.id.current_loan).visibility =
                View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.loan_name).text =
                json.get("loan_type").asString
        requireView().findViewById<AppCompatTextView>(R.id.status).text =
                Html.fromHtml("Loan status: <font color='#6BC048'><b>" + TextUtils.htmlEncode(json.get("status").asString) + "</b></font>")
        requireView().findViewById<AppCompatTextView>(R.id.date).text =
                "Applied On: " + json.get("date").asString
        requireView().findViewById<AppCompatTextView>(R.id.amount).text =
                toMoney(json.get("amount").asDouble)
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).supportActionBar?.title = "Loan Application"
        }


    }

    private fun checLoan() {
        val client = OkHttpClient()
        val urlBuilder = HttpUrl.parse("http://www." + MainActivity.URL + ".appspot.com/checkIfFarmerHasLoanApplication")?.newBuilder()
        urlBuilder?.addQueryParameter("farmerID", MainActivity.USER_ID)

        val request = Request.Builder()
                .url(urlBuilder?.build()!!)
                .addHeader("content-type", "application/json")
                .build()
        showProgress()

        // OkHttp runs these callbacks off the main thread, so every view change is posted through
        // runOnUiThread. If the fragment has no activity by then, those changes are skipped.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Confirmation failure", e.message, e)
                hideProgress()
                activity?.runOnUiThread {
                    toast("Failed, Try again")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                hideProgress()

                // The body can only be read once, so it is converted to a string a single time and
                // reused for both logging and parsing.
                response.body()!!.string().let {
                    Log.e("CONFIRMATION RESPONSE", it)
                    val gson = Gson()
                    activity?.runOnUiThread {
                        try {
                            gson.fromJson(it, JsonObject::class.java)?.let {
                                // Three outcomes are possible. A reply without "loandata" changes
                                // nothing on screen. An empty array falls through to showArt. A
                                // non-empty array shows its first element and returns early, so
                                // showArt is skipped.
                                if (it.has("loandata")){
                                    // Show the first existing application, or the intro art if there is none
                                    it.get("loandata").asJsonArray
                                            .firstOrNull()?.asJsonObject
                                            ?.let {
                                                hasLoan(it)
                                                return@runOnUiThread

                                            }
                                    showArt()
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("Confirmation failure", e.message, e)
                            toast("Failed, Try again")
                        }
                    }
                }

            }
        })

    }

    /**
     * The art starts 800 px above its place and drops to 0.8 after an 800 ms delay, taking 500 ms.
     * The icon spins 360° around Y starting at 1500 ms. Each actionable child is first set to 100
     * px down and fully transparent, so the following animateActionable call has a visible
     * slide-up and fade-in to play. Reversing that order would skip the effect.
     */
    internal fun showArt() {
        requireView().findViewById<ImageView>(R.id.art).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.art).translationY = -800f
        requireView().findViewById<ImageView>(R.id.art).animate().translationY(0.8f)
                .setDuration(500).setStartDelay(800)
                .setInterpolator(DecelerateInterpolator())
        requireView().findViewById<ImageView>(R.id.icon).animate().rotationYBy(360f)
                .setStartDelay(1500)
                .setInterpolator(DecelerateInterpolator()).setDuration(500)
        (0 until requireView().findViewById<LinearLayout>(R.id.actionable).childCount)
                .map { requireView().findViewById<LinearLayout>(R.id.actionable).getChildAt(it) }
                .forEach {
                    it.translationY = 100f
                    it.alpha = 0f
                }
        animateActionable()
    }

    /**
     * Switches the bar to determinate and animates it from 0 to progress over 1000 ms. The
     * loading_prompt view is passed along to ProgressBarAnimation. The actionable buttons are
     * revealed only when this animation ends.
     */
    private fun setProgress(progress: Int) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = false
        ProgressBarAnimation(
                requireView().findViewById<ProgressBar>(R.id.progressBar),
                requireView().findViewById<AppCompatTextView>(R.id.loading_prompt),
                0f,
                progress.toFloat()
        )
                .apply {
                    duration = 1000
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            animateActionable()
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }

                    })
                }.let({ requireView().findViewById<ProgressBar>(R.id.progressBar).startAnimation(it) })
    }

    /**
     * Makes the layout visible, then moves every child to alpha 1 and translationY 1 over 500 ms.
     * The OvershootInterpolator briefly carries each child past that end point before it settles.
     */
    private fun animateActionable() {
        requireView().findViewById<LinearLayout>(R.id.actionable).visibility = View.VISIBLE
        (0 until (requireView().findViewById<LinearLayout>(R.id.actionable)?.childCount ?: 0))
                .map { requireView().findViewById<LinearLayout>(R.id.actionable).getChildAt(it) }
                .forEach {
                    it.animate().alpha(1f).translationY(1f).setDuration(500L)
                            .setInterpolator(OvershootInterpolator())
                }
    }


}
