/*
 * Shows the herd's cow records as three swipeable tabs (active, sold and dead), each a fragment
 * held by a lazily built pager adapter. The collapsing app bar decides when the search menu item
 * is visible. Search text and taps on the bottom controls are passed to whichever page is current.
 * On each start it uploads unsent records for all three record kinds behind a progress indicator,
 * then reloads the visible page.
 */
package com.apps.intersofteagles.myherd.Activity.v2.cows

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.cows.CowSalesFragment
import com.apps.intersofteagles.myherd.Fragment.v2.cows.CowsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.cows.DeathsFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlinx.android.synthetic.main.activity_herd.*

class HerdActivity : BaseActivity(), SearchView.OnQueryTextListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_herd)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val toolBarLayout: CollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)
        toolBarLayout.isTitleEnabled = false


        // The order of adding fixes the pager indices: 0 is active cows, 1 sold and 2 dead. The
        // controls map below and the currentItem lookups depend on this order.
        pagerAdapter.addFrag(CowsFragment(), ViewContext.ActiveCows.toString())
        pagerAdapter.addFrag(CowSalesFragment(), ViewContext.SoldCows.toString())
        pagerAdapter.addFrag(DeathsFragment(), ViewContext.DeadCows.toString())
        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)

        // The offset equals minus the total scroll range only when the bar is fully collapsed. For
        // example, a range of 300 and an offset of -300 give 0, so the title and search item
        // appear; any other offset hides them.
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (Math.abs(verticalOffset) - appBarLayout.totalScrollRange == 0) {
//  Collapsed
                toolbar.title = "Cow Records"
                searchMenu?.isVisible = true
            } else {
//  Expanded
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        })

        // Collapses the bar, which is how the listener above makes the search item visible, and
        // opens its action view. If the menu has not been created yet, searchMenu is null and only
        // the collapse happens.
        search.setOnClickListener {
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }

        // Each listed menu id maps to one call on the current page's RecordsFragment; any other id
        // does nothing.
        controls.setListener(
            {
                (pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment).apply {
                    when (it.itemId) {
                        R.id.add -> newRecord()
                        R.id.delete -> performAction(ListAction.Delete)
                        R.id.edit -> performAction(ListAction.Edit)
                        R.id.upload -> uploadRecords()
                        R.id.retrieve -> retrieveData()
                    }

                }

            }
        )
        controls.bindViewpager(
            viewpager,
            mutableMapOf(
                0 to R.id.retrieve
            )
        )

    }

    // Built on first access, which is the addFrag calls in onCreate. The same instance then serves
    // every later lookup by currentItem.
    private val pagerAdapter: PagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start; the last callback reloads the visible page, skipped if it is not a
        // RecordsFragment or is no longer attached (the screen was left before the upload ended).
        DataUtils.uploadUnsent(
            this,
            arrayOf(ViewContext.ActiveCows, ViewContext.DeadCows, ViewContext.SoldCows),
            this::showProgress,
            this::hideProgress, {
                (pagerAdapter.getItem(viewpager.currentItem) as? RecordsFragment)?.takeIf { it.isAdded }?.loadData(true)
            }, 0L)

    }

    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null
    // Every change to the text, including clearing it, goes to the current page's performSearch.
    // Returning true marks the event as handled.
    override fun onQueryTextChange(newText: String?): Boolean {
        (pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment).performSearch(
            newText
        )
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_herd, menu)
        searchMenu = menu?.findItem(R.id.search_view)
        // The safe cast leaves searchView null when the item's action view is not a SearchView,
        // and then no listener is attached.
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    // Returning false leaves submit to the SearchView's default handling, since filtering already
    // happens on each change.
    override fun onQueryTextSubmit(query: String?): Boolean {

        return false
    }

    companion object {
        // Read by the old Cow_Adapter (inside try blocks) to show its download progress.
        @JvmField
        var progress: View? = null
    }
}
