/*
 * Shows a menu of five vendor categories and opens CompanyActivity for the one tapped, passing its
 * title and icon. ids, titles and icons are parallel arrays, and index i of each describes one
 * button, so all three must keep the same length and order. After setup, every child of the layout
 * slides in from the right, one after another.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apps.intersofteagles.myherd.R;

public class VendorActivity extends AppCompatActivity {

    private LinearLayout layout;
    private int[] ids = {R.id.feed_co, R.id.bull_co, R.id.agrovets, R.id.banks, R.id.insurance};
    private String[] titles = {"Feeds Company", "Bulls & A.I", "Agrovets", "Banks", "Insurance"};
    private int[] icons = {
            R.drawable.slide1, R.drawable.slide1, R.drawable.weight, R.drawable.banks, R.drawable.expensess
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        for (int i = 0; i < ids.length; i++) {
            // position is copied into a final local so each listener keeps its own index.
            final int position = i;
            findViewById(ids[i])
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getBaseContext(), CompanyActivity.class);
                                    i.putExtra("title", titles[position]);
                                    i.putExtra("icon", icons[position]);
                                    startActivity(i);
                                }
                            });
        }
        layout = findViewById(R.id.layout);

        // Each child starts 500 px to the right and slides to x=1 over 500 ms, with each delay 200
        // ms longer than the last. For example, the fourth child (i=3) starts moving at 600 ms.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setTranslationX(500);
        }

        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).animate().translationX(1).setDuration(500).setStartDelay(i * 200);
        }
    }
}
