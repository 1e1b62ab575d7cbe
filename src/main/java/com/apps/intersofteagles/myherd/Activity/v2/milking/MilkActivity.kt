/*
 * Hosts the milk records screen: a tab pager holding a single MilkingFragment under a collapsing
 * app bar. As the bar scrolls, the offset listener swaps the toolbar title and shows or hides the
 * search menu item. Control-bar taps, long presses and search text are all routed to whichever
 * pager page is current, cast to RecordsFragment. On every start, unsent milk records are uploaded
 * and the current page is reloaded afterwards. searchMenu is only set once onCreateOptionsMenu
 * runs, so listeners that fire earlier reach it through safe calls and leave the menu untouched.
 */
package com.apps.intersofteagles.myherd.Activity.v2.milking

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.milking.MilkingFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlinx.android.synthetic.main.activity_milk.*
import kotlin.math.absoluteValue

class MilkActivity : BaseActivity(), SearchView.OnQueryTextListener {

    /**
     * Lazy, so the adapter is first built when onCreate adds the milking page to it.
     */
    private val pagerAdapter: PagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this)
    }

    /**
     * Stays null until onCreateOptionsMenu runs; until then the offset listener and search button
     * cannot toggle or expand it.
     */
    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val collapsingToolbar: CollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar) as CollapsingToolbarLayout
        collapsingToolbar.isTitleEnabled = false
        val milk = MilkingFragment()
        pagerAdapter.addFrag(milk, ViewContext.MilkRecords.toString())

        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, i ->
            val offset = i.absoluteValue
            // Example: totalScrollRange 200 and offset -200 give 200 - 200 = 0, so the bar is
            // fully collapsed and the title and search item show; offset -50 gives 150, so both
            // are hidden.
            val scrollRange = appBarLayout.totalScrollRange - offset
            if (scrollRange == 0) {
                toolbar.title = "Milk Records"
                searchMenu?.isVisible = true
            } else {
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        })

        // Collapsing the bar first triggers the offset listener, which makes the search item
        // visible before its action view is expanded.
        search.setOnClickListener {
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }
        summary.setOnClickListener {
            milk.showSummary()
        }
        controls.setListener {
            // The cast assumes every page is a RecordsFragment; the pager is only given the
            // milking fragment here.
            val fragment: RecordsFragment = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
            when (it.itemId) {
                R.id.add -> fragment.newRecord()
                R.id.edit -> fragment.performAction(ListAction.Edit)
                R.id.delete -> fragment.performAction(ListAction.Delete)
                R.id.retrieve -> fragment.retrieveData()
                R.id.upload -> fragment.uploadRecords()
            }
        }
        // Long presses mirror short presses except upload, which requests the UploadRange action
        // instead of uploadRecords.
        controls.setLongListener {
            val fragment: RecordsFragment = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
            when (it.itemId) {
                R.id.add -> fragment.newRecord()
                R.id.edit -> fragment.performAction(ListAction.Edit)
                R.id.delete -> fragment.performAction(ListAction.Delete)
                R.id.retrieve -> fragment.retrieveData()
                R.id.upload -> fragment.performAction(ListAction.UploadRange)
            }
        }
    }
    override fun onStart() {
        super.onStart()
        // The three lambdas run as show-progress, hide-progress and reload callbacks around
        // uploading unsent MilkRecords; 1000L is passed through unchanged.
        DataUtils.uploadUnsent(
            this,
            arrayOf(ViewContext.MilkRecords),
            { showProgress() }, {
                hideProgress()
            }, {
                // A safe cast here: a page that is not a RecordsFragment is simply not reloaded, nor
                // one no longer attached (the screen was left before the upload ended).
                val fragment: RecordsFragment? = pagerAdapter.getItem(viewpager.currentItem) as? RecordsFragment
                fragment?.takeIf { it.isAdded }?.loadData(true)
            }, 1000L)
    }
    /**
     * Returning false leaves submission to the SearchView default, since filtering already happens
     * on each text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Forwards every keystroke to the current page's search and returns true to mark it handled.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        val fragment = pagerAdapter.getItem(viewpager.currentItem)
        (fragment as RecordsFragment).performSearch(newText)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        searchMenu = menu?.findItem(R.id.action_search)
        // A safe cast: if the action view is not a SearchView, searchView stays null and no query
        // listener is attached.
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        // Stopped by the old MilkrecordAdapter and CFMilkAdapter (inside try blocks) after a download.
        @JvmField
        var refresh: SwipeRefreshLayout? = null
    }
}
