/*
 * Hosts nine tabbed breeding-record pages in a ViewPager under a collapsing app bar. The toolbar
 * search and a shared controls bar are routed to whichever page is showing. Fragments are added to
 * the lazily built pagerAdapter in onCreate, and their order matters: the page-change listener
 * hides the controls at index 8, the last tab. Search text and control-bar actions reach the
 * current page through a cast to RecordsFragment. On every start, unsent records for seven
 * contexts are uploaded, and the visible page is reloaded once the upload finishes.
 */
package com.apps.intersofteagles.myherd.Activity.v2.breeding

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.Activity.BreedingDateDues
import com.apps.intersofteagles.myherd.Activity.BreedingSummary
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.AbortionFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.BreedingFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.CalvingFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.DryingFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.PLevelFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.PdFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.SemenFragment
import com.apps.intersofteagles.myherd.Fragment.v2.breeding.SkippedFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_breeding_v2.*
import kotlin.math.abs

class BreedingActivity : BaseActivity(), SearchView.OnQueryTextListener {

    /**
     * Set in onCreateOptionsMenu and null before the menu exists, which is why every use goes
     * through safe calls.
     */
    private var searchView: SearchView? = null
    /**
     * Hidden or shown by the app bar offset listener, so search is offered only while the bar is
     * fully collapsed.
     */
    private var searchMenu: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breeding_v2)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener{ finish() }
        collapsing_toolbar.isTitleEnabled = false

        pagerAdapter.addFrag(BreedingFragment(), ViewContext.Breeding.toString())
        pagerAdapter.addFrag(SkippedFragment(), ViewContext.Skipped.toString())
        pagerAdapter.addFrag(PdFragment(), "PD")
        pagerAdapter.addFrag(DryingFragment(), ViewContext.Drying.toString())
        pagerAdapter.addFrag(CalvingFragment(), ViewContext.Calved.toString())
        // A second tab backed by the same CalvingFragment class, built through newInstance(true)
        // instead of the plain constructor.
        pagerAdapter.addFrag(CalvingFragment.newInstance(true), "Post Calving")
        pagerAdapter.addFrag(AbortionFragment(), ViewContext.Abortion.toString())
        pagerAdapter.addFrag(SemenFragment(), ViewContext.Semen.toString())
        pagerAdapter.addFrag(PLevelFragment(), "Pregnancy Levels")

        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)

        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->

            when (abs(verticalOffset) - appBarLayout.totalScrollRange) {
                0 -> {
                    toolbar.title = "Breeding Records"
                    searchMenu?.isVisible = true
                }
                else -> {
                    toolbar.title = ""
                    searchMenu?.isVisible = false
                }
            }
        })
        search.setOnClickListener{ _ ->
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }

        dueDates.setOnClickListener{
            goTo(BreedingDateDues::class.java)
        }
        breedingSummary.setOnClickListener{
            goTo(BreedingSummary::class.java)
        }

        controls.setListener { item ->
            (pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment).also {
                when (item.itemId) {
                    R.id.add -> it.newRecord()
                    R.id.edit -> it.performAction(ListAction.Edit)
                    R.id.delete -> it.performAction(ListAction.Delete)
                    R.id.upload -> it.uploadRecords()
                    R.id.retrieve -> it.retrieveData()
                }
            }
        }

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Index 8 is the ninth tab, PLevelFragment, given the addFrag order above.
                // Inserting or reordering tabs shifts which page loses the controls.
                if (position == 8){
                    controls.visibility = View.GONE
                }else{
                    controls.visibility = View.VISIBLE
                }
            }

        })

    }

    override fun onStart() {
        super.onStart()
        // Lists seven contexts; the Post Calving and Pregnancy Levels tabs have no entry here.
        DataUtils.uploadUnsent(
            this,
            arrayOf(
                ViewContext.Breeding,
                ViewContext.Skipped,
                ViewContext.PD,
                ViewContext.Drying,
                ViewContext.Calved,
                ViewContext.Abortion,
                ViewContext.Semen
            ),
            ::showProgress,
            ::hideProgress,
            {
                // Reads the page current when the upload finishes, not when it started, and
                // reloads it only if it is a RecordsFragment still on the screen (not left).
                val index = viewpager.currentItem
                val fragment = pagerAdapter.getItem(index)
                if(fragment is RecordsFragment && fragment.isAdded){
                    fragment.loadData(true)
                }
            },
            1000L
        )
    }

    /**
     * Returning false leaves submit to the SearchView's default handling, since filtering already
     * happens on each change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = false

    /**
     * Each keystroke is forwarded to the page showing at that moment. The cast assumes that page
     * is a RecordsFragment, and returning true marks the change as handled.
     */
    override fun onQueryTextChange(query: String?): Boolean {
        (pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment).performSearch(query)
        return true
    }

    /**
     * Built lazily because supportFragmentManager is only usable once the activity exists; the
     * first access happens in onCreate.
     */
    private val pagerAdapter by lazy { PagerAdapter(supportFragmentManager, this) }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        searchMenu = menu?.findItem(R.id.action_search)
        // The safe cast leaves searchView null if the action view is not a SearchView, and in that
        // case no query listener is attached.
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }
}
