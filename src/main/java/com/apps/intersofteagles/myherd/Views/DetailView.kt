/*
 * Custom LinearLayout that shows a key and value row, with an optional sized icon and a divider
 * line, all set from KeyValueView XML attributes; setValue and getValue change and read the value
 * text afterwards. Init inflates detail_view into this layout, binds its child views, then reads
 * the attributes inside try/finally, so the TypedArray is always recycled.
 */
package com.apps.intersofteagles.myherd.Views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Commoners.Utils

/**
 * The only constructor needs an AttributeSet, so the view is meant to be built by XML inflation.
 */
class DetailView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private var icon: ImageView
    private var text: TextView
    private var valueView: TextView
    private var line: View

    init {
       // Inflating with this as the root attaches the children, so the findViewById calls below
       // depend on the ids in detail_view.
       inflate(context, R.layout.detail_view, this)
        icon = findViewById(R.id.icon)
        text = findViewById(R.id.text)
        valueView = findViewById(R.id.value)
        line = findViewById(R.id.line)
        context.obtainStyledAttributes(attrs, R.styleable.KeyValueView)
            .apply {
                try {
                    // A missing kvKey or kvValue gives null, which leaves the text empty.
                    text.text = getString(R.styleable.KeyValueView_kvKey)
                    valueView.text = getString(R.styleable.KeyValueView_kvValue)
                    // The sizes are plain floats in sp and default to 16.
                    text.textSize = getFloat(R.styleable.KeyValueView_kvKeySize, 16f)
                    valueView.textSize = getFloat(R.styleable.KeyValueView_kvValueSize, 16f)
                    valueView.setTextColor(
                        getColor(
                            R.styleable.KeyValueView_kvValueColor,
                            ContextCompat.getColor(context, R.color.dark_gray)
                        )
                    )
                    // The margins are whole dp values applied only to the icon and only when
                    // kvHasIcon is true; for example, kvMarginStart 8 becomes Utils.dpToPx(8)
                    // pixels of start margin.
                    val t = getInt(R.styleable.KeyValueView_kvMarginTop, 0)
                    val l = getInt(R.styleable.KeyValueView_kvMarginStart, 0)
                    val r = getInt(R.styleable.KeyValueView_kvMarginEnd, 0)
                    val b = getInt(R.styleable.KeyValueView_kvMarginBottom, 0)
                    val showLine = getBoolean(R.styleable.KeyValueView_kvShowLine, true)
                    if (showLine) line.visibility = View.VISIBLE else line.visibility = View.GONE
                    icon.let { iconView ->
                        val drawable = getDrawable(R.styleable.KeyValueView_kvIconSrc)
                        if (getBoolean(R.styleable.KeyValueView_kvHasIcon, false)) {

                            (iconView.layoutParams as ConstraintLayout.LayoutParams).let { p ->
                                p.setMargins(
                                    Utils.dpToPx(l, context).toInt(),
                                    Utils.dpToPx(t, context).toInt(),
                                    Utils.dpToPx(r, context).toInt(),
                                    Utils.dpToPx(b, context).toInt()
                                )
                                iconView.setImageDrawable(drawable)
                                // kvIconSize defaults to 0, which gives the icon zero width and
                                // height; a value of 24 makes a square of 24dp converted to
                                // pixels.
                                val dimens =
                                    Utils.dpToPx(getInt(R.styleable.KeyValueView_kvIconSize, 0), context).toInt()
                                p.height = dimens
                                p.width = dimens
                                // Reassigning the params is what applies the new margins and size.
                                iconView.layoutParams = p
                            }
                        }
                    }
                } finally {
                    // Recycling in finally returns the TypedArray even if reading an attribute
                    // throws.
                    recycle()
                }
                invalidate()
                requestLayout()

            }
    }

    fun setValue(value: String?) {
        valueView.text = value
    }

    /**
     * After setValue(null) the TextView holds empty text, so this returns "" rather than null.
     */
    fun getValue(): String {
        return valueView.text.toString()
    }
}
