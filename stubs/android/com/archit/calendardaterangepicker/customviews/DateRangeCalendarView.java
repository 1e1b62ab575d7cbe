// Stand-in for calendardaterangepicker's DateRangeCalendarView: a plain platform CalendarView where the
// first date picked starts a range and the second ends it (the earlier one first); a third starts anew.
package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import java.util.Calendar;

public class DateRangeCalendarView extends FrameLayout {
    private CalendarListener listener;
    private Calendar first;

    public DateRangeCalendarView(Context context) {
        this(context, null);
    }

    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CalendarView calendar = new CalendarView(context);
        calendar.setOnDateChangeListener((view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, day);
            if (first == null) {
                first = picked;
                if (listener != null) listener.onFirstDateSelected(picked);
                return;
            }
            Calendar start = picked.before(first) ? picked : first;
            Calendar end = start == picked ? first : picked;
            first = null;
            if (listener != null) listener.onDateRangeSelected(start, end);
        });
        addView(calendar);
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }
}
