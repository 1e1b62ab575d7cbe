package com.apps.intersofteagles.myherd.Fragment.v2

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.NestedScrollView

import com.apps.intersofteagles.myherd.Activity.Accounts
import com.apps.intersofteagles.myherd.Activity.v2.breeding.BreedingActivity
import com.apps.intersofteagles.myherd.Activity.v2.calf_feeding.CalfFeedingActivity
import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity
import com.apps.intersofteagles.myherd.Activity.v2.expenses.ExpenseActivity
import com.apps.intersofteagles.myherd.Activity.v2.extras.CalendarActivity
import com.apps.intersofteagles.myherd.Activity.v2.extras.OtherIncomeActivity
import com.apps.intersofteagles.myherd.Activity.v2.extras.StaffActivity
import com.apps.intersofteagles.myherd.Activity.v2.feeding.FeedingActivity
import com.apps.intersofteagles.myherd.Activity.v2.health.HealthActivity
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity
import com.apps.intersofteagles.myherd.Activity.v2.mortality.WeightActivity
import com.apps.intersofteagles.myherd.Activity.v2.sales.MilkSalesActivity
import com.apps.intersofteagles.myherd.Adapters.v2.ModuleNavAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.GridSpacingItemDecoration
import com.apps.intersofteagles.myherd.Models.v2.Advert
import com.apps.intersofteagles.myherd.Models.v2.Module
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_home.view.*

class HomeFragment : BaseFragment() {

    // Set in onViewCreated. Reading it before then throws UninitializedPropertyAccessException.
    lateinit var modulesAdapter: ModuleNavAdapter

    // A module with a target opens that screen. Stores has no target, so it is matched by id and
    // opens FeedingActivity with "isStores" set to true.
    private val moduleClicker : (Module) -> Unit = {module ->

        module.target?.let {
            goTo(it)
        }

        if(module.id == R.id.stores) {
            startActivity(Intent(requireActivity(), FeedingActivity::class.java).putExtra("isStores",true))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_home, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        modulesAdapter = ModuleNavAdapter(requireActivity(), moduleClicker)

        requireView().modulesRecycler.setHasFixedSize(false)
        requireView().modulesRecycler.addItemDecoration(GridSpacingItemDecoration(2, Utils.dpToPx(8f, requireActivity()).toInt(), false))
        requireView().modulesRecycler.adapter = modulesAdapter

        // The Stores entry has no target class and depends on moduleClicker's id check to open
        // anything.
        modulesAdapter.addModules(
            Module("Weight", R.drawable.ic_weight, R.id.weigh, WeightActivity::class.java),
            Module("Health", R.drawable.ic_health, R.id.health, HealthActivity::class.java),
            Module("Mortality", R.drawable.ic_mortality, R.id.mortality, WeightActivity::class.java),
            Module("Stores", R.drawable.ic_store, R.id.stores),
            Module("Calf Feeding", R.drawable.ic_feeding, R.id.cfeeding, CalfFeedingActivity::class.java),
            Module("Expenses", R.drawable.money, R.id.expenses, ExpenseActivity::class.java),

            Module("Employees", R.drawable.staff, R.id.staff, StaffActivity::class.java),
            Module("Other Income", R.drawable.income, R.id.income, OtherIncomeActivity::class.java),
            Module("My Calendar", R.drawable.calendar, R.id.calendar, CalendarActivity::class.java),
            Module("Accounts", R.drawable.stats, R.id.accounts, Accounts::class.java)
        )

        requireView().cows.setOnClickListener {
            goTo(HerdActivity::class.java)
        }

        requireView().milking.setOnClickListener {
            goTo(MilkActivity::class.java)
        }

        requireView().sales.setOnClickListener {
            goTo(MilkSalesActivity::class.java)
        }

        requireView().breeding.setOnClickListener {
            goTo(BreedingActivity::class.java)
        }

        requireView().feeding.setOnClickListener {
            goTo(FeedingActivity::class.java)
        }

        // The charts always go into R.id.container first. A pending advert below replaces them in
        // the same container, so the ad shows in their place.
        switchTo(HomeCharts(), "charts")

        // The advert shows only while "ad_viewed" is unset or false and an "advert" JSON string
        // has been stored.
        if(!preference.getBoolean("ad_viewed", false)) {
            if(preference.contains("advert")) {
                val advert = Gson().fromJson(preference.getString("advert", null), Advert::class.java)
                switchTo(AdsFragment.newInstance(advert), "ads")
            }
        }

        // Handler() binds to the main looper here, so the scroll reset runs on the UI thread about
        // 200 ms later, once the child fragments have been laid out.
        Handler().postDelayed({
            try {
                // requireView() throws IllegalStateException if the view was destroyed during the
                // delay; the catch turns that into a no-op.
                requireView().findViewById<NestedScrollView>(R.id.scroll)?.scrollTo(0, 0)
            }catch (e : IllegalStateException) {
                // the view may already be gone when this runs
            }
        }, 200)

    }

    // replace() removes whatever fragment currently sits in R.id.container.
    fun switchTo(fragment : BaseFragment, tag : String?) {
        childFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, tag)
            .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
            .commit()
    }


}
