// Stand-in for MPAndroidChart's XAxis.
package com.github.mikephil.charting.components;

/**
 * Stores an axis position, with only TOP and BOTTOM, not MPAndroidChart's BOTH_SIDED or inside
 * positions.
 */
public class XAxis extends AxisBase {
    private XAxisPosition position = XAxisPosition.TOP;

    public enum XAxisPosition { TOP, BOTTOM }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
