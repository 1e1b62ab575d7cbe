/*
 * Draws the theme's list divider after each row of a RecyclerView and reserves room for it. The
 * constructor reads the drawable and turns the dp margin into pixels once. getItemOffsets then
 * enlarges each row's space by the divider's thickness, and onDraw paints the divider into that
 * space for every child on screen, following the orientation given at construction.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The theme's list divider between the rows of a list, inset by marginDp at the start (the left of
 * a vertical list, the top of a horizontal one).
 */
public class MyDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int orientation;
    private final int margin;

    public MyDividerItemDecoration(Context context, int orientation, int marginDp) {
        // The drawable comes from the context's theme and the TypedArray is recycled straight
        // away; a theme without a divider leaves it null, which turns off both drawing and
        // offsets.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
        // Converted once, e.g. 16 dp on a screen with density 2 gives 32 px.
        margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                // The divider sits just below the child and its bottom margin, inside the gap that
                // getItemOffsets reserved, and runs from the padding plus margin to the right
                // padding.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft() + margin, top,
                        parent.getWidth() - parent.getPaddingRight(), top + size(divider.getIntrinsicHeight()));
            } else {
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, parent.getPaddingTop() + margin,
                        left + size(divider.getIntrinsicWidth()), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, 0, 0, size(divider.getIntrinsicHeight()));
        else outRect.set(0, 0, size(divider.getIntrinsicWidth()), 0);
    }

    /**
     * A divider with no size of its own (a plain colour) is drawn 1 px thick.
     */
    private static int size(int intrinsic) {
        return intrinsic > 0 ? intrinsic : 1;
    }
}
