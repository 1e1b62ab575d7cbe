// Stand-in for MPAndroidChart's AxisBase: holds an axis' settings and its value formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    private IAxisValueFormatter valueFormatter;
    /**
     * These settings are stored but never read, unlike MPAndroidChart, which draws the axis
     * according to them.
     */
    private boolean enabled = true, drawGridLines = true, drawAxisLine = true;
    private int textColor = 0xff000000;
    private float granularity = 1f;

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }
}
