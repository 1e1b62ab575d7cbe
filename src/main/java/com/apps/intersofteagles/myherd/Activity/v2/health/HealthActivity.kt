/*
 * Shows treatment, vaccination, deworming and disease records as tabs under a collapsing toolbar.
 * Toolbar controls and search text go to whichever tab is on screen. The app bar's collapse state
 * switches the title and the search menu item on and off. The search button collapses the bar and
 * then opens the search view. Each start uploads unsent records for all four contexts and then
 * reloads the visible tab.
 */
package com.apps.intersofteagles.myherd.Activity.v2.health

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.health.DewormFragment
import com.apps.intersofteagles.myherd.Fragment.v2.health.DiseasesFragment
import com.apps.intersofteagles.myherd.Fragment.v2.health.TreatmentsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.health.VaccinationFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlinx.android.synthetic.main.activity_health2.*

class HealthActivity : BaseActivity(), SearchView.OnQueryTextListener {

    // Built on first use in onCreate. getItem then finds the visible tab by the pager's position
    // index.
    private val pagerAdapter by lazy { PagerAdapter(supportFragmentManager, this@HealthActivity) }
    // Set only in onCreateOptionsMenu. Until the menu is inflated it is null, and the safe calls
    // below skip the visibility changes.
    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health2)

        setSupportActionBar(findViewById(R.id.toolbar))
        toolbar.setNavigationOnClickListener{ finish() }

        val toolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        toolbarLayout.isTitleEnabled = false

        // The order of these calls sets tab positions 0 to 3, which viewpager.currentItem indexes.
        pagerAdapter.addFrag(TreatmentsFragment(), ViewContext.Treatment.toString())
        pagerAdapter.addFrag(VaccinationFragment(), ViewContext.Vaccination.toString())
        pagerAdapter.addFrag(DewormFragment(), ViewContext.Deworm.toString())
        pagerAdapter.addFrag(DiseasesFragment(), ViewContext.Disease.toString())

        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)

        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val offset = Math.abs(verticalOffset)
            // Zero only when the bar is fully collapsed. For example, a range of 300 with
            // verticalOffset -300 gives 0, so the title and search item show.
            if (offset - appBarLayout.totalScrollRange == 0) {
                //Collapsed
                toolbar.title = "Health Records"
                searchMenu?.isVisible = true
            } else {
                //Expanded
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        })
        search.setOnClickListener {
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }

        controls.setListener {
            // The cast requires the visible tab to be a RecordsFragment.
            val frag = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
            when (it.itemId) {
                R.id.add -> frag.newRecord()
                R.id.edit -> frag.performAction(ListAction.Edit)
                R.id.delete -> frag.performAction(ListAction.Delete)
                R.id.retrieve -> frag.retrieveData()
                R.id.upload -> frag.uploadRecords()
                else -> {
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Covers all four record contexts. The third callback reloads the tab visible at that
        // moment.
        DataUtils.uploadUnsent(this@HealthActivity,
                arrayOf(ViewContext.Treatment,ViewContext.Disease, ViewContext.Vaccination, ViewContext.Deworm),
                {showProgress()},
                {hideProgress()},
                {
                    val pos = viewpager.currentItem
                    // A safe cast, so a tab that is not a RecordsFragment just skips the reload.
                    val frag = pagerAdapter.getItem(pos) as? RecordsFragment
                    frag?.loadData(true)
                },
                0L)
    }

    // Each text change filters the visible tab. Returning true marks the change as handled.
    override fun onQueryTextChange(query: String?): Boolean {
        val frag = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
        frag.performSearch(query)
        return true
    }

    // Returning false leaves submission to the SearchView's default behaviour.
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)

        // Only after this runs do the offset listener and search button affect the search item.
        searchMenu = menu?.findItem(R.id.action_search)
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this@HealthActivity)

        return super.onCreateOptionsMenu(menu)
    }
}
