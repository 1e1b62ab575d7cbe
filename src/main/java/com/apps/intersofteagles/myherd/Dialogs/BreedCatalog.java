/*
 * Shows a JSON record as a scrolling dialog of label and value rows. show walks every key of the
 * catalog object except row_id and organization_id and turns each one into a row built by row. The
 * rows sit in a fixed-height ScrollView inside a FrameLayout, which becomes the dialog's view.
 */
package com.apps.intersofteagles.myherd.Dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BreedCatalog {
    JSONObject catalog;
    Context context;

    public BreedCatalog(Context context, JSONObject catalog) {
        this.context = context;
        this.catalog = catalog;
    }



    public void show() {
        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(10, 10, 10, 10);

        FrameLayout frameLayout = new FrameLayout(context);
        ScrollView scrollView = new ScrollView(context);
        frameLayout.addView(scrollView);
        // The ScrollView must be added to the FrameLayout first, because only then are its layout
        // params FrameLayout.LayoutParams and the cast works. The height of 450 is in pixels.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        params.height = 450;
        scrollView.setLayoutParams(params);

        scrollView.addView(main);
        List<String> ignores = Arrays.asList(new String[]{"row_id", "organization_id"});

        // Rows appear in the JSONObject's key iteration order. A key whose value can't be read as
        // a string is logged and skipped.
        Iterator<String> keys = catalog.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            if (!ignores.contains(next)) {
                try {
                    // Underscores become spaces, and row then upper-cases the label, so
                    // "milk_yield" shows as "MILK YIELD: ".
                    main.addView(row(next.replace("_", " "), catalog.getString(next)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        new AlertDialog.Builder(context)
                .setView(frameLayout)
                .setTitle("More details")
                .create()
                .show();
    }

    public LinearLayout row(String param, String val) {
        LinearLayout lin = new LinearLayout(context);
        lin.setOrientation(LinearLayout.HORIZONTAL);

        TextView  sp = new TextView(context);
        sp.setText(param.toUpperCase() + ": ");
        sp.setTypeface(null, Typeface.BOLD);

        TextView tp = new TextView(context);
        tp.setText(val);

        sp.setTextSize(12);
        tp.setTextSize(12);

        View inner = new View(context);

        inner.setBackgroundColor(Color.LTGRAY);

        // Width wrap, height 1 px, weight 1: the gray line takes the spare width between label and
        // value, drawing a leader line across the row.
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1, 1);
        lparam.gravity = Gravity.CENTER_VERTICAL;
        lin.addView(sp);
        lin.addView(inner, lparam);
        lin.addView(tp);
        lin.setPadding(5, 5, 5, 5);
        return lin;
    }

}
