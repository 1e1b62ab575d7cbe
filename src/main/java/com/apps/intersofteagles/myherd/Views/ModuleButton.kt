/*
 * A compound button view holding a main icon, a caption and a small badge icon, configured from
 * XML attributes at construction. Afterwards, callers can change the caption, swap the icon for a
 * resource, or assign a parent module. When the parent module is non-null, the badge appears with
 * the ic_silver drawable. The badge responds only to setParentModule calls, not to the mbParent
 * attribute read during init.
 */
package com.apps.intersofteagles.myherd.Views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Commoners.Utils

class ModuleButton(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {
    /**
     * Loaded from mbParent in init. Only setParentModule changes the badge, so an XML value alone
     * leaves the badge as the layout defines it.
     */
    private var parentModule: String? = null
    private var icon: ImageView
    private var text: TextView
    private var packageIcon: ImageView

    init {
        inflate(context, R.layout.module_button, this)
        packageIcon = findViewById(R.id.package_icon)
        icon = findViewById(R.id.icon)
        text = findViewById(R.id.text)

        val array = context.obtainStyledAttributes(attributeSet, R.styleable.ModuleButton, 0, 0)
        try {
            parentModule = array.getString(R.styleable.ModuleButton_mbParent)
            icon.setImageDrawable(array.getDrawable(R.styleable.ModuleButton_mbIconSrc))
            text.text = array.getString(R.styleable.ModuleButton_mbText)
            text.textSize = array.getFloat(R.styleable.ModuleButton_mbTextSize, 16f)
            // mbOneLine defaults to true. maxLines is set afterwards from mbLines (default 1), so
            // the later value wins.
            text.setSingleLine(array.getBoolean(R.styleable.ModuleButton_mbOneLine, true))
            text.maxLines = array.getInt(R.styleable.ModuleButton_mbLines, 1)

            // The same padding goes on all four sides of the icon, with a default of 0.
            val padding = Utils.dpToPx(array.getInt(R.styleable.ModuleButton_mbIconPadding,0).toFloat(), context).toInt()
            icon.setPadding(padding,padding, padding, padding)

            // mbSpacing is read as a float with a default of 8. Its dpToPx result becomes the
            // caption's top margin.
            val marginTop = array.getFloat(R.styleable.ModuleButton_mbSpacing, 8f)
            // This LayoutParams resolves to LinearLayout.LayoutParams, so the cast requires the
            // caption's parent to be a LinearLayout.
            val params = text.layoutParams as LayoutParams
            params.topMargin = Utils.dpToPx(marginTop, context).toInt()
            text.layoutParams = params
        } finally {
            array.recycle()
        }

        invalidate()
        requestLayout()
    }

    fun setParentModule(parentModule: String?) {
        // null only stores the value; the badge keeps whatever visibility it already has.
        this.parentModule = parentModule
        if (this.parentModule != null) {
            packageIcon.visibility = View.VISIBLE
            packageIcon.setImageResource(R.drawable.ic_silver)
        }
    }

    fun setText(text: String?) {
        this.text.text = text
    }

    fun getText():String {
        return text.text.toString()
    }

    /**
     * Replaces the drawable set from mbIconSrc.
     */
    fun setIconRes(resId: Int) {
        icon.setImageResource(resId)
    }
}
