// Stand-in for MPAndroidChart's ColorTemplate: a set of distinct colours for data sets.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] COLORFUL_COLORS = {0xffc62828, 0xffef6c00, 0xfff9a825, 0xff2e7d32, 0xff1565c0};
}
