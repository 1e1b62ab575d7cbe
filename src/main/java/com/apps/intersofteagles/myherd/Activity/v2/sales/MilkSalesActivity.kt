/*
 * Hosts a four-tab milk screen (clients, sales, consumption, payments) whose pages come from one
 * pager adapter. The collapsing app bar shows the toolbar title and search item only when fully
 * collapsed. The controls bar, search box and start-up sync all act on whichever fragment is the
 * current page. onStart uploads unsent records for all four contexts and then reloads the current
 * page.
 */
package com.apps.intersofteagles.myherd.Activity.v2.sales

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.sales.ClientsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.sales.MilkPaymentsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.sales.MilkSalesFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_milk_sales.*

class MilkSalesActivity: BaseActivity(), SearchView.OnQueryTextListener {

    // Lazy, so the adapter is built on first use in onCreate, after the fragment manager exists.
    private val pagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this)
    }
    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk_sales)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // With the collapsing title off, the toolbar.title assignments below set the only visible
        // title.
        collapsing_toolbar.isTitleEnabled = false

        // Adding order fixes tab positions, so the Clients tab is position 0, which onPageSelected
        // relies on.
        pagerAdapter.addFrag(ClientsFragment(), ViewContext.Client.toString())
        pagerAdapter.addFrag(MilkSalesFragment.newInstance(true), "Sales")
        pagerAdapter.addFrag(MilkSalesFragment.newInstance(false), "Consumption")
        pagerAdapter.addFrag(MilkPaymentsFragment(),ViewContext.MilkPayment.toString())

        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)

        // Collapsed means the offset magnitude equals the full scroll range: with a range of 300,
        // an offset of -300 is collapsed and -299 is not.
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val isCollapsed = (Math.abs(verticalOffset) - appBarLayout.totalScrollRange) == 0

            if (isCollapsed){
                toolbar.title = "Milk Supply"
                // searchMenu stays null until onCreateOptionsMenu runs, so the safe call skips it
                // before then.
                searchMenu?.isVisible = true
            }else {
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        })

        // Collapses the bar first, which makes the search item visible, then opens its action
        // view.
        search.setOnClickListener {
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }

        // Assumes every page is a RecordsFragment, since the cast throws otherwise. Item ids not
        // listed do nothing.
        controls.setListener {
            val fragment = pagerAdapter.getItem(viewpager.currentItem)
            fragment as RecordsFragment
            when(it.itemId){
                R.id.delete -> fragment.performAction(ListAction.Delete)
                R.id.edit -> fragment.performAction(ListAction.Edit)
                R.id.add -> fragment.newRecord()
                R.id.retrieve -> fragment.retrieveData()
                R.id.upload -> fragment.uploadRecords()
            }
        }

        viewpager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The Clients tab at position 0 has no retrieve action.
            override fun onPageSelected(position: Int) {
                if(position == 0)
                    controls.hideMenuItem(R.id.retrieve)
                else controls.showMenuItem(R.id.retrieve)
            }

        })

    }

    override fun onStart() {
        super.onStart()
        DataUtils.uploadUnsent(this, arrayOf(ViewContext.Client, ViewContext.MilkSales, ViewContext.MilkConsumption, ViewContext.MilkPayment), {showProgress()},{hideProgress()},
            {
                val fragment = pagerAdapter.getItem(viewpager.currentItem)
                // Unlike the controls listener, this checks the type and skips non-RecordsFragment
                // pages.
                if(fragment is RecordsFragment)
                    fragment.loadData(true)
            }, 1000)
    }

    // Runs on every keystroke and passes the text on as is, even when it is null.
    override fun onQueryTextChange(newText: String?): Boolean {
        val fragment = pagerAdapter.getItem(viewpager.currentItem)
        fragment as RecordsFragment
        fragment.performSearch(newText)
        return true
    }

    // Returning false leaves submit handling to the SearchView's default behaviour.
    override fun onQueryTextSubmit(query: String?): Boolean = false


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        searchMenu = menu?.findItem(R.id.action_search)
        // The safe cast yields null if the action view is not a SearchView, and then no listener
        // is attached.
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        // Read by the old Milksale_Adapter and MilkPaymentAdapter.
        @JvmField
        var incognito = false
        @JvmField
        var refresh: SwipeRefreshLayout? = null
    }
}
