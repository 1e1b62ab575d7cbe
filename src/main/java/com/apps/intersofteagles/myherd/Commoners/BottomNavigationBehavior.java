/*
 * Slides a BottomNavigationView off-screen when nested content scrolls down and back when it
 * scrolls up. A FloatingActionButton moves by the same distance, so the gap between them stays
 * fixed. onStartNestedScroll accepts only vertical scrolls, and onNestedPreScroll picks hide or
 * show from the sign of dy.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
    FloatingActionButton fab;
    public BottomNavigationBehavior(FloatingActionButton fab){
        this.fab = fab;
    }


    /**
     * Constructor used when the behavior is declared in layout XML; it does not set fab.
     */
    public BottomNavigationBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        // Any FrameLayout child of the CoordinatorLayout counts as a dependency.
        return dependency instanceof FrameLayout;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int dx, int dy, int[] consumed) {

        // Positive dy (content moving up) hides the bar, negative dy shows it, and zero changes
        // nothing.
        if (dy < 0) {

            showBottomNavigationView(child);
        } else if (dy > 0) {

            hideBottomNavigationView(child);
        }
    }

    private void hideBottomNavigationView(BottomNavigationView view) {
        // Translating by its own height moves the bar just below its resting position; the fab
        // moves by the same height.
        view.animate().translationY(view.getHeight());
        fab.animate().translationY(view.getHeight());
    }

    private void showBottomNavigationView(BottomNavigationView view) {
        fab.animate().translationY(0);
                view.animate().translationY(0);



    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts a scroll only when the axes value equals SCROLL_AXIS_VERTICAL exactly.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;

    }
}
