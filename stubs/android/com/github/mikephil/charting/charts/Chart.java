// Stand-in for MPAndroidChart's chart views (Chart with BarLineChartBase's axes): a plain View that holds
// its data and settings and draws them as lines of text, with no chart rendering.
package com.github.mikephil.charting.charts;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    /**
     * The axes keep their settings, but only the x-axis formatter is ever read, when lines()
     * labels values; MPAndroidChart draws the axes, their labels and grid lines from these
     * settings.
     */
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private String description = "Description";
    private int descriptionColor = 0xff000000;
    /**
     * These flags are only stored and change nothing that is drawn, whereas in MPAndroidChart they
     * turn on borders, the grid background and pinch zoom.
     */
    private boolean drawBorders, pinchZoom = true, drawGridBackground = true;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    // No animation: the data is shown at once.
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    // Saves what the view shows as a JPEG in the gallery's Pictures.
    public boolean saveToGallery(String fileName, int quality) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return false;
            try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
                return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
        } catch (Exception e) {
            return false;
        }
    }

    // The text lines drawn: the description, then each data set's label and its values.
    protected List<String> lines() {
        List<String> lines = new ArrayList<>();
        if (data == null || data.getDataSets().isEmpty()) {
            lines.add("No chart data available.");
            return lines;
        }
        if (description != null && !description.isEmpty()) lines.add(description);
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            lines.add(set.getLabel());
            if (!set.isDrawValuesEnabled()) continue;
            for (Entry e : set.getEntries()) {
                String x = xAxis.getValueFormatter() == null ? "" : xAxis.getValueFormatter().getFormattedValue(e.getX(), xAxis) + ": ";
                lines.add("  " + x + e.getY());
            }
        }
        return lines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        float y = getPaddingTop() + paint.getTextSize();
        boolean first = true;
        for (String line : lines()) {
            paint.setColor(first ? descriptionColor : data == null ? 0xff000000 : data.getValueTextColor());
            canvas.drawText(line, getPaddingLeft(), y, paint);
            y += paint.getTextSize() * 1.3f;
            first = false;
        }
    }
}
