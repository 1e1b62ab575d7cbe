/*
 * Fills the profile screen from the user model saved in preferences, plus the stored package and
 * trial settings. The profile photo is loaded when the view is created and again on every resume,
 * so a picture changed in Gallery shows up on return. Tapping the photo or the edit button opens
 * Gallery in edit mode for the current user id. Other buttons open the pricing and tutorial
 * screens.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.apps.intersofteagles.myherd.Activity.Gallery
import com.apps.intersofteagles.myherd.Activity.MainActivity
import com.apps.intersofteagles.myherd.Activity.v2.PricingActivity
import com.apps.intersofteagles.myherd.Activity.v2.TutorialsActivity
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Models.v2.UserModel
import com.apps.intersofteagles.myherd.R
import kotlinx.android.synthetic.main.fragment_my_profile.view.*

class MyProfileFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }


    lateinit var user: UserModel
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        user = Utils.getUser(preference)
        // If middle_name is null, last_name takes its place, so the result is "first last".
        // Otherwise it is "first middle", and the last name is not shown.
        requireView().fullName.text = user.run { "$first_name " + (middle_name ?: last_name) }
        requireView().phone.text = user.mobile
        requireView().county.text = user.county
        requireView().email.text = user.email
        requireView().farm_location.setValue(user.location)
        // farm is used when farm_name is null.
        requireView().farm_name.setValue(user.farm_name ?: user.farm)

        C.loadUserPhoto(MainActivity.USER_ID, requireView().profile_picture,false)
        requireView().profile_picture.setOnClickListener {
            startActivity(
                Intent(
                    activity,
                    Gallery::class.java
                ).putExtra("title", "My Profile Picture").putExtra("id", MainActivity.USER_ID)
                    .putExtra("edit", true)
            )
        }
        requireView().editBtn.setOnClickListener {
            startActivity(
                Intent(
                    activity,
                    Gallery::class.java
                ).putExtra("title", "My Profile Picture").putExtra("id", MainActivity.USER_ID)
                    .putExtra("edit", true)
            )

        }
        // A null value means no package is stored, so the label and icon keep their layout
        // defaults. "SILVER" and "BASIC" get their own icons, and any other value gets the gold
        // icon.
        var pricing=preference.getString("selected_package",null)
        if (pricing!=null){
            requireView().myPackage.text="PRICING: $pricing"
            requireView().myPackageIcon.setImageResource(
                when(pricing){
                    "SILVER"->R.drawable.ic_silver
                    "BASIC"->R.drawable.ic_basic
                    else->R.drawable.ic_gold
                }
            )
        }
        requireView().pricing.setOnClickListener { goTo(PricingActivity::class.java) }
        requireView().tutorials.setOnClickListener { goTo(TutorialsActivity::class.java) }
        // A missing "trial" key counts as being on trial. CUSTOM users never see the banner.
        if (preference.getBoolean("trial", true) && !MainActivity.CUSTOM) {
            requireView().trial_end.visibility = View.VISIBLE
            // A missing "trial_days" defaults to 0, which reads "Trial ends Today". A negative
            // value leaves the banner visible with its layout text unchanged.
            var trial_days = preference.getInt("trial_days", 0)
            if (trial_days > 0) {
                requireView().trial_end.text = "Trial ends in $trial_days Days"
            } else if (trial_days == 0) {
                requireView().trial_end.text = "Trial ends Today"
            }
        }


    }

    override fun onResume() {
        super.onResume()
        C.loadUserPhoto(MainActivity.USER_ID, requireView().profile_picture,false)

    }


}
