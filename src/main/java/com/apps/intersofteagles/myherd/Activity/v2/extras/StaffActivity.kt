/*
 * Shows two tabbed record lists, one for staff and one for advances, under a collapsing app bar,
 * and sends toolbar search and page-control actions to whichever tab is visible. onCreate fills
 * the shared pager adapter and wires the tabs, the app bar and the controls. Every later handler
 * finds the current fragment through that adapter, using the pager's current index. The search
 * menu item exists only after onCreateOptionsMenu runs, so the other handlers reach it through a
 * nullable field. On each start, unsent staff and advances records are uploaded and the visible
 * list is reloaded.
 */
package com.apps.intersofteagles.myherd.Activity.v2.extras

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.extras.AdvancesFragment
import com.apps.intersofteagles.myherd.Fragment.v2.extras.StaffFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.Views.PageControls
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout

class StaffActivity : BaseActivity(), SearchView.OnQueryTextListener {
    /**
     * Set in onCreateOptionsMenu and null until the menu is built, so the safe calls on it in
     * onCreate's listeners do nothing before then.
     */
    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null

    /**
     * The order of the addFrag calls fixes the page indexes: staff is 0 and advances is 1, which
     * onPageSelected relies on.
     */
    private val pagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk_sales)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).apply {
            isTitleEnabled = false
        }

        findViewById<AppCompatTextView>(R.id.pagePrompt).text = "Employees & Advances"

        // Adding frags to the view pager
        pagerAdapter.addFrag(StaffFragment(), ViewContext.Staff.toString())
        pagerAdapter.addFrag(AdvancesFragment(), ViewContext.Advances.toString())

        findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById(R.id.viewpager))

        // Configure collapsing toolbar layout
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            when (Math.abs(verticalOffset) - appBarLayout.totalScrollRange) {
                0 -> {
                    findViewById<Toolbar>(R.id.toolbar).title = "Employees & Advances"
                    searchMenu?.isVisible = true
                }

                else -> {
                    findViewById<Toolbar>(R.id.toolbar).title = ""
                    searchMenu?.isVisible = false
                }
            }
        }

        // Tapping the search field in the header collapses the bar and opens the toolbar's search
        // view in its place.
        findViewById<AppCompatEditText>(R.id.search).setOnClickListener {
            findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(false)
            searchMenu?.expandActionView()
        }

        findViewById<PageControls>(R.id.controls).setListener { menuItem ->
            val recordsFragment =
                pagerAdapter.getItem(findViewById<ViewPager>(R.id.viewpager).currentItem) as RecordsFragment
            when (menuItem.itemId) {
                R.id.add -> recordsFragment.newRecord()
                R.id.edit -> recordsFragment.performAction(action = ListAction.Edit)
                R.id.upload -> recordsFragment.uploadRecords()
                R.id.retrieve -> recordsFragment.retrieveData()
                R.id.delete -> recordsFragment.performAction(action = ListAction.Delete)
            }
        }

        findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Page 0, the staff tab, hides the retrieve control, and any other page shows it.
                when (position) {
                    0 -> findViewById<PageControls>(R.id.controls).hideMenuItem(R.id.retrieve)
                    else -> findViewById<PageControls>(R.id.controls).showMenuItem(R.id.retrieve)
                }
            }
        })

        if(pagerAdapter.count == 1) findViewById<TabLayout>(R.id.tablayout).visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Uploads both contexts with progress show and hide callbacks, then reloads the visible
        // tab with loadData(true). The as? cast skips the reload if that page is not a
        // RecordsFragment.
        DataUtils.uploadUnsent(
            this,
            arrayOf(ViewContext.Staff, ViewContext.Advances),
            ::showProgress,
            ::hideProgress,
            {
                (pagerAdapter.getItem(
                    findViewById<ViewPager>(R.id.viewpager).currentItem
                ) as? RecordsFragment)?.loadData(true)
            },
            0L
        )
    }

    /**
     * Returning false leaves submit to the SearchView's default handling, since filtering already
     * happens on each text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Each text change forwards the query, which may be null, to the visible tab's performSearch,
     * and returning true marks the change as handled.
     */
    override fun onQueryTextChange(query: String?): Boolean {
        (pagerAdapter.getItem(findViewById<ViewPager>(R.id.viewpager).currentItem) as RecordsFragment).performSearch(
            query
        )
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        // Storing the item and registering this activity as its listener is what connects search
        // to the pages.
        searchMenu = menu?.findItem(R.id.search)
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }
}
