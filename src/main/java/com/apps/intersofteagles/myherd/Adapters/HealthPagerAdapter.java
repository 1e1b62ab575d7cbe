/*
 * A bare PagerAdapter subclass whose constructor passes the FragmentManager straight to the base
 * class.
 */
package com.apps.intersofteagles.myherd.Adapters;

import androidx.fragment.app.FragmentManager;

import com.apps.intersofteagles.myherd.Commoners.PagerAdapter;

public class HealthPagerAdapter extends PagerAdapter {

    public HealthPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
