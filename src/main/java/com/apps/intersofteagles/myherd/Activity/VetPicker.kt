/*
 * Shows the vets stored under the Firebase "vets" node, lets the user narrow them with a toolbar
 * search, and hands the chosen vet back to the calling screen. onCreate builds the adapter with
 * onSelect as its tap callback and starts a single read that fills it. onCreateOptionsMenu makes
 * this activity the search listener, so each keystroke runs onQueryTextChange, which filters
 * adapter.original and shows the matches. A tap ends in onSelect, which sets RESULT_OK with the
 * vet's id and name and closes the screen.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.intersofteagles.myherd.Adapters.VetsAdapter
import com.apps.intersofteagles.myherd.Commoners.BaseActivity
import com.apps.intersofteagles.myherd.Commoners.JSONParser
import com.apps.intersofteagles.myherd.POJOs.Vet
import com.apps.intersofteagles.myherd.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

class VetPicker : BaseActivity(), androidx.appcompat.widget.SearchView.OnQueryTextListener {
    var isPicker = false
    internal var parser = JSONParser()

    lateinit var adapter: VetsAdapter
    val original: MutableList<Vet> = ArrayList()
    var stillSearching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_picker)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Select a Vet"

        // The adapter is lateinit, so it must be built here before the Firebase callback or the
        // search view use it; each tapped row comes back through onSelect.
        adapter = VetsAdapter(
            this, supportFragmentManager,
            true, this::onSelect)

        val mrecycler = findViewById<RecyclerView>(R.id.recycler)
        mrecycler.layoutManager = LinearLayoutManager(this@VetPicker)
        mrecycler.setHasFixedSize(true)
        mrecycler.adapter = adapter
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
        }

        // The spinner stays on until the one-time read answers in onDataChange or onCancelled.
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = true
        // orderByChild("name") returns the children sorted by name, so the list appears in that
        // order. A single-value listener reads once and then stops, so later edits to the node do
        // not reach this screen.
        FirebaseDatabase.getInstance().reference.child("vets").orderByChild("name")
            ?.addListenerForSingleValueEvent(object: ValueEventListener{
                override fun onCancelled(p0: DatabaseError) {
                    findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                    Toast.makeText(this@VetPicker, "Could not load vets", Toast.LENGTH_SHORT).show()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                    // An empty or missing node shows a toast and leaves the list empty. The node key
                    // becomes the vet's id, which the pick returns.
                    if (!snapshot.exists()) Toast.makeText(this@VetPicker, "No vets found", Toast.LENGTH_SHORT).show()
                    else adapter.addAll(snapshot.children.map {
                        it.getValue(Vet::class.java)!!.apply { id = it.key } }.toList()
                    )
                }
            }
            )
    }
    /**
     * The caller reads the "id" and "name" extras from the result; id is the node key set in
     * onDataChange.
     */
    fun onSelect(stock: Vet) {
        val intent = Intent()
        intent.putExtra("id", stock.id)
        intent.putExtra("name", stock.name)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Returning false leaves submit to the SearchView's default handling, since filtering already
     * runs on every change of the text.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (null == newText && "" == newText) {
            adapter.clear()
            adapter.populator.addAll(adapter.original)
        }else {
            // Matches are taken from the full list in adapter.original, and an empty query refills
            // populator from it.
            var filteredModelList = filter(adapter.original, newText)
            // For example, typing "dr" animates the list to the vets whose name or location
            // contains "dr". Clearing the box back to "" puts the full list back.
            if (newText!!.length > 0) {
                adapter.animateTo(filteredModelList)
                // Jumps back to the top so the first matches are in view after the list changes.
                findViewById<RecyclerView>(R.id.recycler).scrollToPosition(0)
            } else {
                adapter.clear()
                adapter.populator.addAll(adapter.original)
            }
        }
        return true
    }

    // Keeps the vets whose lower-cased "name location" text contains the query
    private fun filter(models: List<Vet>, query: String?): List<Vet> {
        // The query and the vet text are both lower-cased, so "DR" and "dr" match the same vets.
        var mquery = query!!.toLowerCase()

        val filteredModelList = ArrayList<Vet>()
        for (model in models) {
            // Because of the safe calls, a missing name or location enters this text as the word
            // "null".
            val text = model.name?.toLowerCase() + " " + model.location?.toLowerCase()
            // The contains check relies on Vet equality and keeps an equal vet from being added
            // twice.
            if (text.contains(mquery)) if (!filteredModelList.contains(model))filteredModelList.add(model)
        }
        return filteredModelList
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cow_picker, menu)
        val item = menu.findItem(R.id.search)
        // Replaces the search item's icon with a white search glyph, 25dp in size.
        item.icon = IconicsDrawable(this,
            MaterialDesignIconic.Icon.gmi_search)
            .apply {
                colorInt = Color.WHITE
                sizeDp = 25
            }
        val searchView = item.actionView as androidx.appcompat.widget.SearchView
        // Registering this activity is what links typing in the box to onQueryTextChange.
        searchView.setOnQueryTextListener(this)
        searchView.gravity = Gravity.TOP
        searchView.queryHint = "Search a vet.."
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // action_settings is consumed with no action. Any other item, including the up arrow, is
        // passed to the base class.
        if (id == R.id.action_settings) return true
        return super.onOptionsItemSelected(item)
    }
}
