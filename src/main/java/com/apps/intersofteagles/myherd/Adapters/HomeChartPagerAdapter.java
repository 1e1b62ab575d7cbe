/*
 * Relies wholly on PagerAdapter: its one constructor forwards the FragmentManager, and nothing is
 * overridden.
 */
package com.apps.intersofteagles.myherd.Adapters;

import androidx.fragment.app.FragmentManager;

import com.apps.intersofteagles.myherd.Commoners.PagerAdapter;

public class HomeChartPagerAdapter extends PagerAdapter {

    public HomeChartPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
