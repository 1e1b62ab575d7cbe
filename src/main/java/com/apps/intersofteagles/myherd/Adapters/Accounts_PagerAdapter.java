package com.apps.intersofteagles.myherd.Adapters;

import androidx.fragment.app.FragmentManager;

import com.apps.intersofteagles.myherd.Commoners.PagerAdapter;

/**
 * The Accounts pages, added untitled in the order income, expenses, profit: the tabs take these
 * titles.
 */
public class Accounts_PagerAdapter extends PagerAdapter {
    private static final String[] TITLES = {"Income", "Expenses", "Profit"};

    public Accounts_PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = super.getPageTitle(position);
        return title == null && position < TITLES.length ? TITLES[position] : title;
    }
}
