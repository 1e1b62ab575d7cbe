/*
 * A labelled key/value row with an optional leading icon and a divider line, all configured from
 * XML attributes once at construction. After that, only the value text can be set or read. Margin
 * and icon-size attributes are read as integers and passed through Utils.dpToPx. The results go
 * into layout params as pixel values. The kvHasIcon flag decides whether the margins go on the
 * icon or are split between the key and value views.
 */
package com.apps.intersofteagles.myherd.Views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Commoners.Utils

class KeyValueView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private lateinit var text: TextView
    private lateinit var value: TextView
    private lateinit var icon: ImageView
    private lateinit var line: View

    init {
        inflate(context, R.layout.key_value_view, this)
        icon = findViewById(R.id.icon)
        text = findViewById(R.id.text)
        value = findViewById(R.id.value)
        line = findViewById(R.id.line)

        val array = context.obtainStyledAttributes(attrs, R.styleable.KeyValueView, 0, 0)
        try {
            text.text = array.getString(R.styleable.KeyValueView_kvKey)
            value.text = array.getString(R.styleable.KeyValueView_kvValue)
            // Sizes are read as floats with a default of 16. The TextView textSize setter treats
            // them as sp.
            text.textSize = array.getFloat(R.styleable.KeyValueView_kvKeySize, 16f)
            value.textSize = array.getFloat(R.styleable.KeyValueView_kvValueSize, 16f)
            // The value colour falls back to the dark_gray color resource when kvValueColor is
            // unset.
            value.setTextColor(array.getColor(R.styleable.KeyValueView_kvValueColor, ContextCompat.getColor(context, R.color.dark_gray)))
            // All four margins default to 0. The End and Start attributes are applied as absolute
            // right and left margins, so they do not mirror in right-to-left layouts.
            val marginTop = array.getInt(R.styleable.KeyValueView_kvMarginTop, 0)
            val marginBottom = array.getInt(R.styleable.KeyValueView_kvMarginBottom, 0)
            val marginRight = array.getInt(R.styleable.KeyValueView_kvMarginEnd, 0)
            val marginLeft = array.getInt(R.styleable.KeyValueView_kvMarginStart, 0)
            if (array.getBoolean(R.styleable.KeyValueView_kvShowLine, true)) {
                line.visibility = View.VISIBLE
            } else {
                line.visibility = View.GONE
            }
            // The drawable is read before the branch but is used only when kvHasIcon is true.
            val iconDrawable = array.getDrawable(R.styleable.KeyValueView_kvIconSrc)

            // When kvHasIcon is true the margins go on the icon. Otherwise left and right
            // margins go on the text and value views and the icon is hidden.
            if (array.getBoolean(R.styleable.KeyValueView_kvHasIcon, false)) {
                // The cast requires the icon's parent in key_value_view to be a ConstraintLayout;
                // any other parent throws ClassCastException here.
                val params = icon.layoutParams as ConstraintLayout.LayoutParams

                // In this branch all four margins go on the icon, and the key and value views keep
                // their margins from the layout file.
                params.setMargins(Utils.dpToPx(marginLeft.toFloat(), context).toInt(), Utils.dpToPx(marginTop.toFloat(), context).toInt(), Utils.dpToPx(marginRight.toFloat(), context).toInt(), Utils.dpToPx(marginBottom.toFloat(), context).toInt())
                icon.setImageDrawable(iconDrawable)
                // kvIconSize defaults to 0, so kvHasIcon without a size gives the icon zero width
                // and height. A size of 24 sets both sides to the pixel result of dpToPx(24f).
                val size = Utils.dpToPx(array.getInt(R.styleable.KeyValueView_kvIconSize, 0).toFloat(), context).toInt()
                params.height = size
                params.width = size
                // The params are assigned back so the new margins and size take effect.
                icon.layoutParams = params
            } else {
                // Without an icon, the left margin goes on the key, the right margin on the value,
                // and top and bottom on both. For example, kvMarginStart=16 and kvMarginEnd=8 give
                // the key a left margin of dpToPx(16f) and the value a right margin of dpToPx(8f).
                var params = text.layoutParams as ConstraintLayout.LayoutParams
                params.leftMargin = Utils.dpToPx(marginLeft.toFloat(), context).toInt()
                params.topMargin = Utils.dpToPx(marginTop.toFloat(), context).toInt()
                params.bottomMargin = Utils.dpToPx(marginBottom.toFloat(), context).toInt()
                text.layoutParams = params

                params = value.layoutParams as ConstraintLayout.LayoutParams
                params.rightMargin = Utils.dpToPx(marginRight.toFloat(), context).toInt()
                params.topMargin = Utils.dpToPx(marginTop.toFloat(), context).toInt()
                params.bottomMargin = Utils.dpToPx(marginBottom.toFloat(), context).toInt()
                value.layoutParams = params

                // GONE makes the hidden icon take no space in the row.
                icon.visibility = View.GONE
            }

        } finally {
            array.recycle()
        }

        // Redraws and re-measures after all attribute-driven changes to sizes, margins and
        // visibility.
        invalidate()
        requestLayout()
    }

    fun setValue(value: String?) {
        this.value.text = value
    }

    fun getValue(): String {
        return value.text.toString()
    }
}
