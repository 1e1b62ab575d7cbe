/*
 * Hosts one OtherIncomeFragment in a ViewPager under a collapsing app bar, and sends toolbar,
 * page-control and search input to whichever RecordsFragment is on screen. onCreate builds the
 * pager and wires the listeners. onCreateOptionsMenu later fills searchMenu, which the app-bar
 * listener and the search field's click handler reach only through safe calls. onStart uploads
 * unsent OtherIncome records and reloads the current page once that finishes, while each change in
 * search text is passed straight to the fragment's performSearch.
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
import com.apps.intersofteagles.myherd.Fragment.v2.extras.OtherIncomeFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.Views.PageControls
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout

class OtherIncomeActivity : BaseActivity(), SearchView.OnQueryTextListener {
    private var searchMenu: MenuItem? = null
    private var searchView: SearchView? = null
    /**
     * Built lazily, so the adapter and its use of supportFragmentManager are created on first
     * access inside onCreate, after super.onCreate has run.
     */
    private val pagerAdapter:PagerAdapter by lazy {
        PagerAdapter(supportFragmentManager,this)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milk_sales)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        val collapsingToolbarLayout =  findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // The collapsing layout's own title is turned off because the app-bar offset listener
        // below sets the toolbar title by hand.
        collapsingToolbarLayout.setTitleEnabled(false);
        
        
        val prompt = findViewById<AppCompatTextView>(R.id.pagePrompt)
        prompt.text = ViewContext.OtherIncome.toString()
        // viewpager
        pagerAdapter.addFrag(OtherIncomeFragment(),ViewContext.OtherIncome.toString())

        val viewPager:ViewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.setAdapter(pagerAdapter)
        
        val tabLayout:TabLayout = findViewById<TabLayout>(R.id.tablayout)
        tabLayout.setupWithViewPager(findViewById(R.id.viewpager))

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. With a total scroll range of 200, an offset of -200 gives 0, which
                // counts as collapsed, while -150 gives -50, which counts as not collapsed.
                val offsetFromCollapsed = Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange()
                //show the title and the search action only while the app bar is fully collapsed
                if (offsetFromCollapsed == 0)
                {
                    val toolbar = findViewById<Toolbar>(R.id.toolbar)
                    toolbar.title = ViewContext.OtherIncome.toString()
                    
                    // searchMenu stays null until the options menu is inflated, so the safe call
                    // skips the visibility change for any offset callback that arrives earlier.
                    searchMenu?.isVisible = true
                }
                else
                {
                    val toolbar = findViewById<Toolbar>(R.id.toolbar)
                    toolbar.title = ""

                    searchMenu?.isVisible = false
                }
            }
        })
        
        val search = findViewById<AppCompatEditText>(R.id.search)
        search.setOnClickListener {

            // Collapsing the bar first lets the offset listener make the search action visible,
            // and then the action view is expanded.
            appBarLayout.setExpanded(false)
            searchMenu?.expandActionView()


        }
        val pageControls = findViewById<PageControls>(R.id.controls)
        // The current page is cast to RecordsFragment without a check, so any other fragment type
        // here would throw. Item ids not listed in the when are ignored.
        pageControls.setListener { menuItem ->
            val currentFragment = pagerAdapter.getItem(viewPager.currentItem) as RecordsFragment

            when(menuItem.itemId){

                R.id.add -> { currentFragment.newRecord() }
                R.id.edit -> { currentFragment.performAction(ListAction.Edit) }
                R.id.delete -> { currentFragment.performAction(ListAction.Delete) }
                R.id.upload ->{currentFragment.uploadRecords()}
                R.id.retrieve -> {currentFragment.retrieveData()}
            }
        }

        viewPager.addOnPageChangeListener(object:ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Retrieve is hidden on the first page and shown on the others. ViewPager does not
                // call onPageSelected for the page shown at start, so this only takes effect after
                // a page change.
                if (position == 0)
                    pageControls.hideMenuItem(R.id.retrieve)
                else
                    pageControls.showMenuItem(R.id.retrieve)
            }

        })


        // Only one fragment is added above, so the count is 1 and the tab strip is hidden.
        if (pagerAdapter.count == 1) tabLayout.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Because this runs in onStart, the upload of unsent records is tried again each time the
        // activity comes back to the foreground. The completion lambda uses a safe cast and forces
        // a reload of the visible page.
        DataUtils.uploadUnsent(this
            ,arrayOf(ViewContext.OtherIncome)
            ,::showProgress
            ,::hideProgress
            ,{
                val viewPager = findViewById<ViewPager>(R.id.viewpager)
                val currentPosition = viewPager.currentItem
                val fragment = pagerAdapter.getItem(currentPosition) as? RecordsFragment
                fragment?.loadData(true)
            }
            ,0L)
    }

    override fun onQueryTextSubmit(p0: String?): Boolean {
        // Returning false leaves submission to the SearchView's default handling, because
        // filtering already happens on every text change.
        return false
    }

    override fun onQueryTextChange(p0: String?): Boolean {
        // The cast is unchecked here as well, so every page must be a RecordsFragment.
        val currentFragment = pagerAdapter.getItem(findViewById<ViewPager>(R.id.viewpager).currentItem)
                        as RecordsFragment
        currentFragment.performSearch(p0)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        // The item is kept so the app-bar listener can show or hide it, and the activity registers
        // itself as the query listener.
        searchMenu = menu?.findItem(R.id.search_bar)
            searchView = searchMenu?.actionView as? SearchView
            searchView?.setOnQueryTextListener(this)

        return super.onCreateOptionsMenu(menu)
    }
}
