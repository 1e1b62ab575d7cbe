/*
 * Feeds a ViewPager from two lists, one of fragments and one of titles, paired by position. The
 * addFrag and addFragment variants append to both lists. addAllFrags and addAllTitles each append
 * to one list only, so addFrag first pads the titles with nulls to keep a later titled page lined
 * up with its fragment.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pages the fragments in the order they were added; getItem gives back the added instance. A page
 * added without a title has none.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    /**
     * Example: addAllFrags(a, b) then addFrag(c, "C") leaves the titles as [null, null, "C"], so
     * page 2 shows "C".
     */
    public void addFrag(Fragment fragment, String title) {
        while (titles.size() < fragments.size()) titles.add(null);
        fragments.add(fragment);
        titles.add(title);
    }

    public void addFrag(Fragment fragment) {
        addFrag(fragment, null);
    }

    public void addFragment(Fragment fragment, String title) {
        addFrag(fragment, title);
    }

    public void addFragment(Fragment fragment) {
        addFrag(fragment, null);
    }

    public void addAllFrags(Fragment... frags) {
        fragments.addAll(Arrays.asList(frags));
    }

    public void addAllTitles(String... names) {
        titles.addAll(Arrays.asList(names));
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles can be fewer than pages, for example after addAllFrags, so a position beyond them
        // gives null instead of throwing.
        return position < titles.size() ? titles.get(position) : null;
    }
}
