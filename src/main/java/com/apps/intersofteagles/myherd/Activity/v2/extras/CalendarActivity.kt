/*
 * Hosts a single calendar page inside a collapsing app bar, with a view pager, tabs, a search
 * action and a control menu. onCreate fills the pager with one fragment, hides the tab strip when
 * there is only one page, and ties the app bar's collapse state to the toolbar title and the
 * search action's visibility. Control-menu taps and search text go to the fragment at the pager's
 * current index, cast to RecordsFragment. searchMenu is only set in onCreateOptionsMenu, so
 * earlier callbacks reach it through safe calls. Each onStart uploads unsent calendar records,
 * then asks the current fragment to reload.
 */
package com.apps.intersofteagles.myherd.Activity.v2.extras

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.extras.CalendarFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlinx.android.synthetic.main.activity_milk_sales.*

class CalendarActivity : BaseActivity(), SearchView.OnQueryTextListener {


    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null

    // Created on first access in onCreate and shared by the listeners below, which look up the
    // visible fragment by the pager's current index.
    private val pagerAdapter: PagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this@CalendarActivity)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk_sales)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val collapsingToolbarLayout =
            findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // The collapsing layout's own title is turned off, so the toolbar title set by the offset
        // listener is the only title shown.
        collapsingToolbarLayout.isTitleEnabled = false

        val pagePrompt = findViewById<View>(R.id.pagePrompt) as AppCompatTextView
        pagePrompt.text = ViewContext.Calendar.toString()





        pagerAdapter.addFrag(
            CalendarFragment(),
            ViewContext.Calendar.toString()
        )
        // The adapter is set before setupWithViewPager so the tab layout can build its tabs from
        // the adapter's pages.
        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            // True when the app bar is fully collapsed: show the title and the search action
            val offset = Math.abs(verticalOffset)
            // For example, with totalScrollRange 200, a verticalOffset of -200 gives offset 200
            // and a difference of 0, so the bar counts as collapsed; -150 leaves it expanded.
            val isCollapsed = (offset - appBarLayout.totalScrollRange == 0)
            if (isCollapsed) {
                toolbar.title = ViewContext.Calendar.toString()
                searchMenu?.isVisible = true
            } else {
                toolbar.title = ""
                searchMenu?.isVisible = false
            }

        })

        // Collapses the app bar, which the offset listener answers by showing the search action,
        // and then opens the search field.
        search.setOnClickListener {
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }

        // Each control item is sent to the fragment on the current page; item ids not listed in
        // the when are ignored.
        controls.setListener { item ->
            val currentFrag = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment

            when (item.itemId) {
                R.id.add -> currentFrag.newRecord()
                R.id.retrieve -> currentFrag.retrieveData()
                R.id.edit -> currentFrag.performAction(ListAction.Edit)
                R.id.upload -> currentFrag.uploadRecords()
                R.id.delete -> currentFrag.performAction(ListAction.Delete)
            }
        }

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                val isFirstPage = position == 0
                // On the first page the retrieve item is hidden; on any later page it is shown.
                if (isFirstPage) controls.hideMenuItem(R.id.retrieve)
                else controls.showMenuItem(R.id.retrieve)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Only CalendarFragment is added above, so count is 1 here and the tab strip is removed.
        if (pagerAdapter.count == 1) tablayout.visibility = View.GONE

    }


    override fun onStart() {
        super.onStart()

        // Runs on every start, sending unsent calendar events with progress shown.
        DataUtils.uploadUnsent(this,
            arrayOf(ViewContext.Calendar),
            this@CalendarActivity::showProgress,
            this@CalendarActivity::hideProgress,
            {
                // This uses a safe cast, so if the current page is not a RecordsFragment, the
                // reload after the upload is skipped.
                val currentFrag = pagerAdapter.getItem(viewpager.currentItem) as? RecordsFragment
                currentFrag?.loadData(true)
            },
            0L
        )

    }

    // Runs on every text change, so results filter as the user types; returning true marks the
    // change as handled.
    override fun onQueryTextChange(query: String?): Boolean {
        val currentFrag = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
        currentFrag.performSearch(query)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)

        searchMenu = menu?.findItem(R.id.action_search)
        // If the menu item's action view is not a SearchView, searchView stays null and no query
        // listener is registered.
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)

        return super.onCreateOptionsMenu(menu)
    }

    // Returning false leaves submit to the SearchView's default handling, since filtering already
    // happens in onQueryTextChange.
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

}
