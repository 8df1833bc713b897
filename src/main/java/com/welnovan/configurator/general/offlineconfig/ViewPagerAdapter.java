/*
 * Serves a fixed list of tab fragments to a ViewPager in the order they were added, with each page
 * title read from the string resource returned by the fragment's getTitle.
 */
package com.welnovan.configurator.general.offlineconfig;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.FragmentWrapper;

import java.util.ArrayList;
import java.util.List;

class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private final ConfiguratorApp application;
    private final List<FragmentWrapper> mTabFragments = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm, ConfiguratorApp application) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, so a tab's
        // onResume runs when it becomes the current page.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.application = application;
    }

    @Override
    public Fragment getItem(int i) {
        // Returns the instance passed to addFragment rather than creating one, so the fragments
        // are added before the adapter is set on the pager.
        return mTabFragments.get(i);
    }

    @Override
    public int getCount() {
        return mTabFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return application.getString(mTabFragments.get(position).getTitle());
    }

    public void addFragment(FragmentWrapper f) {
        mTabFragments.add(f);
    }

    public FragmentWrapper getFragment(int position) {
        return mTabFragments.get(position);
    }
}
