// Stand-in for MPAndroidChart's BarDataSet.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Holds bar entries and a stored border colour.
 */
public class BarDataSet extends DataSet<BarEntry> {
    private int barBorderColor;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    public void setBarBorderColor(int barBorderColor) {
        this.barBorderColor = barBorderColor;
    }
}
