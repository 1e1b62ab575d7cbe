/*
 * Checks that BottomNavigationBehavior slides a 56-pixel bottom bar and the fab passed to its
 * constructor down on an upward finger scroll (positive dy) and back on a negative one. Both views
 * sit inside a real CoordinatorLayout in a Robolectric activity.
 */
package com.apps.intersofteagles.myherd.Commoners;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import org.robolectric.Robolectric;

import com.apps.intersofteagles.myherd.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric supplies the activity, views and main looper on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomNavigationBehaviorTest {

    /** DashBoard's bottom bar and its fab slide away while the content scrolls down and come back on the way up. */
    @Test
    public void barHidesOnScrollDownAndShowsOnScrollUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The Material bottom bar and the fab must be inflated under an AppCompat-based theme.
        Context context = new ContextThemeWrapper(activity, R.style.AppTheme);
        CoordinatorLayout parent = new CoordinatorLayout(context);
        BottomNavigationView bar = new BottomNavigationView(context);
        FloatingActionButton fab = new FloatingActionButton(context);
        // The bar is 56 pixels high, and that height is the translation expected when it hides.
        parent.addView(bar, new CoordinatorLayout.LayoutParams(200, 56));
        parent.addView(fab);
        activity.setContentView(parent);
        ShadowLooper.idleMainLooper();
        BottomNavigationBehavior behavior = new BottomNavigationBehavior(fab);

        // Only vertical nested scrolls are claimed; horizontal ones are refused.
        assertEquals(true, behavior.onStartNestedScroll(parent, bar, parent, parent, ViewCompat.SCROLL_AXIS_VERTICAL));
        assertEquals(false, behavior.onStartNestedScroll(parent, bar, parent, parent, ViewCompat.SCROLL_AXIS_HORIZONTAL));
        // layoutDependsOn answers true even for an unrelated FrameLayout.
        assertEquals(true, behavior.layoutDependsOn(parent, bar, new FrameLayout(context)));

        // A positive dy of 10 pushes both the bar and the fab down by the bar's full 56 pixels.
        behavior.onNestedPreScroll(parent, bar, parent, 0, 10, new int[2]);
        // A second of looper time lets any running animation finish before the translations are
        // read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(56f, bar.getTranslationY(), 0.01f);
        assertEquals(56f, fab.getTranslationY(), 0.01f);

        // A negative dy of 10 brings both views back to a translation of 0.
        behavior.onNestedPreScroll(parent, bar, parent, 0, -10, new int[2]);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0f, bar.getTranslationY(), 0.01f);
        assertEquals(0f, fab.getTranslationY(), 0.01f);
    }
}
