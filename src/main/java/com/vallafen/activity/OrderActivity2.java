/*
 * Shows the user's orders as four swipeable pages, one OrderListFragment per title in tabTitles,
 * each built with its title, its index and the saved storeId (10151 if none). onCreate must call
 * initViews before initFragments, because the fragments need storeId and the title needs
 * actionBar. The indicator gets the titles, and setViewPager runs only after the pager has its
 * adapter, starting at page 0.
 */
package com.vallafen.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.android.geliapp.R;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.ViewPagerIndicator;
import com.talveren.fragment.OrderListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderActivity2 extends FragmentActivity
{
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private FragmentPagerAdapter pagerAdapter;
    private String storeId;
    private List<String> tabTitles = Arrays.asList("全部", "待付款", "待收货", "退款中");
    private MyActionBar actionBar;
    private ViewPager viewPager;
    private ViewPagerIndicator tabIndicator;

    private void initViews()
    {
        actionBar = (MyActionBar) findViewById(R.id.actionbar);
        storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
        viewPager = (ViewPager) findViewById(R.id.id_vp);
        tabIndicator = (ViewPagerIndicator) findViewById(R.id.id_indicator);
    }

    private void initFragments()
    {
        actionBar.setTitle(getString(R.string.tab_myorder));
        int i = 0;
        for (String title : tabTitles)
        {
            OrderListFragment fragment = OrderListFragment.newInstance(title, i, storeId);
            fragments.add(fragment);
            i++;
        }

        // Returns the fragments built above by position instead of creating new ones, so getCount
        // always equals the number of titles.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                return fragments.get(position);
            }

            @Override
            public int getCount()
            {
                return fragments.size();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_layout2);
        initViews();
        initFragments();
        tabIndicator.setTabItemTitles(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager, 0);
    }
}
