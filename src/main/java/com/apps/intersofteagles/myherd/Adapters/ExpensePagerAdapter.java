/*
 * Adds nothing of its own to PagerAdapter; its constructor only hands the FragmentManager to the
 * base class.
 */
package com.apps.intersofteagles.myherd.Adapters;

import androidx.fragment.app.FragmentManager;

import com.apps.intersofteagles.myherd.Commoners.PagerAdapter;

public class ExpensePagerAdapter extends PagerAdapter {

    public ExpensePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
