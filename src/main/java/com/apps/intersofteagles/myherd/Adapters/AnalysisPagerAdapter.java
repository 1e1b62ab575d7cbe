/*
 * Feeds fragments to a ViewPager from a list filled by `addFrag`. The count is fixed at one, so
 * only the first added fragment and the title "Page 1" are ever requested.
 */
package com.apps.intersofteagles.myherd.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class AnalysisPagerAdapter extends FragmentPagerAdapter {
  ArrayList<Fragment> fragments = new ArrayList<>();
  String[] title=new String[]{"Page 1","Page 2"};

  public AnalysisPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return 1;
  }
  /**
   * The order of adding sets the page index, so the first call supplies page 0.
   */
  public void addFrag(Fragment fragment){
    fragments.add(fragment);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return title[position];
  }
}
