/*
 * Shows mortality records on two tabbed pages, deaths and post-mortems, inside a ViewPager.
 * Toolbar actions and search text go to whichever page is current, cast to RecordsFragment. The
 * search menu item is shown only when the app bar is fully collapsed and hidden otherwise. The
 * search button collapses the bar and then opens the search field. On every start, unsent records
 * of both kinds are uploaded, and the current page then reloads.
 */
package com.apps.intersofteagles.myherd.Activity.v2.mortality

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.cows.DeathsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.mortality.PostMortemFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_milk_sales.*

class MortalityActivity : BaseActivity(), SearchView.OnQueryTextListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk_sales)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        collapsing_toolbar.isTitleEnabled = false
        pagePrompt.text = "Mortality"
        pagerAdapter.addFrag(DeathsFragment(), ViewContext.DeadCows.toString())
        pagerAdapter.addFrag(PostMortemFragment(),ViewContext.PostMortem.toString())
        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)
        // verticalOffset goes from 0 down to minus the scroll range, so the check passes only when
        // the bar is fully collapsed; with a range of 300, an offset of -300 gives 300 - 300 = 0.
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (Math.abs(verticalOffset) - appBarLayout.totalScrollRange == 0) {
                //  Collapsed
                toolbar.title = "Mortality"
                // searchMenu stays null until onCreateOptionsMenu runs, so before that the ?.
                // skips the call.
                searchMenu?.isVisible = true
            } else {
                //Expanded
                toolbar.title = ""

                searchMenu?.isVisible = false

            }
        })
        // Collapsing first makes the offset listener show the search item, so it can then be
        // expanded.
        search.setOnClickListener {
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }
        controls.setListener {
            // The cast assumes the current page is a RecordsFragment; any other page would throw
            // ClassCastException here.
            val currentFragment = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
            when (it.itemId) {
                R.id.add -> currentFragment.newRecord()
                R.id.upload -> currentFragment.uploadRecords()
                R.id.retrieve -> currentFragment.retrieveData()
                R.id.edit -> currentFragment.performAction(ListAction.Edit)
                R.id.delete -> currentFragment.performAction(ListAction.Delete)
            }
        }
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Retrieve is hidden on the first page (deaths) and shown on the post-mortem page.
                if (position == 0) controls.hideMenuItem(R.id.retrieve)
                else controls.showMenuItem(R.id.retrieve)
            }


        })
        // The tab strip is hidden only when the adapter holds a single page.
        if (pagerAdapter.count == 1) tablayout.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Both record kinds are uploaded, with progress shown and hidden around the work; when it
        // finishes the current page reloads, and the as? cast skips the reload for a page that is
        // not a RecordsFragment.
        DataUtils.uploadUnsent(this,arrayOf(ViewContext.DeadCows,ViewContext.PostMortem),::showProgress,::hideProgress,{
            (pagerAdapter.getItem(viewpager.currentItem) as? RecordsFragment)?.loadData(true)
        }, 0L)
    }

    // The adapter is created lazily on first use in onCreate and then shared by every handler.
    private val pagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this)
    }
    private var searchView: SearchView? = null
    private var searchMenu: MenuItem? = null
    // Each change in the text filters the current page, and returning true marks the change as
    // handled.
    override fun onQueryTextChange(newText: String?): Boolean {
        ((pagerAdapter.getItem(viewpager.currentItem)) as RecordsFragment).performSearch(newText)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        searchMenu = menu?.findItem(R.id.menu_search)
        // If the item's action view is not a SearchView, searchView stays null and no query
        // listener is attached.
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    // Returning false leaves the submit to SearchView's default handling, since filtering already
    // happens as the text changes.
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }
}
