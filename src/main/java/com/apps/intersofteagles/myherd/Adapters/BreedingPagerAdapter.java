/*
 * Feeds a ViewPager three pages titled Steaming, To calve and Drying, with fragments supplied by
 * the caller through add in the same order as the titles. getCount is fixed at 3, so add must be
 * called three times before the pager asks for pages, or getItem throws IndexOutOfBoundsException.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BreedingPagerAdapter extends FragmentPagerAdapter {

    Context context;
    List<Fragment> fragments = new ArrayList<>();
    List<String> title = new ArrayList<>();


    public BreedingPagerAdapter(FragmentManager fm,Context context) {
        super(fm);
        this.context=context;
        title.add("Steaming");
        title.add("To calve");
        title.add("Drying");
    }

    public void add(Fragment fragment){
        fragments.add(fragment);
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return title.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return 3;
    }
}
