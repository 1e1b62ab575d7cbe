/*
 * Shows four tabbed lists (P.D, Drying, Steaming, Calving), each a Calving_list fragment told its
 * position through an "index" argument of 0 to 3. Through emptyCheck, a fragment reports whether
 * its list is empty, and a shared placeholder view is shown only when the reporting fragment is on
 * the current page.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Adapters.Drying_Adapter;
import com.apps.intersofteagles.myherd.Adapters.HealthPagerAdapter;
import com.apps.intersofteagles.myherd.Fragment.Calving_list;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.tabs.TabLayout;

public class BreedingDateDues extends AppCompatActivity implements Drying_Adapter.EmptyCheck {
    Toolbar toolbar;
    Calving_list pdlist,drying,steaming,calving;
    HealthPagerAdapter pagerAdapter;
    ViewPager pager;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breeding_summary);

        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        placeholder=findViewById(R.id.placeholder);
        tabLayout=findViewById(R.id.tabs);
        pager=findViewById(R.id.pager);

        // The index given to each fragment matches the order of addFragment below, which lets
        // emptyCheck compare it with the pager's current item.
        pdlist=new Calving_list();
        pdlist.setArguments(args(0));

        drying=new Calving_list();
        drying.setArguments(args(1));

        steaming=new Calving_list();
        steaming.setArguments(args(2));

        calving=new Calving_list();
        calving.setArguments(args(3));

        pagerAdapter=new HealthPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(pdlist,"P.D");
        pagerAdapter.addFragment(drying,"Drying");
        pagerAdapter.addFragment(steaming,"Steaming");
        pagerAdapter.addFragment(calving,"Calving");

        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
    }
    View placeholder;

    @Override
    public void emptyCheck(boolean empty, int index) {
        // Reports from pages not in view are ignored, so the placeholder reflects only the visible
        // tab.
        if (pager.getCurrentItem()==index){
            placeholder.setVisibility(empty?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Builds the argument bundle carrying a fragment's tab position under the "index" key.
     */
    public Bundle args(int index){
        Bundle bundle=new Bundle();
        bundle.putInt("index",index);
        return bundle;
    }
}
