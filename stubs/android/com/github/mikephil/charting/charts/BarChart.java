// Stand-in for MPAndroidChart's BarChart (see Chart).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The value is only stored here, while MPAndroidChart's setFitBars widens the x range by half
     * a bar at each end.
     */
    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
    }
}
