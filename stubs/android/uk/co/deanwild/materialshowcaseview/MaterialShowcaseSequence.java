// Stand-in for materialshowcaseview's MaterialShowcaseSequence: shows its items one after another, each
// after the previous one is dismissed, and only once per sequence id (kept in preferences).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final SharedPreferences prefs;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemShownListener shownListener;
    private OnSequenceItemDismissedListener dismissedListener;

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
        prefs = activity.getSharedPreferences("showcase_sequences", Context.MODE_PRIVATE);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        shownListener = listener;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    public void start() {
        if (!prefs.getBoolean(sequenceId, false)) show(0);
    }

    private void show(int position) {
        if (position == items.size()) {
            // Completion is recorded only after the last item is dismissed: unlike the library,
            // which remembers how far a sequence got, leaving midway starts it again from the
            // first item.
            prefs.edit().putBoolean(sequenceId, true).apply();
            return;
        }
        MaterialShowcaseView item = items.get(position);
        long pause = position > 0 && config != null ? config.delay : 0;
        item.show(activity, pause, () -> {
            if (shownListener != null) shownListener.onShow(item, position);
        }, () -> {
            if (dismissedListener != null) dismissedListener.onDismiss(item, position);
            show(position + 1);
        });
    }
}
