// Stand-in for MPAndroidChart's LineDataSet.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Offers only LINEAR and CUBIC_BEZIER, not MPAndroidChart's STEPPED or HORIZONTAL_BEZIER, and the
 * fill colour starts grey rather than light blue.
 */
public class LineDataSet extends DataSet<Entry> {
    private Mode mode = Mode.LINEAR;
    private boolean drawFilled;
    private int fillColor = 0xff808080;

    public enum Mode { LINEAR, CUBIC_BEZIER }

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
