/*
 * Runs a four-step loan application in one container: fragments are registered in order in a
 * PagerAdapter, and each step is shown by swapping it into the container, not by paging. A step
 * moves the flow forward by calling onNext (from Loaner) with a Bundle and the next position.
 * onNext turns that position into a fragment and a toolbar title, hands the Bundle to the fragment
 * as arguments, and replaces the container. Leaving the screen takes two back presses within 2.5
 * s.
 */
package com.apps.intersofteagles.myherd.Activity

import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Loans.DataValidation
import com.apps.intersofteagles.myherd.Loans.GetLoan
import com.apps.intersofteagles.myherd.Loans.LoanAmount
import com.apps.intersofteagles.myherd.Loans.Loaner
import com.apps.intersofteagles.myherd.Loans.Profile
import com.apps.intersofteagles.myherd.R

import kotlinx.android.synthetic.main.activity_loan.*

class LoanActivity : BaseActivity(), Loaner {
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var getLoan: GetLoan
    private lateinit var profile: Profile
    private lateinit var loanAmount: LoanAmount
    private lateinit var dataValidation: DataValidation
    var attempted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow goes through onBackPressed, so it also needs the double press.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        pagerAdapter = PagerAdapter(supportFragmentManager, this)
        getLoan = GetLoan()
        profile = Profile()
        loanAmount = LoanAmount()
        dataValidation = DataValidation()
        // The order of addFrag calls sets each step's position: 0 Get Loan, 1 Profile, 2 Loan
        // Amount, 3 Validation.
        pagerAdapter.addFrag(getLoan, "Get Loan")
        pagerAdapter.addFrag(profile, "Profile")
        pagerAdapter.addFrag(loanAmount, "Loan Amount")
        pagerAdapter.addFrag(dataValidation, "Validation")

        // The flow opens on the first step with no arguments.
        onNext(null, 0)
    }

    override fun onNext(info: Bundle?, pos: Int) {
        val frag = pagerAdapter.getItem(pos)
        // Titles are indexed by the same position as the fragments, so pos must be 0 to 3. For
        // example, pos 2 shows "Amount" over LoanAmount, and pos 4 would throw out of bounds.
        val title = arrayOf("", "Complete Profile", "Amount", "Finishing up")[pos]
        // The Bundle from the previous step becomes this step's arguments. A null Bundle clears
        // them.
        frag.arguments = info
        supportActionBar?.setTitle(title)
        switchStackFragment(frag, title)
    }

    fun switchStackFragment(f: Fragment, title: String) {
        // The fragment is replaced without addToBackStack, so back never returns to the previous
        // step and always falls to the double-press logic.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.container, f)
            .commit()
    }

    // A second back press within 2.5 s is required to leave
    override fun onBackPressed() {
        if (attempted) super.onBackPressed()
        else {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
            attempted = true
            // The delayed reset reopens the window, so a later single press shows the toast again.
            Handler().postDelayed({
                attempted = false
            }, 2500)
        }
    }
}
