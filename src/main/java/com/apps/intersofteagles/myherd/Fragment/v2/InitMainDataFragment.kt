/*
 * Runs the app's first-launch data setup behind an animated loading screen and then moves to the
 * dashboard. It sets the shared user id, prepares a loader image at zero alpha and small scale,
 * and calls DataUtils.initData with four lambdas. The first lambda grows the loader and shows the
 * progress bar, and the second does nothing. The third shows "All set!" after 2 seconds and opens
 * DashBoard after 2.5 seconds. The fourth gets a step number and a success flag, hiding the loader
 * on step 0 and adding an animated row for steps 1 to 3.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.v2.DashBoard
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.fragment_init_main_data.view.*

class InitMainDataFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_init_main_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stored in the static MainActivity.USER_ID so other screens, such as the profile photo
        // loader, can read the signed-in farmer's id.
        MainActivity.USER_ID = preference.getString("farmerID", "").toString()
        Glide.with(activity!!).load(R.drawable.gif_cow).into(requireView().loader)
        // Starting invisible at 10% scale gives the first lambda's overshoot animation something
        // to grow from.
        requireView().loader.alpha=0f
        requireView().loader.scaleX=0.1f
        requireView().loader.scaleY=0.1f
        DataUtils.initData(activity!!,{
            requireView().loader.animate().alpha(1f).scaleY(1f).scaleX(1f).setStartDelay(300).setDuration(500).setInterpolator(
                OvershootInterpolator()
            )
            requireView().progressBar.visibility=View.VISIBLE
        }, {

        }, {
            // The title changes at 2000 ms and navigation happens at 2500 ms, so "All set!" stays
            // visible for half a second first.
            Handler().postDelayed({
                // The delayed runnables can fire after the fragment is detached, so they return
                // early rather than call requireView or activity!! on a fragment that is gone.
                if (!isAdded || view == null) return@postDelayed
                requireView().title.text="All set!"
                requireView().progressBar.visibility=View.GONE
                requireView().title.setTextColor(ContextCompat.getColor(activity!!,R.color.colorPrimary))
            },2000)
            Handler().postDelayed({
                    if (!isAdded) return@postDelayed
                    goTo(DashBoard::class.java)
                    activity?.finish()
            },2500)
        },{
            // Step 0 hides the loader; steps 1 to 3 add a row for each initialised record group
            when (it.first) {
                0 -> {
                    // This shrinks the loader to zero scale and alpha over 300 ms, the reverse of
                    // the earlier grow animation.
                    requireView().loader.animate().alpha(0f).scaleX(0f).scaleY(0f).setStartDelay(300).setDuration(300).setInterpolator(
                        AccelerateInterpolator()
                    )
                }
                1 -> {
                    addInitView(it.first,"Cow Records","Initialising cow records",R.drawable.cow,it.second)
                }
                2 -> {
                    addInitView(it.first,"Client Records","Initialising client and consumer records",R.drawable.ic_client,it.second)
                }
                3 -> {
                    addInitView(it.first,"Stock Records","Initialising stock and feeding records",R.drawable.ic_store,it.second)
                }

            }
        })
    }

    // Appends one status row to the recycler container and shows a failure icon instead of the
    // check when success is false. The row slides down from -100 px and fades in, and the icon
    // then spins and grows into place.
    private fun addInitView(step: Int, title: String, caption: String, iconRes: Int,success: Boolean) {
        var view=layoutInflater.inflate(R.layout.row_data_init,null,false)
        view.alpha=0f
        view.translationY=-100f
        requireView().recycler.addView(view)
        var icon=view.findViewById<ImageView>(R.id.check)
        icon.alpha=0f
        icon.scaleX=0.1f
        icon.scaleY=0.1f
        icon.rotationY=-90f
        view.findViewById<TextView>(R.id.title).text=title
        view.findViewById<TextView>(R.id.caption).text=caption
        if (!success){
            icon.setImageResource(R.drawable.ic_failed)
        }
        view.findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
        // Delays scale with the step, so rows appear one after another. Step 1 slides its row at
        // 300 ms and its icon at 600 ms, while step 3 slides its row at 900 ms and its icon at
        // 1800 ms.
        var delay=300L*step
        icon.animate()
            .setDuration(500)
            .setStartDelay(delay*2)
            .scaleX(1f).scaleY(1f).rotationY(1f).alpha(1f).setInterpolator(DecelerateInterpolator())
        view.animate().setStartDelay(delay).translationY(1f).alpha(1f).setDuration(500).setInterpolator(
            DecelerateInterpolator()
        )
    }
}
