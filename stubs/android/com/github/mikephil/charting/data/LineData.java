// Stand-in for MPAndroidChart's LineData.
package com.github.mikephil.charting.data;

import java.util.Arrays;

/**
 * Line chart data over the given sets.
 */
public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
