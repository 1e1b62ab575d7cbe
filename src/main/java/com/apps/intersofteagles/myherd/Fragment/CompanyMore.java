/*
 * Shows a three-row menu for a vendor, where each row opens the CompanyMore activity with the
 * vendor id as "row_id" and its own "type" number. hideDis hides the first row, and animate slides
 * the rows into place.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.R;

public class CompanyMore extends Fragment {
    LinearLayout v;
    Intent intent;
    /**
     * Read only in onCreateView, so hideDis must be called before the view is created to have any
     * effect.
     */
    private boolean hide = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = (LinearLayout) inflater.inflate(R.layout.menu_company_more, container, false);
        // One intent is shared by all rows, and each click overwrites "type" before starting it.
        intent = new Intent(getActivity(), com.apps.intersofteagles.myherd.Activity.CompanyMore.class);
        intent.putExtra("row_id", getArguments().getString("vendor_id"));
        // Rows map to type numbers by position: row 0 sends 2, row 1 sends 0 and row 2 sends 1.
        v.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });
        v.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        });
        v.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        if (hide)
            v.getChildAt(0).setVisibility(View.GONE);
        return v;
    }

    public void hideDis() {
        hide = true;
    }

    /**
     * Needs the view from onCreateView. The first row starts 100 pixels low and the second 100
     * pixels high, then every row animates to a translation of 1 over 700 ms, slowing as it
     * settles; the third row moves from where it already is.
     */
    public void animate() {
        v.getChildAt(0).setTranslationY(100);
        v.getChildAt(1).setTranslationY(-100);
        for (int i = 0; i < v.getChildCount(); i++) {
            v.getChildAt(i).animate().translationY(1).setDuration(700)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }
}
