/*
 * Shows a grid of circular navigation buttons for the extra modules and opens the matching screen
 * when one is tapped. onViewCreated builds a ModuleNavAdapter wired to moduleClicker, spaces the
 * grid by the recycler's span count and hands the adapter a fixed set of Module entries. A tap
 * goes through moduleClicker, which checks access for the module's parent module, picks extra
 * parameters by the module id and starts the module's target through goTo.
 */
package com.apps.intersofteagles.myherd.Fragment.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.apps.intersofteagles.myherd.Activity.CompanyActivity
import com.apps.intersofteagles.myherd.Activity.CompanyMore
import com.apps.intersofteagles.myherd.Activity.EquipmentActivity
import com.apps.intersofteagles.myherd.Activity.ForumActivity
import com.apps.intersofteagles.myherd.Activity.InsuranceActivity
import com.apps.intersofteagles.myherd.Activity.LoanActivity
import com.apps.intersofteagles.myherd.Activity.MarketActivity
import com.apps.intersofteagles.myherd.Activity.NewsAndUpdates
import com.apps.intersofteagles.myherd.Activity.v2.EventsTrainingActivity
import com.apps.intersofteagles.myherd.Adapters.v2.ModuleNavAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseFragment
import com.apps.intersofteagles.myherd.Commoners.GridSpacingItemDecoration
import com.apps.intersofteagles.myherd.Commoners.Utils
import com.apps.intersofteagles.myherd.Models.v2.Module
import com.apps.intersofteagles.myherd.R
import kotlinx.android.synthetic.main.fragment_extras.view.*

class ExtrasFragment : BaseFragment() {

    // Created in onViewCreated; being lateinit, reading it before the view exists throws.
    lateinit var modulesAdapter: ModuleNavAdapter

    // Does nothing when the access check fails or the module has no target. Uses activity!!, so it
    // must only run while the fragment is attached.
    private val moduleClicker = { module: Module ->
        if (Utils.canAccessModule(module.parentModule, activity!!))
            module.target?.let { target ->
                val params =  when (module.id) {
                    // Matches the Events & Training module, whose screen receives the events type
                    // and a gen flag of true.
                    R.id.event -> {
                        mapOf("type" to CompanyMore.EVENTS, "gen" to true)
                    }
                    // Cooperatives opens CompanyActivity with a title; every other module gets an
                    // empty map.
                    R.id.cooperatives -> mapOf("title" to "Cooperatives")
                    else -> mapOf()
                }
                goTo(target, map = params)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_extras, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Circle buttons are set on the adapter before it is attached to the recycler.
        modulesAdapter = ModuleNavAdapter(activity!!, moduleClicker).apply {
            buttonType = ModuleNavAdapter.ModuleButton.Circle
        }

        requireView().modulesRecycler?.setHasFixedSize(false)
        // The spacing takes its span count from the layout manager declared for modulesRecycler,
        // so that manager must be a GridLayoutManager or the cast throws; 40dp is converted to
        // pixels for the current screen density.
        requireView().modulesRecycler?.addItemDecoration(GridSpacingItemDecoration((requireView().modulesRecycler?.layoutManager as GridLayoutManager).spanCount, Utils.dpToPx(40f, activity!!).toInt(), false))
        requireView().modulesRecycler?.adapter = modulesAdapter

        // The ids given here are what moduleClicker matches on, so the event and cooperatives ids
        // must stay in step with its when branches; Cooperatives shares the VENDORS access key and
        // News & Updates shares EVENTS.
        modulesAdapter.addModules(
            Module("Dairy Loans", R.drawable.finance, R.id.finance, LoanActivity::class.java,
                access = "LOANS"),
            Module("Venders", R.drawable.market2, R.id.market_chart, EquipmentActivity::class.java,
                access = "VENDORS"),
            Module("Insurance", R.drawable.insurance, R.id.insurance, InsuranceActivity::class.java,
                access = "INSURANCE"),
            Module("Experts", R.drawable.staff, R.id.vets, ForumActivity::class.java,
                access = "EXPERTS"),
            Module("Cooperatives", R.drawable.cooperatives, R.id.cooperatives , CompanyActivity::class.java,
                access = "VENDORS"),
            Module("Sell/Buy Cows", R.drawable.market, R.id.sell, MarketActivity::class.java,
                access = "BUY/SELL COWS"),
            Module("News & Updates", R.drawable.news, R.id.news, NewsAndUpdates::class.java,
                access = "EVENTS"),
            Module("Events & Training", R.drawable.events, R.id.event, EventsTrainingActivity::class.java,
                access = "EVENTS")
        )
    }


}
