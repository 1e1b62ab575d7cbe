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

        // Raw indices into R.styleable.KeyValueView
        val array = context.obtainStyledAttributes(attrs, R.styleable.KeyValueView, 0, 0)
        try {
            text.text = array.getString(3)
            value.text = array.getString(10)
            // The float is passed to setTextSize, which reads it as sp.
            text.textSize = array.getFloat(4, 16f)
            value.textSize = array.getFloat(12, 16f)
            // Falls back to R.color.dark_gray when no colour is given.
            value.setTextColor(array.getColor(11, ContextCompat.getColor(context, R.color.dark_gray)))
            // Margins are plain ints in dp, converted to px before use. For example, 8 becomes 16
            // px at density 2.
            val marginTop = array.getInt(8, 0)
            val marginBottom = array.getInt(5, 0)
            val marginRight = array.getInt(6, 0)
            val marginLeft = array.getInt(7, 0)
            // The divider line is shown unless the attribute is explicitly false.
            if (array.getBoolean(9, true)) {
                line.visibility = View.VISIBLE
            } else {
                line.visibility = View.GONE
            }
            val iconDrawable = array.getDrawable(2)

            // When attribute 0 is true the margins go on the icon. Otherwise left and right
            // margins go on the text and value views and the icon is hidden.
            if (array.getBoolean(0, false)) {
                // The cast requires the icon's parent in key_value_view to be a ConstraintLayout,
                // or it throws ClassCastException.
                val params = icon.layoutParams as ConstraintLayout.LayoutParams

                params.setMargins(Utils.dpToPx(marginLeft.toFloat(), context).toInt(), Utils.dpToPx(marginTop.toFloat(), context).toInt(), Utils.dpToPx(marginRight.toFloat(), context).toInt(), Utils.dpToPx(marginBottom.toFloat(), context).toInt())
                icon.setImageDrawable(iconDrawable)
                // Size defaults to 0, so an enabled icon with no size attribute is laid out at 0×0
                // px.
                val size = Utils.dpToPx(array.getInt(1, 0).toFloat(), context).toInt()
                params.height = size
                params.width = size
                icon.layoutParams = params
            } else {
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

                icon.visibility = View.GONE
            }

        } finally {
            array.recycle()
        }

        invalidate()
        requestLayout()
    }

    fun setValue(value: String?) {
        this.value.text = value
    }

    fun getValue(): String {
        // Unlike InputView.getValue, the text is returned untrimmed.
        return value.text.toString()
    }
}
