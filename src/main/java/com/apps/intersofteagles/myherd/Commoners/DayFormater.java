package com.apps.intersofteagles.myherd.Commoners;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

/**
 * Labels a chart's x axis from a list: the point at x = i gets labels[i], an x with no label none.
 */
public class DayFormater implements IAxisValueFormatter {
    private final List<String> labels;

    public DayFormater(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = Math.round(value);
        return index >= 0 && index < labels.size() ? labels.get(index) : "";
    }
}
