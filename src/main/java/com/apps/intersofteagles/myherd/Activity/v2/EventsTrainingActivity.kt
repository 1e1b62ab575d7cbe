/*
 * Shows a screen with two tabs in a view pager: an events list, and a discussions list that is
 * given the article post type. The tab layout is linked to the same pager, and the toolbar's up
 * arrow closes the screen.
 */
package com.apps.intersofteagles.myherd.Activity.v2

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Fragment.DiscussionsFragment
import com.apps.intersofteagles.myherd.Fragment.v2.EventsFragment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.enums.PostType
import kotlinx.android.synthetic.main.activity_events_training.*

class EventsTrainingActivity : AppCompatActivity() {
    private val pagerAdapter by lazy {
        PagerAdapter(supportFragmentManager, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events_training)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener { finish() }

        // Fragments and titles are passed in matching order, so each position pairs a page with
        // the title at the same index.
        pagerAdapter.addAllFrags(EventsFragment(),
                DiscussionsFragment().also {
                    // The "type" argument holds PostType.article, so this discussions page differs
                    // from other uses of DiscussionsFragment.
                    it.arguments = Bundle().also { b -> b.putSerializable("type", PostType.article) }
                })
        pagerAdapter.addAllTitles("Events & Trainings", "Class Room")
        viewpager.adapter = pagerAdapter

        // This runs after the adapter is set, so the tabs are built from the pager's pages and
        // titles.
        tablayout.setupWithViewPager(viewpager)
    }
}
