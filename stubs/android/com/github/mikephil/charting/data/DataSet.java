// Stand-in for MPAndroidChart's DataSet: a labelled list of entries with its drawing settings.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the entries, where MPAndroidChart keeps the caller's list and takes null as empty, so a
 * null list throws here; the colour starts grey, not MPAndroidChart's light blue.
 */
public class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private int[] colors = {0xff808080};
    private boolean drawValues = true, highlightEnabled = true;

    public DataSet(List<T> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return colors[0];
    }

    public void setColor(int color) {
        colors = new int[]{color};
    }

    public void setColors(int... colors) {
        this.colors = colors.clone();
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }
}
