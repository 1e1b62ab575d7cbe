/*
 * Shows two weight record pages in a tabbed pager and routes the toolbar controls and search text
 * to the page currently selected. Each handler looks up that page through the adapter and casts it
 * to RecordsFragment, so every page added must implement it. The search menu item and its view
 * exist only after onCreateOptionsMenu runs, so code before that sees null and the null-safe calls
 * do nothing. On each start, unsent records for both contexts are uploaded and the visible page is
 * then reloaded.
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
import com.apps.intersofteagles.myherd.Fragment.v2.weight.WeightFragment
import com.apps.intersofteagles.myherd.Fragment.v2.weight.WeightTarget
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_milk_sales.*

class WeightActivity : BaseActivity(), SearchView.OnQueryTextListener {
    private val pagerAdapter: PagerAdapter by lazy { PagerAdapter(supportFragmentManager, this) }
    private var searchMenu:MenuItem?=null
    private var searchView:SearchView?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk_sales)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        collapsing_toolbar.isTitleEnabled = false
        pagePrompt.text = "Weight"
        pagerAdapter.addFrag(WeightFragment(), ViewContext.WeightRecording.toString())
        pagerAdapter.addFrag(WeightTarget(), ViewContext.WeightTarget.toString())
        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager)
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            val scrollRange = appBarLayout.totalScrollRange
            // The bar is fully collapsed when the offset reaches the whole scroll range. For
            // example, with a range of 300, an offset of -300 gives 0, so the title and search
            // item are shown. An offset of -120 gives 180, so they are hidden.
            if (scrollRange - Math.abs(offset) == 0) {
                toolbar.title = "Weight"
                searchMenu?.isVisible=true

            } else {
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        })
        search.setOnClickListener{
            // Collapsing the bar is what makes the search item visible through the offset listener
            // above, before its action view is expanded.
            app_bar_layout.setExpanded(false)
            searchMenu?.expandActionView()
        }
        controls.setListener { item ->
            val currentFragment = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
            when (item.itemId) {
                R.id.retrieve -> currentFragment.retrieveData()
                R.id.upload -> currentFragment.uploadRecords()
                R.id.add -> currentFragment.newRecord()
                R.id.delete -> currentFragment.performAction(ListAction.Delete)
                R.id.edit -> currentFragment.performAction(ListAction.Edit)
            }

        }

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Position 1 is the second page added, the target page, which hides the retrieve
                // control. Every other position shows it again.
                if(position==1){
                    controls.hideMenuItem(R.id.retrieve)
                }else{
                    controls.showMenuItem(R.id.retrieve)
                }

            }
        })
        if (pagerAdapter.count == 1) {
            tablayout.visibility = View.GONE

        }

    }

    override fun onQueryTextChange(query:String?):Boolean {

        val currentFragment = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
        // Filtering runs on every keystroke, so submitting needs no handling of its own.
        currentFragment.performSearch(query)
        return true
    }

    override fun onQueryTextSubmit(query:String?):Boolean {
        // Returning false leaves submit to the SearchView's default behaviour.
        return false
    }

    override fun onStart() {
        super.onStart()
        DataUtils.uploadUnsent(this,
            arrayOf(ViewContext.WeightRecording,ViewContext.WeightTarget),{showProgress()},{

            hideProgress()},
            {
                // The safe cast here skips the reload, rather than throwing, when the page is of
                // another type.
                val currentFragment = pagerAdapter.getItem(viewpager.currentItem) as? RecordsFragment
                currentFragment?.loadData(true)
            },0L)
    }

    override fun onCreateOptionsMenu(menu:Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        // Keeps the item so the offset listener can toggle its visibility later.
        searchMenu=menu?.findItem(R.id.search)
        searchView=searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        // Read by the old DeathAdapter, WRecordingAdapter and WTargetAdapter: true hides their progress dialogs.
        @JvmField
        var incognito = false
    }
}
