/*
 * Bottom sheet where the user picks a start and end date on a range calendar and confirms them to
 * a callback set through newInstance. The calendar listener writes startDate and endDate, the
 * confirm button reads them, and choosing a new first date clears them so that a half-chosen range
 * cannot be confirmed. The dialog is built in onCreateDialog; its sheet behaviour is set up only
 * once the dialog is shown, and newer API levels also get a white band painted at the bottom of
 * the window.
 */
package com.apps.intersofteagles.myherd.Views

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatTextView
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.R
import com.archit.calendardaterangepicker.customviews.CalendarListener
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Calendar
import java.util.Date

class DateRangePicker : BottomSheetDialogFragment() {
    private lateinit var dialog: BottomSheetDialog
    /**
     * Assigned only in the show listener, so reading it before the sheet appears throws an
     * uninitialized-property error.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    /**
     * Kept only in memory, not in the fragment arguments, so newInstance or initItems must set it
     * on every new instance.
     */
    private var positiveAction: ((start: String, end: String) -> Unit)? = null
    /**
     * Both dates stay null until a full range is picked, and confirm needs both of them.
     */
    private var startDate: Date? = null
    private var endDate: Date? = null

    companion object {
        fun newInstance(positiveAction: (start: String, end: String) -> Unit): DateRangePicker {
            return DateRangePicker().also { f ->
                f.initItems(positiveAction)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Brought back after a rotation, the picker no longer holds its caller's action, so it
        // closes instead of taking dates that it cannot deliver.
        if (positiveAction == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        this.dialog = dialog
        // The design_bottom_sheet view can only be found once the dialog is showing, which is why
        // this setup waits for the show listener; the !! throws if it is missing.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheet =
                (dialogInterface as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet);
            behavior = BottomSheetBehavior.from(bottomSheet!!);
            // Hideable lets the sheet be dragged fully away, and it opens in the collapsed state.
            behavior.isHideable = true;
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED;
        }
        // The helper is marked for API M, but it is only called from O_MR1 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.date_picker_range, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<DateRangeCalendarView>(R.id.calendarView)
            .setCalendarListener(object :
                CalendarListener {
                override fun onFirstDateSelected(startDate: Calendar) {
                    // The first tap of a new range clears any earlier range, so confirm refuses
                    // until a second date is tapped.
                    this@DateRangePicker.startDate = null
                    this@DateRangePicker.endDate = null
                    requireView().findViewById<AppCompatTextView>(R.id.prompt)
                        .text = "Select a second date"
                }

                override fun onDateRangeSelected(startDate: Calendar, endDate: Calendar) {
                    this@DateRangePicker.startDate = startDate.time
                    this@DateRangePicker.endDate = endDate.time
                    val view = requireView().findViewById<AppCompatTextView>(R.id.prompt)
                    // The prompt shows both ends through the _to_args string, each formatted with
                    // smartDate.
                    view
                        .text = getString(
                        R.string._to_args,
                        MDate(this@DateRangePicker.startDate)
                            .smartDate(),
                        MDate(this@DateRangePicker.endDate).smartDate()
                    )

                }
            })

        requireView().findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener { dismiss() }
        requireView().findViewById<android.widget.Button>(R.id.confirm).setOnClickListener {
            if (startDate != null && endDate != null) {
                // Both dates go through MDate(...).misc before reaching the callback, and the
                // sheet closes only after the callback returns.
                positiveAction?.invoke(MDate(startDate!!.time).misc, MDate(endDate!!.time).misc)
                dismiss()
            } else Toast.makeText(requireActivity(), "Please select two dates", Toast.LENGTH_LONG)
                .show()
        }
    }

    fun initItems(positiveAction: (start: String, end: String) -> Unit) {
        this.positiveAction = positiveAction
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val dm = DisplayMetrics()
            // The display height in pixels sets where the white layer begins.
            window.windowManager.defaultDisplay.getMetrics(dm)

            val colorDrawable = GradientDrawable()
            val bottomDrawable = GradientDrawable()
            bottomDrawable.shape = GradientDrawable.RECTANGLE
            bottomDrawable.setColor(Color.WHITE)

            val layerDrawable = LayerDrawable(arrayOf<Drawable>(colorDrawable, bottomDrawable))
            // Layer 0 is an empty gradient, and the white layer is inset from the top by the full
            // display height, so only the part of the window below that height is painted white.
            layerDrawable.setLayerInsetTop(1, dm.heightPixels)

            window.setBackgroundDrawable(layerDrawable)
        }
    }
}
