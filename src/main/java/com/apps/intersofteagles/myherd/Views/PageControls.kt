/*
 * Renders the items of a menu resource as an evenly weighted row of icon-and-title views, one per
 * item, each given its menu item's id so later lookups can find it by id. bindViewpager stores
 * per-page rules keyed by page position: an item id to dim and disable, and arrays of replacement
 * titles and icons. On each page selection the row is rebuilt from the menu, which drops the
 * previous page's changes, and then that page's rules are applied. Taps and long presses are
 * passed to the callbacks set with setListener and setLongListener.
 */
package com.apps.intersofteagles.myherd.Views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Commoners.Utils

class PageControls(context: Context, attrs: AttributeSet): LinearLayout(context, attrs){

    private var layout: LinearLayout? = null
    private var prompt: View? = null
    private var lInflater: LayoutInflater? = null
    private var menu: Menu? = null
    /**
     * Maps a page position to the id of the item disabled on that page, so each page can disable
     * only one item.
     */
    private var disable: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Maps a page position to a flat array of replacement triples for that page.
     */
    private var replace: MutableMap<Int, Array<Any>> = mutableMapOf()
    /**
     * Colour filter for every icon, taken from the tint attribute or dark gray by default.
     */
    private var tint = 0
    private var onMenuClick:((MenuItem)->Unit)? = null
    private var onMenuLongClick:((MenuItem)->Unit)? = null

    init {

        inflate(context, R.layout.page_controls, this)
        layout = findViewById(R.id.layout)
        prompt = findViewById(R.id.prompt)
        lInflater = LayoutInflater.from(context)

        val a = context.obtainStyledAttributes(attrs, R.styleable.PageControls)
        try {
            // Without the app_menu attribute the herd controls menu is used.
            val menuRes = a.getResourceId(R.styleable.PageControls_app_menu, R.menu.menu_herd_controls)
            tint = a.getColor(R.styleable.PageControls_tint, ContextCompat.getColor(context, R.color.dark_gray))
            // The popup is never shown; it only inflates the menu resource into a Menu
            val popup = PopupMenu(context, this)
            val localMenu = popup.menu
            popup.inflate(menuRes)
            menu = localMenu
            // Rows are built here so the control shows its items before any pager is bound.
            readdMenuItems()
        } finally {
            a.recycle()
        }

        invalidate()
        requestLayout()
    }

    /**
     * The given maps are merged into the stored ones, so a later call overwrites only the pages it
     * names. Each call also adds another page listener.
     */
    fun bindViewpager(viewPager: ViewPager, toDisable:Map<Int, Int>? =null, toReplace:Map<Int, Array<Any>>?=null){
        toDisable?.let { this.disable.putAll(it) }
        toReplace?.let { this.replace.putAll(it) }
        // The listener reacts only to later page selections, so the rules for position 0 are
        // applied here to the rows built in init.
        if (disable.containsKey(0))
            disableMenuItem(disable[0], false)

        if (replace.containsKey(0))
            // A replacement array holds the item id at index 0, the new title at 1 and the icon
            // resource id at 2 (and so on for further items of the page). Ids and icons are parsed
            // with toString().toInt(), so they must print as integers or this throws.
            replaceMenuItems(replace[0]!!)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            override fun onPageSelected(p0: Int) {
                // Rebuilding first clears any dimming, relabelling or hiding done for the previous
                // page.
                readdMenuItems()

                if (disable.containsKey(p0))
                    disableMenuItem(disable[p0], false)
                if (replace.containsKey(p0))
                    replaceMenuItems(replace[p0]!!)
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }

        })
    }

    /**
     * Matches rows by view id, which addMenuItem set to the menu item id, so a null or unknown id
     * matches nothing. Disabled rows are drawn at 30% opacity.
     */
    fun disableMenuItem(@IdRes itemId:Int?, enabled:Boolean){
        layout!!.run {
            (0 until childCount).map { getChildAt(it) }
                    .filter { it.id == itemId }
                    .forEach {  it.alpha = if (enabled) 1f else 0.3f
                        it.isEnabled = enabled
                    }
        }
    }

    private fun replaceMenuItems(replacements: Array<Any>) {
        // Walks the array in steps of three, so [a, t1, i1, b, t2, i2] makes one call for a and
        // one for b. The length must be a multiple of three or copyOfRange throws.
        for (i in replacements.indices step 3)
            replaceMenuItem(replacements[i].toString().toInt(), replacements.copyOfRange(i, i + 3))
    }

    /**
     * Index 0 of the replacement is not read here. Index 1 becomes the title and index 2 the icon
     * resource, and the tint is set on the icon.
     */
    fun replaceMenuItem(@IdRes itemId: Int?, replacement:Array<Any>){
        layout!!.run {
            (0 until childCount).map { getChildAt(it) }
                    .filter { it.id == itemId }
                    .forEach {
                        (it.findViewById(R.id.title) as TextView)
                                .text =  replacement[1].toString()
                        (it.findViewById(R.id.icon) as ImageView).run {
                            setImageResource(replacement[2].toString().toInt())
                            setColorFilter(tint)
                        }
                    }
        }
    }

    /**
     * Clears the row and inflates one child per menu item. weightSum equals the item count, and
     * each child has weight 1 over a width from dpToPx(0f), so with 4 items each child takes a
     * quarter of the width.
     */
    private fun readdMenuItems(){
        layout?.removeAllViews()
        menu?.let { menu ->
            layout?.weightSum = 1f * menu.size()
            for(i in 0 until menu.size()){
                menu.getItem(i).run {
                    addMenuItem(this, tint)
                }
            }
        }
    }

    private fun enableAllMenuItems(){
        layout!!.run {
            (0 until childCount).map { getChildAt(it) }
                    .forEach {
                        it.alpha = 1f
                        it.isEnabled = true
                    }
        }
    }

    /**
     * The row stays hidden only until the next rebuild on a page change.
     */
    fun hideMenuItem(@IdRes itemId:Int){
        layout!!.run {
            (0 until childCount).map { getChildAt(it) }
                    .filter { it.id == itemId }
                    .forEach {
                        it.visibility = GONE
                    }
        }
    }

    fun showMenuItem(@IdRes itemId:Int){
        layout!!.run {
            (0 until childCount).map { getChildAt(it) }
                    .filter { it.id == itemId }
                    .forEach {
                        it.visibility = VISIBLE
                    }
        }
    }

    private fun addMenuItem(item: MenuItem, color:Int){
        lInflater!!.run {
            // Inflated with no parent so the row can be added below with its own weighted params.
            inflate(R.layout.row_control, null, false).apply {
                id = item.itemId
                (this.findViewById(R.id.title) as TextView)
                        .text = item.title
                (this.findViewById(R.id.icon) as ImageView).run {
                    setImageDrawable(item.icon)
                    setColorFilter(color)
                }

                setOnClickListener {
                    // The callback is read at click time, so setListener still takes effect after
                    // the rows exist.
                    onMenuClick?.invoke(item)
                }

                setOnLongClickListener {
                    onMenuLongClick?.invoke(item)
                    // The long press is consumed only when a long-press callback is set; otherwise
                    // it is left unconsumed.
                    onMenuLongClick!=null
                }

                layout?.addView(this, LinearLayout.LayoutParams(Utils.dpToPx(0f, context).toInt(), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    weight = 1f
                })
            }
        }
    }

    fun setListener(listener:((MenuItem) -> Unit)?){
        onMenuClick = listener
    }

    fun setLongListener(listener:((MenuItem) -> Unit)?){
        // The hint is shown on every call, even when the listener passed is null.
        Toast.makeText(context, "Long press for more options", Toast.LENGTH_SHORT).show()
        onMenuLongClick = listener
    }
}
