// Stand-in for materialshowcaseview's MaterialShowcaseView: a plain dark overlay over the activity with
// a title, a text and a dismiss button, shown after its delay by a MaterialShowcaseSequence. No target
// highlight or animation.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private final TextView title, content, dismiss;
    private View target;
    private long delay;
    private boolean dismissOnTouch, targetTouchable, dismissOnTargetTouch;
    private Runnable onDismissed;

    public MaterialShowcaseView(Context context) {
        this(context, null);
    }

    public MaterialShowcaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xdd000000);
        title = new TextView(context);
        content = new TextView(context);
        dismiss = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        content.setTextColor(Color.WHITE);
        dismiss.setTextColor(Color.WHITE);
        dismiss.setTextSize(18);
        dismiss.setPadding(0, 32, 0, 0);
        dismiss.setOnClickListener(v -> dismiss());
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(48, 48, 48, 48);
        texts.addView(title);
        texts.addView(content);
        texts.addView(dismiss);
        addView(texts, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Package-private and reached only through a sequence: unlike the library, neither this view
     * nor its Builder offers a public show(), so a single showcase cannot be shown alone.
     */
    void show(Activity activity, long extraDelay, Runnable onShown, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing()) return;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            onShown.run();
        }, delay + extraDelay);
    }

    private void dismiss() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        boolean onTarget = false;
        if (target != null) {
            int[] at = new int[2];
            target.getLocationOnScreen(at);
            onTarget = new Rect(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight())
                    .contains((int) event.getRawX(), (int) event.getRawY());
        }
        if (onTarget && targetTouchable) target.performClick();
        if (onTarget ? dismissOnTargetTouch : dismissOnTouch) dismiss();
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.title.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.content.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismiss.setText(text);
            return this;
        }

        public Builder setDismissTextColor(int color) {
            view.dismiss.setTextColor(color);
            return this;
        }

        public Builder setDelay(int millis) {
            view.delay = millis;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismiss) {
            view.dismissOnTouch = dismiss;
            return this;
        }

        public Builder setTargetTouchable(boolean touchable) {
            view.targetTouchable = touchable;
            return this;
        }

        public Builder setDismissOnTargetTouch(boolean dismiss) {
            view.dismissOnTargetTouch = dismiss;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
