// Stand-in for the Spotlight library's SpotlightView: a plain overlay in the mask colour over the
// activity with the heading and sub-heading, shown once per usage id; a touch dismisses it (and clicks
// the target when touched there). No spotlight drawing or animation.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {
    private View target;
    private boolean dismissOnTouch, clickTarget;

    public SpotlightView(Context context) {
        super(context);
    }

    public SpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        if (clickTarget && target != null) {
            int[] at = new int[2];
            target.getLocationOnScreen(at);
            Rect r = new Rect(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight());
            if (r.contains((int) event.getRawX(), (int) event.getRawY())) target.performClick();
        }
        if (dismissOnTouch) {
            setVisibility(GONE);
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final SpotlightView view;
        private final TextView heading, subHeading;
        private String usageId;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new SpotlightView(activity);
            heading = new TextView(activity);
            subHeading = new TextView(activity);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(48, 48, 48, 48);
            texts.addView(heading);
            texts.addView(subHeading);
            view.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        public Builder introAnimationDuration(long millis) {
            return this;
        }

        public Builder enableRevalAnimation(boolean enable) {
            return this;
        }

        public Builder fadeinTextDuration(long millis) {
            return this;
        }

        public Builder lineAnimDuration(long millis) {
            return this;
        }

        public Builder lineAndArcColor(int color) {
            return this;
        }

        public Builder enableDismissAfterShown(boolean enable) {
            return this;
        }

        /**
         * Ignored: unlike the library when this is true, the back key does not remove the overlay;
         * only a touch with dismissOnTouch set does.
         */
        public Builder dismissOnBackPress(boolean dismiss) {
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.clickTarget = performClick;
            return this;
        }

        public Builder dismissOnTouch(boolean dismiss) {
            view.dismissOnTouch = dismiss;
            return this;
        }

        public Builder headingTvColor(int color) {
            heading.setTextColor(color);
            return this;
        }

        public Builder headingTvSize(int sp) {
            heading.setTextSize(sp);
            return this;
        }

        public Builder headingTvText(CharSequence text) {
            heading.setText(text);
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            subHeading.setTextColor(color);
            return this;
        }

        public Builder subHeadingTvSize(int sp) {
            subHeading.setTextSize(sp);
            return this;
        }

        public Builder subHeadingTvText(CharSequence text) {
            subHeading.setText(text);
            return this;
        }

        public Builder maskColor(int color) {
            view.setBackgroundColor(color);
            return this;
        }

        public Builder target(View target) {
            view.target = target;
            return this;
        }

        public Builder usageId(String usageId) {
            this.usageId = usageId;
            return this;
        }

        public SpotlightView show() {
            SharedPreferences shown = activity.getSharedPreferences("spotlight_usage_ids", Context.MODE_PRIVATE);
            if (usageId != null && shown.getBoolean(usageId, false)) {
                view.setVisibility(GONE);
                return view;
            }
            if (usageId != null) shown.edit().putBoolean(usageId, true).apply();
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
