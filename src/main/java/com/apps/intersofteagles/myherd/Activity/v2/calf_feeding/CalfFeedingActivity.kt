/*
 * Hosts two record-list fragments in a tabbed pager under a collapsing app bar, and sends toolbar
 * control actions and search text to whichever page is showing, treating it as a RecordsFragment.
 * The search menu item is only known once onCreateOptionsMenu has run, so code that touches it
 * before then does nothing. On each start, unsent records for both feeding contexts are uploaded,
 * and then the visible page reloads.
 */
package com.apps.intersofteagles.myherd.Activity.v2.calf_feeding

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.calffeeding.CalfFeedingFragment
import com.apps.intersofteagles.myherd.Fragment.v2.calffeeding.MilkFeedingFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_milk_sales.*
import kotlin.math.abs

class CalfFeedingActivity : BaseActivity(), SearchView.OnQueryTextListener {
    /**
     * Created lazily on first use in onCreate; later code asks it for
     * getItem(viewpager.currentItem) to find the page that is showing.
     */
    private val pagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this@CalfFeedingActivity)
    }
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the offset listener and the search
     * button use safe calls on it.
     */
    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk_sales)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        collapsing_toolbar.isTitleEnabled = false

        pagePrompt.text = "Calf Feeding"

        // The order of addFrag fixes the page indexes: this page is 0 and the next is 1, the index
        // that onPageSelected checks.
        pagerAdapter.addFrag(MilkFeedingFragment(), ViewContext.CalfFeeding.toString())
        pagerAdapter.addFrag(CalfFeedingFragment(), ViewContext.CalfFeedingMilk.toString())
        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)


        // Show the title and search item only while the app bar is fully collapsed
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val offset = abs(verticalOffset)
            // verticalOffset runs from 0 when the bar is fully expanded to -totalScrollRange when
            // it is fully collapsed; with a range of 300 and an offset of -300, 300 - 300 = 0, so
            // the title and search item appear.
            if (offset - appBarLayout.totalScrollRange == 0) {
                toolbar.title = "Calf Feeding"
                searchMenu?.isVisible = true
            } else {
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        })

        search.setOnClickListener {
            // Collapsing the bar makes the offset listener reveal the search item, and
            // expandActionView then opens its field.
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }
        controls.setListener {
            // Each page must be a RecordsFragment, because this cast is unchecked, unlike the safe
            // cast in onStart.
            val activeFragment = (pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment)
            when (it.itemId) {
                R.id.add -> activeFragment.newRecord()
                R.id.delete -> activeFragment.performAction(ListAction.Delete)
                R.id.edit -> activeFragment.performAction(ListAction.Edit)
                R.id.upload -> {
                    activeFragment.uploadRecords()
                }
                R.id.retrieve -> {
                    activeFragment.retrieveData()
                }
            }
        }

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The retrieve action is hidden on the page at index 1 and shown on every other
                // page.
                if(position == 1){
                controls.hideMenuItem(R.id.retrieve)
                }else{
                    controls.showMenuItem(R.id.retrieve)
                }
            }

        })
    }

    override fun onStart() {
        super.onStart()
        // The first two lambdas show and hide progress around the upload, and the third reloads
        // the visible page with loadData(true).
        DataUtils.uploadUnsent(this, arrayOf(ViewContext.CalfFeedingMilk, ViewContext.CalfFeeding),
            { showProgress() },
            { hideProgress() },
            {
                (pagerAdapter.getItem(viewpager.currentItem) as? RecordsFragment)?.loadData(true)
            }, 0L)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submission to SearchView's default handling, since results are
        // already filtered on every text change.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        (pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment).performSearch(newText)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        val searchItem = menu?.findItem(R.id.search)
        searchMenu = searchItem
        // A safe cast, so searchView stays null if the item's action view is not a SearchView, and
        // no listener is attached.
        searchView = searchItem?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

}
