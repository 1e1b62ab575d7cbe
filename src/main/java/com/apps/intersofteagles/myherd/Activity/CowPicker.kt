/*
 * Lets the user pick one cow, or several, from a list and returns the choice to the caller as an
 * activity result. onCreate reads the "cat" and "multiple" extras and attaches a Cow_Adapter to
 * the RecyclerView. onResume and every search keystroke call refreshFromDatabase on the adapter
 * for that category. Clicks come back through the adapter's listener interfaces. In single mode a
 * click finishes with one code, while in multiple mode clicks toggle the adapter's selection and
 * the submit button returns all selected codes and names.
 */
package com.apps.intersofteagles.myherd.Activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity
import com.apps.intersofteagles.myherd.Adapters.Cow_Adapter
import com.apps.intersofteagles.myherd.Dialogs.CowDetail
import com.apps.intersofteagles.myherd.POJOs.Cow
import com.apps.intersofteagles.myherd.R
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp

class CowPicker: AppCompatActivity(), SearchView.OnQueryTextListener,
    CowDetail.CowListener, Cow_Adapter.ClickListener,
    Cow_Adapter.EmptyListener, Cow_Adapter.OnCowListChanged {

    /**
     * Stays null when the launching intent has no "cat" extra, and is passed unchanged to
     * refreshFromDatabase.
     */
    var category: String? = null
    var adapter: Cow_Adapter? = null
    lateinit var recycler: RecyclerView
    lateinit var empty: TextView
    lateinit var submit: Button

    // Multi-select items
    private var multiple = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cow_picker)
        category = intent.getStringExtra("cat")
        // Defaults to single selection when the caller omits the "multiple" extra.
        multiple = intent.getBooleanExtra("multiple", false)

        //Toolbar
        val toolbar = findViewById<Toolbar>(R.id.cowPicker_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Select a cow"
        empty = findViewById(R.id.empty)
        adapter = Cow_Adapter(this, supportFragmentManager, this)
        recycler = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.setHasFixedSize(true)
        recycler.adapter = adapter
        submit = findViewById(R.id.submit)
        // Tapping the empty message replaces the picker with HerdActivity.
        empty.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
                startActivity(Intent(baseContext, HerdActivity::class.java))
            }
        })

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both arrays are sized from the selection first, and filled in the same iteration
                // order, so index i pairs each code with its name.
                val cow_codes = arrayOfNulls<String>(adapter!!.selection.size)
                val cow_names = arrayOfNulls<String>(adapter!!.selection.size)
                var i = 0
                for (`object` in adapter!!.selection) {
                    val cow = `object` as Cow
                    cow_codes[i] = cow.cowcode
                    cow_names[i] = cow.name
                    i++
                }
                val intent = Intent()
                // "names" carries the joined display string and "cows" the raw names, both ordered
                // like "codes".
                intent.putExtra("codes", cow_codes)
                intent.putExtra("names", getNames(cow_names))
                intent.putExtra("cows", cow_names)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    // Joins names as "a, b and c"
    private fun getNames(names: Array<String?>): String? {
        val name = StringBuilder()
        // A single name is returned as is, with no separator added.
        if (names.size == 1) {
            return names[0]
        }
        // For ["A", "B", "C"]: i=0 appends "A, ", i=1 appends "B", i=2 appends " and C", giving
        // "A, B and C". Two names give "A and B", and an empty array gives an empty string.
        for (i in names.indices) {
            if (i == names.size - 1) {
                name.append(" and ").append(names[i])
            } else if (i == names.size - 2) {
                name.append(names[i])
            } else {
                name.append(names[i]).append(", ")
            }
        }
        return name.toString()
    }

    private fun reload() {
        adapter!!.refreshFromDatabase(category)
    }

    /**
     * Refreshes the list each time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onChange() {}
    /**
     * Called by the adapter to show or hide the empty message as its list fills or empties.
     */
    override fun isPopulated() {
        empty.visibility = View.GONE
    }

    override fun isEmpty() {
        empty.visibility = View.VISIBLE
    }

    override fun onEditImage(cow_code: String) {}
    /**
     * Single mode returns only the "code" extra, without the names that multi-select sends.
     */
    override fun onObjectClicked(item: Any, pos: Int) {
        if (multiple) toggleSelection(item, pos) else {
            val cow = item as Cow
            val intent = Intent()
            intent.putExtra("code", cow.cowcode)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Long click opens the CowDetail dialog, keyed by cow code, in single mode only. In
     * multi-select mode it toggles the selection like a plain click.
     */
    override fun onObjectLongClicked(item: Any, pos: Int) {
        if (!multiple) {
            val dialog = CowDetail()
            val args = Bundle()
            args.putString("code", (item as Cow).cowcode)
            dialog.arguments = args
            dialog.show(supportFragmentManager, "cowDetail")
        } else toggleSelection(item, pos)
    }

    /**
     * Reload runs before reading adapter.list. When the query is cleared, the filtered list is
     * dropped and reload alone restores the full category list.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        reload()
        val filteredModelList = filter(adapter!!.list, newText)
        if (newText.isNotEmpty()) {
            adapter!!.animateTo(filteredModelList)
            recycler.scrollToPosition(0)
        } else {
            reload()
        }
        return true
    }

    /**
     * Returning false leaves submit handling to the SearchView, since filtering already happens on
     * each change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Matches against name and code joined and lowercased. For name "Bella" and code "C12", the
     * text is "bellac12", so "c1" matches via the code and "lac" matches across the boundary.
     */
    private fun filter(models: List<Any>, query: String): List<Any> {
        val lowerCaseQuery = query.toLowerCase()
        val filteredModelList: MutableList<Any> = ArrayList()
        for (model in models) {
            val text: String = ((model as Cow).name.toLowerCase() + model.cowcode.toLowerCase())
            if (text.contains(lowerCaseQuery)) {
                // The contains check keeps an item from appearing twice even if the source list
                // repeats it.
                if (!filteredModelList.contains(model)) filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_cow_picker, menu)
        val action = menu.findItem(R.id.action_search)
        action.icon = IconicsDrawable(this, MaterialDesignIconic.Icon.gmi_search).apply {
            // -1 is the ARGB int with all bits set, which is opaque white.
            colorInt = -1
            sizeDp = 25
        }
        // Casts the menu item's action view to the androidx SearchView, so the menu entry must
        // declare that class.
        val searchFilter = MenuItemCompat.getActionView(action) as SearchView
        searchFilter.setOnQueryTextListener(this)
        searchFilter.gravity = Gravity.TOP
        searchFilter.queryHint = "Search a cow.."
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // action_settings is consumed without doing anything. All other items go to the
        // superclass.
        return if (id == R.id.action_settings) true else super.onOptionsItemSelected(item)
    }

    /**
     * The title and submit button follow the selection count. With 0 selected, the title is
     * "Select cows" and submit is hidden. With 3 selected, the title is "3 Selected" and submit is
     * shown.
     */
    fun toggleSelection(item: Any?, pos: Int) {
        adapter!!.toggleSelection(item, pos)
        val selected = adapter!!.selection.size
        if (selected == 0) {
            supportActionBar!!.title = "Select cows"
            submit.visibility = View.GONE
        } else {
            supportActionBar!!.title = "$selected Selected"
            submit.visibility = View.VISIBLE
        }
    }
}
