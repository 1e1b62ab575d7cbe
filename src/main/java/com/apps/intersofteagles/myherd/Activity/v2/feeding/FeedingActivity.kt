/*
 * Shows the feeding or stores records as four pager tabs, chosen by the boolean "isStores" intent
 * extra, which also sets the fragment mode, the titles and which kinds of data are uploaded. A
 * shared control bar and the action bar search both send their actions to the fragment on the
 * current tab. Tab 0 goes through the kept StockFragment reference for stock-specific calls.
 * Unsent records are uploaded on every start, and the current tab then reloads.
 */
package com.apps.intersofteagles.myherd.Activity.v2.feeding

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.FeedingProgramFragment
import com.apps.intersofteagles.myherd.Fragment.v2.feeding.ConsumptionFragment
import com.apps.intersofteagles.myherd.Fragment.v2.feeding.OrdersFragment
import com.apps.intersofteagles.myherd.Fragment.v2.feeding.StockFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.Views.PageControls
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import kotlinx.android.synthetic.main.activity_feeding_v2.*

class FeedingActivity : BaseActivity(), SearchView.OnQueryTextListener {

    // Read once from the intent in onCreate and false when the extra is absent; every later branch
    // on stores mode uses this value.
    private var isStores = false

    // Stays null until onCreateOptionsMenu runs, so the offset listener and the search button use
    // safe calls and do nothing before then.
    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null
    // Kept apart from the adapter because tab 0 needs deactivateItems and toggleDeactivated, which
    // the generic RecordsFragment casts do not expose.
    private var stockFragment: StockFragment? = null

    // Created on first use, which is the first addFrag call in onCreate.
    private val pagerAdapter: PagerAdapter by lazy { PagerAdapter(supportFragmentManager, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feeding_v2)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        collapsing_toolbar.isTitleEnabled = false

        isStores = intent.getBooleanExtra("isStores", false)
        pagePrompt.text = if (isStores) "Store Records" else "Feeding Records"

        // The order of the addFrag calls fixes the tab indices: 0 stock, 1 orders, 2 consumption
        // and 3 feeding program. The index checks in the control and page listeners depend on this
        // order.
        stockFragment = StockFragment.newInstance(isStores)
        pagerAdapter.addFrag(stockFragment!!, ViewContext.Stock.toString())
        pagerAdapter.addFrag(OrdersFragment.newInstance(isStores), ViewContext.Order.toString())
        pagerAdapter.addFrag(ConsumptionFragment.newInstance(isStores), ViewContext.Consumption.toString())
        // Unlike the other three tabs, this fragment is built without the isStores flag.
        pagerAdapter.addFrag(FeedingProgramFragment(), ViewContext.FProgrram.toString())

        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)

        // Title and search menu are shown only while the app bar is fully collapsed
        app_bar_layout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (Math.abs(verticalOffset) - appBarLayout.totalScrollRange == 0) {
                toolbar.title = if (isStores) "Stores" else "Feeding"
                searchMenu?.isVisible = true
            } else {
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        }

        search.setOnClickListener {
            // Collapsing the bar first makes the offset listener show the search item that is then
            // expanded.
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }

        controls.setListener { item ->
            val currentFragId = viewpager.currentItem
            // The cast is unchecked, so the fragment on every tab must be a RecordsFragment for
            // any control press to work.
            val fragment = pagerAdapter.getItem(currentFragId) as RecordsFragment
            when (item.itemId) {
                R.id.upload -> {
                    uploadUnsent()
                }
                R.id.delete -> {
                    // On tab 0 delete passes true to deactivateItems and retrieve passes false, in
                    // place of the usual list actions.
                    if (viewpager.currentItem == 0) {
                        stockFragment?.deactivateItems(true)
                    } else {
                        fragment.performAction(ListAction.Delete)
                    }
                }
                R.id.edit -> {
                    fragment.performAction(ListAction.Edit)
                }
                R.id.add -> {
                    fragment.newRecord()
                }
                R.id.retrieve -> {
                    if (viewpager.currentItem == 0) {
                        stockFragment?.deactivateItems(false)
                    } else {
                        fragment.retrieveData()
                    }
                }
            }
        }

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {}

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}

            // The deactivated-items switch appears only on the stock page. Controls are hidden on
            // the feeding program page outside stores mode.
            override fun onPageSelected(p0: Int) {
                show_deactivated.visibility = View.GONE
                // In stores mode tab 3 keeps its controls visible.
                if (p0 == 3 && !isStores)
                    controls.visibility = View.GONE
                else if (p0 == 0) {
                    show_deactivated.visibility = View.VISIBLE
                    controls.visibility = View.VISIBLE
                } else controls.visibility = View.VISIBLE
            }
        })
        // On the stock page the delete/retrieve controls act as activate/deactivate
        controls.bindViewpager(viewpager, toReplace = mutableMapOf(
                0 to arrayOf(R.id.delete, "Activate", R.drawable.ic_cloud_queue_black_24dp,
                        R.id.retrieve, "Deactivate", R.drawable.ic_cloud_off_black_24dp)
        ))

        // Forwards the switch state so the stock list can include or exclude deactivated items.
        show_deactivated.setOnCheckedChangeListener { _, isChecked -> stockFragment?.toggleDeactivated(isChecked) }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from another screen, so pending records are
        // retried each time.
        uploadUnsent()
    }

    private fun uploadUnsent() {
        // Stores mode leaves out the feeding program context, so it uploads three contexts where
        // the normal mode uploads four.
        val contexts = if (isStores) {
            arrayOf(
                    ViewContext.StockStores,
                    ViewContext.OrderStores,
                    ViewContext.ConsumptionStores)
        } else {
            arrayOf(
                    ViewContext.Stock,
                    ViewContext.Order,
                    ViewContext.Consumption,
                    ViewContext.FProgrram)
        }
        // The progress methods are passed as show and hide callbacks. The last argument, 0L, is
        // passed through unchanged.
        DataUtils.uploadUnsent(this, contexts,
                this::showProgress,
                this::hideProgress,
                {
                    // Reads the tab current when the callback runs, and the safe cast skips the
                    // reload for any tab that is not a RecordsFragment.
                    val fragId = viewpager.currentItem
                    (pagerAdapter.getItem(fragId) as? RecordsFragment)?.loadData(true)
                },
                0L)
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        val fragId = viewpager.currentItem
        // Every change to the search text re-filters the current tab. Returning true marks the
        // change as handled.
        val fragment = pagerAdapter.getItem(fragId) as RecordsFragment
        fragment.performSearch(newText)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        searchMenu = menu?.findItem(R.id.menu_item_search)
        // If the action view is not a SearchView, no query listener is attached and search text
        // reaches no fragment.
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    // Returning false leaves submit to the SearchView's default handling, since filtering already
    // follows each text change.
    override fun onQueryTextSubmit(query: String?): Boolean = false
}
