// Stand-in for PageIndicatorView: a plain view that draws one dot per page of its ViewPager, the
// current page's dot darker, and follows page changes.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * The attributes go only to View: unlike the library, no dot radius, padding or colours are
     * read from them, so dot size follows the view's height and the two greys are fixed.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        requestLayout();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = Math.round(16 * getResources().getDisplayMetrics().density);
        int count = pager == null || pager.getAdapter() == null ? 1 : pager.getAdapter().getCount();
        setMeasuredDimension(resolveSize(dot * 2 * count, widthMeasureSpec), resolveSize(dot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pager == null || pager.getAdapter() == null) return;
        int count = pager.getAdapter().getCount();
        float radius = getHeight() / 4f, step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == pager.getCurrentItem() ? 0xff424242 : 0xffbdbdbd);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
