/*
 * Hosts expense records in a view pager that holds one ExpensesFragment, with its tab strip
 * hidden, inside a collapsing app bar. The toolbar title and search item appear only when the bar
 * is fully collapsed. The bottom controls and search text are routed to whichever pager page is
 * current, treated as a RecordsFragment. Each time the activity starts, unsent expense records are
 * uploaded with a progress indicator, and the current page is then reloaded.
 */
package com.apps.intersofteagles.myherd.Activity.v2.expenses

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Commoners.RecordsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.expenses.ExpensesFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Utils.DataUtils
import com.apps.intersofteagles.myherd.enums.ListAction
import com.apps.intersofteagles.myherd.enums.ViewContext
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_expense.*

class ExpenseActivity : BaseActivity(), SearchView.OnQueryTextListener {

    // Created on first use, in onCreate; every handler looks up the current page through it by the
    // pager position.
    private val pagerAdapter:PagerAdapter by lazy { PagerAdapter(supportFragmentManager, this) }
    // Stays null until onCreateOptionsMenu runs, so the offset listener and search button use safe
    // calls and do nothing before then.
    private var searchMenu: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense)

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener { finish() }
        collapsing_toolbar.isTitleEnabled = false
        val frag = ExpensesFragment()
        pagerAdapter.addFrag(frag, ViewContext.Expenses.toString());
        viewpager.adapter = pagerAdapter
        tablayout.setupWithViewPager(viewpager);
        tablayout.visibility = View.GONE

        // Show the title and search item only once the app bar is fully collapsed
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if(Math.abs(verticalOffset) - appBarLayout.totalScrollRange == 0) {
                // With a scroll range of 300, an offset of -300 gives 300 - 300 = 0, so the title
                // and search appear; any smaller offset hides them.
                toolbar.title = "Expense Records"
                searchMenu?.isVisible = true
            }else{
                toolbar.title = ""
                searchMenu?.isVisible = false
            }
        })
        // Collapsing first lets the offset listener make the search item visible before it is
        // expanded.
        search.setOnClickListener { app_bar_layout.setExpanded(false); searchMenu?.expandActionView() }

        controls.setListener { item: MenuItem ->
            val current  = pagerAdapter.getItem(viewpager.currentItem) as RecordsFragment
            when(item.itemId){
                // Ids not listed here are ignored.
                R.id.add-> current.newRecord()
                R.id.delete-> current.performAction(ListAction.Delete)
                R.id.edit-> current.performAction(ListAction.Edit)
                R.id.upload-> current.uploadRecords()
                R.id.retrieve-> current.retrieveData()
                else->{

                }
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // The first two callbacks show and hide progress; the third reloads the current page with
        // loadData(true).
        DataUtils.uploadUnsent(this,
            arrayOf(ViewContext.Expenses),
            {
                this.showProgress()
            },
            {
                this.hideProgress()
            },
            {
                (pagerAdapter.getItem(viewpager.currentItem) as? RecordsFragment)?.loadData(true)
            },
            0L)
    }

    override fun onQueryTextSubmit(p0: String?): Boolean {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already runs on every text change.
        return false
    }

    override fun onQueryTextChange(query: String?): Boolean {
        val frag = pagerAdapter.getItem(viewpager.currentItem)
        (frag as RecordsFragment).performSearch(query)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_herd, menu)
        searchMenu = menu?.findItem(R.id.action_search)
        searchView = searchMenu?.actionView as? SearchView
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    private var searchView: SearchView? = null
}
