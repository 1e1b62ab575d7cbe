/*
 * Wraps a list row's content in a layout that adds an edit-mode checkbox and an upload status
 * icon. Callers add their content with wrap, which chains with minusTopMargins, and then switch
 * the checkbox with setEditMode and setChecked.
 */
package com.apps.intersofteagles.myherd.Views

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Commoners.Utils

class RowWrapper(context: Context): LinearLayout(context) {

    var editPrompt: AppCompatCheckBox? = null

    init {
        inflate(context, R.layout.row_wrapper, this)
        // A list gives a row with no layout params its content's width: the row spans the list.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        editPrompt = findViewById(R.id.editPrompt)

        invalidate()
        requestLayout()
    }

    fun setChecked(selected: Boolean){
        editPrompt?.isChecked = selected
    }

    /**
     * Adds the content inside the first child of the inflated layout, which must be a LinearLayout
     * or the cast throws. Returns this for chaining.
     */
    fun wrap(view: View): RowWrapper{
        (getChildAt(0) as LinearLayout).addView(view)
        return this
    }

    /**
     * Sets both vertical margins of that inner layout from dpToPx(0f). The params are assigned
     * back so the change is laid out.
     */
    fun minusTopMargins():RowWrapper{
        (getChildAt(0) as LinearLayout).apply {
            (layoutParams as LayoutParams).apply {
                topMargin = Utils.dpToPx(0f, context).toInt()
                bottomMargin = Utils.dpToPx(0f, context).toInt()
                layoutParams = this
            }
        }
        return this
    }

    fun setEditMode(editMode: Boolean){
        editPrompt?.visibility = if (editMode) View.VISIBLE else View.GONE
    }

    /**
     * Uses the upload_status icon if the layout has one, otherwise offline_status. If neither
     * exists, nothing happens.
     */
    fun initStatus(uploaded: Boolean){
        (findViewById<ImageView>(R.id.upload_status) ?: findViewById<ImageView>(R.id.offline_status))?.setImageResource(if (uploaded) R.drawable.sent else R.drawable.unsent)
    }
}
