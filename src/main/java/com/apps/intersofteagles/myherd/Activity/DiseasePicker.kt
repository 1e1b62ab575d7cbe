/*
 * Shows a searchable list of diseases and returns the chosen one's row_id to the activity that
 * opened it. Disease_adapter loads the data through refreshDB and reports back through two
 * callback sets: click and long-click for selection, and isEmpty/isPopulated for the empty-state
 * label. Typing in the toolbar SearchView filters the adapter's current list by name and symptoms.
 * Clearing the query reloads everything from the database. A tap ends the activity with RESULT_OK,
 * while a long press only opens a detail dialog.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Adapters.Disease_adapter
import com.apps.intersofteagles.myherd.Dialogs.DiseaseDetail
import com.apps.intersofteagles.myherd.POJOs.Disease
import com.apps.intersofteagles.myherd.R
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

import androidx.appcompat.app.AppCompatActivity

class DiseasePicker : AppCompatActivity(), SearchView.OnQueryTextListener, Disease_adapter.ClickListener, Disease_adapter.EmptyListener {
    /**
     * Returns false, so submitting the query is left to the SearchView; filtering happens as the
     * user types.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
       return false
    }

    lateinit var recycler: RecyclerView
    lateinit var empty:TextView
    /**
     * Nullable until onCreate builds it; later callbacks dereference it with !!.
     */
    var adapter: Disease_adapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cow_picker)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title  = "Select a Disease"

        empty = findViewById(R.id.empty)

        adapter = Disease_adapter(this)
        recycler = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter

        // The layout is shared with the cow picker, so adapt its empty-state text
        empty.text = empty.text.toString().replace("cow","disease")
        // Hidden until the adapter reports an empty list through isEmpty.
        empty.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the database every time the screen returns to the foreground, not only on
        // first launch.
        adapter!!.refreshDB()
    }

    override fun isPopulated() {
        empty.visibility = View.GONE
    }

    override fun isEmpty() {
        empty.visibility = View.VISIBLE
    }

    override fun onDiseaseLongClicked(disease: Disease, pos: Int) {
        // The dialog is tagged with the disease name, and the picker stays open underneath it.
        DiseaseDetail.getInstance(disease.row_id).show(supportFragmentManager,disease.name)
    }

    override fun onDiseaseClicked(disease: Disease, pos: Int) {
        val data = Intent()
        // The caller reads the chosen disease from the "id" extra. The result is set before finish
        // so it is delivered with RESULT_OK.
        data.putExtra("id",disease.row_id)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Filters whatever the adapter currently holds, so the base list is the one on screen when
        // the text changes.
        val filteredModelList = filter(adapter!!.list, newText)
        if(newText.length>0) {
            adapter!!.animateTo(filteredModelList)
            recycler.scrollToPosition(0)
        }
        else adapter!!.refreshDB()
        return true
    }

    private fun filter(models: List<Disease>, query: String): List<Disease> {
        val lowerCaseQuery = query.toLowerCase()

        val filteredModelList = ArrayList<Disease>()
        for (model in models) {
            // Name and symptoms are joined with a space. For example, "milk fever" plus "weakness"
            // gives "milk fever weakness", so the query "fever" matches.
            val text = model.name.toLowerCase() + " " + model.symptoms.toLowerCase()
            if(text.contains(lowerCaseQuery)){
                // Skips a model that is already equal to one collected, so each disease appears at
                // most once.
                if (!filteredModelList.contains(model)) filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cow_picker, menu)
        val searchItem = menu.findItem(R.id.action_search)
        searchItem.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_search).apply {
            colorInt = -0x1
            sizeDp = 25
        }

        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(this)
        searchView.gravity = Gravity.TOP
        searchView.queryHint = "Search a disease.."
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The settings item is consumed without any action; other items go to the default
        // handling, such as the Up arrow.
        return id == R.id.action_settings || super.onOptionsItemSelected(item)
    }
}
