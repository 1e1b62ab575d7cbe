// Stand-in for MPAndroidChart's PieEntry: one slice's value, with data the caller attaches.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    private final Object data;

    public PieEntry(float value, Object data) {
        super(0, value);
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
