/*
 * Relays each scroll of the view to one optional listener, which each later call to
 * setOnScrollChangedListener replaces.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll to a listener.
 */
public class MonroeScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t);
    }

    private OnScrollChangedListener listener;

    public MonroeScrollView(Context context) {
        super(context);
    }

    public MonroeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonroeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new offsets go on. With no listener set the view still scrolls and nothing is
        // reported, so setting null turns reporting off.
        if (listener != null) listener.onScrollChanged(l, t);
    }
}
