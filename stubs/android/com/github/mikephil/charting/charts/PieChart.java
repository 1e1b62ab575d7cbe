// Stand-in for MPAndroidChart's PieChart (see Chart): its centre text is drawn first.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private CharSequence centerText = "";
    private boolean drawCenterText = true;
    /**
     * The size and radius percent are only stored here, while MPAndroidChart uses them to size and
     * fit the centre text.
     */
    private float centerTextSize, centerTextRadiusPercent = 100f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setCenterTextRadiusPercent(float percent) {
        centerTextRadiusPercent = percent;
    }

    @Override
    protected List<String> lines() {
        List<String> lines = super.lines();
        if (drawCenterText && centerText.length() > 0) lines.add(0, centerText.toString());
        return lines;
    }
}
