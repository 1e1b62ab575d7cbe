package com.apps.intersofteagles.myherd.Adapters;

import androidx.fragment.app.FragmentManager;

import com.apps.intersofteagles.myherd.Commoners.PagerAdapter;

public class Accounts_PagerAdapter extends PagerAdapter {

    public Accounts_PagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
