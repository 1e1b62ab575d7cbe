/*
 * Shows an animated landing screen for the insurance flow and hands control back to the host's
 * listener when the user taps next. When the view is created, the header art drops in from 800 px
 * above after a delay and the icon spins once. The children of the actionable row are first pushed
 * 100 px down and made invisible, and then animated back into place. The progress-bar helper
 * starts the same reveal again when its fill animation ends.
 */
package com.apps.intersofteagles.myherd.Insurance

import android.os.Bundle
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

import androidx.appcompat.widget.AppCompatTextView

import com.apps.intersofteagles.myherd.Commoners.ProgressBarAnimation
import com.apps.intersofteagles.myherd.Loans.LoanFragment
import com.apps.intersofteagles.myherd.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A [LoanFragment] subclass.
 */
class GetInsurance : LoanFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_get_insurance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Start the art 800 px above its resting place so the delayed animation below slides it
        // down into view.
        requireView().findViewById<ImageView>(R.id.art).translationY = -800f
        requireView().findViewById<ImageView>(R.id.art).animate()
            .translationY(0.8f).setDuration(500).startDelay = 1200
        // Each call to animate() on a view returns that view's same animator, so this interpolator
        // and the icon's duration below set up the animations already queued.
        requireView().findViewById<ImageView>(R.id.art).animate()
            .setInterpolator(DecelerateInterpolator())

        requireView().findViewById<ImageView>(R.id.icon).animate()
            .rotationYBy(360f).setStartDelay(1500).interpolator = DecelerateInterpolator()
        requireView().findViewById<ImageView>(R.id.icon).animate().setDuration(500)

        // Hide every child of the row and push it 100 px down. This must happen before
        // animateActionable, or there would be nothing for the reveal to fade or slide.
        requireView().findViewById<LinearLayout>(R.id.actionable).run {
            (0 until childCount).map {
                requireView().findViewById<LinearLayout>(R.id.actionable).getChildAt(it)
            }.forEach {
                it.run{
                    translationY = 100f
                    alpha = 0f
                }
            }}
        animateActionable()

        // The listener is nullable, so a tap does nothing while no listener is attached; otherwise
        // it passes no bundle and step 1.
        requireView().findViewById<Button>(R.id.next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener?.onNext(null, 1)
            }
        })

        checkLocalRecords()
    }

    /**
     * Switches the bar to determinate mode and animates it from 0 to the given value over one
     * second, so 75 fills from 0f to 75f. When that finishes, it replays the row reveal.
     */
    private fun setProgress(progress: Int) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = false
        val anim = ProgressBarAnimation(requireView().findViewById<ProgressBar>(R.id.progressBar),
            requireView().findViewById<AppCompatTextView>(R.id.loading_prompt), 0F, progress * 1f)
        anim.duration = 1000L
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                animateActionable()
            }

            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
        requireView().findViewById<ProgressBar>(R.id.progressBar).startAnimation(anim)
    }

    /**
     * Fades each row child to full opacity and lifts it from the 100 px offset over 500 ms. The
     * overshoot interpolator makes it pass its end point briefly before settling.
     */
    private fun animateActionable() {
        requireView().findViewById<LinearLayout>(R.id.actionable)?.run {
            (0 until childCount).map {
                requireView().findViewById<LinearLayout>(R.id.actionable)?.getChildAt(it)
            }.forEach {
                it?.run{
                    animate().alpha(1f).translationY(1f).setDuration(500)
                        .setInterpolator(OvershootInterpolator())
                }
            }
        }
    }

    private fun checkLocalRecords() {

    }
}
