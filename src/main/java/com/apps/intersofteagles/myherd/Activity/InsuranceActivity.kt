/*
 * Runs a three-step insurance flow of GetInsurance, Profile and InsuranceValidation, registered in
 * the PagerAdapter in that order. As a Loaner it takes onNext calls with a Bundle and a position,
 * and the step at that position gets the Bundle as arguments and replaces the container. onCreate
 * starts at position 0 with no arguments.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Insurance.GetInsurance
import com.apps.intersofteagles.myherd.Insurance.InsuranceValidation
import com.apps.intersofteagles.myherd.Loans.Loaner
import com.apps.intersofteagles.myherd.Loans.Profile
import com.apps.intersofteagles.myherd.R

class InsuranceActivity: AppCompatActivity(), Loaner
{
    var attempted = false
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var dataValidation: InsuranceValidation
    private  lateinit var getInsurance: GetInsurance
    private  lateinit var profile: Profile


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        pagerAdapter = PagerAdapter(supportFragmentManager, this)
        getInsurance = GetInsurance(); profile = Profile(); dataValidation = InsuranceValidation()
        pagerAdapter.addFrag(getInsurance, "Get Insurance")
        pagerAdapter.addFrag(profile, "Profile")
        pagerAdapter.addFrag( dataValidation, "Validation")
        onNext(null, 0)
    }

    override fun onNext(info: Bundle?, pos: Int)
    {
        // pos indexes both the titles and the adapter, so it must be 0 to 2. For example,
        // onNext(b, 1) shows Profile titled "Complete Profile".
        val title = arrayOf("", "Complete Profile", "Finishing up")[pos]
        val fragment = pagerAdapter.getItem(pos)
        fragment.arguments = info
        supportActionBar?.title = title
        // The step is replaced without a back stack, so back never returns to an earlier step. It
        // goes to onBackPressed instead.
        switchStackFragment(fragment, title)
    }

    fun switchStackFragment(f: Fragment, title: String)
    {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.container, f)
        transaction.commit()
    }
    override fun onBackPressed()
    {
        // The activity closes only when back is pressed again while attempted is still true.
        if(attempted) super.onBackPressed()
        else
        {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
            attempted = true
            // attempted is reset after 2500 ms, so the second press must come within 2.5 seconds.
            Handler().postDelayed({attempted = false}, 2500)
        }
    }
}
