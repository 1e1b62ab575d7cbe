/*
 * Builds the forum screen: a ViewPager with two tabs, Experts and My Posts, linked to a TabLayout.
 * A BaseActivity helper receives the fine and coarse location permissions, and a history menu item
 * opens ServiceHistory. A floating button that opens PostTopic is wired up but hidden at start.
 */
package com.apps.intersofteagles.myherd.Activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.PagerAdapter
import com.apps.intersofteagles.myherd.Fragment.ExpertsFragment
import com.apps.intersofteagles.myherd.Fragment.MyPostsFragment
import com.apps.intersofteagles.myherd.R
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

import kotlinx.android.synthetic.main.activity_forum.*

class ForumActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The toolbar's navigation arrow closes this activity directly instead of going through
        // onOptionsItemSelected.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }


        checkforPerms(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)

        val adapter = PagerAdapter(supportFragmentManager,this)
        adapter.addAllFrags(ExpertsFragment(),MyPostsFragment())
        // Titles are given in the same order as the fragments above, so each tab label sits beside
        // its fragment.
        adapter.addAllTitles("Experts","My Posts")

        viewpager.adapter = adapter
        tablayout.setupWithViewPager(viewpager)

        fab.setImageDrawable(IconicsDrawable(this,MaterialDesignIconic.Icon.gmi_plus).apply {
            colorInt = -0x1
            sizeDp = 25
        })

        fab.setOnClickListener {
            // Opens PostTopic with an empty "msg" extra.
            startActivity(Intent(baseContext, PostTopic::class.java).putExtra("msg",""))
        }
        // The button stays hidden after setup, so its click listener only runs once other code
        // shows it.
        fab.hide()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_experts,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId == R.id.history)startActivity(Intent(this,ServiceHistory::class.java))
        // Returns true for every item, so no menu item reaches the default handling.
        return true
    }
}
