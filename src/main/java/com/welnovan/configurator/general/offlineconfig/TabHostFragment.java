/*
 * Hosts two tabs, offline configurations and cloud data, in a ViewPager linked to a TabLayout. The
 * adapter and new tab fragments are created in onCreateView and attached in onViewCreated, and
 * onDestroyView releases them. Application events such as synchronization results, connection and
 * login changes and cloud errors are forwarded only to the fragment of the currently selected tab,
 * and only while it is added.
 */
package com.welnovan.configurator.general.offlineconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class TabHostFragment extends FragmentWrapper {

    /**
     * Page positions in the order addFragment is called in onCreateView; these are the values to
     * pass to navigateTo.
     */
    public static final int TAB_ID_OFFLINE_DATA = 0;
    public static final int TAB_ID_ONLINE_DATA = 1;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;

    public static TabHostFragment newInstance() {

        Bundle args = new Bundle();

        TabHostFragment fragment = new TabHostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BlkiLog.debug("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BlkiLog.debug("onCreateView");
        // A new adapter with new tab fragments is built each time the view is created, so the
        // pager gets new instances after its view was destroyed.
        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), application);
        mViewPagerAdapter.addFragment(new OfflineDataFragment());
        mViewPagerAdapter.addFragment(new CloudDataFragment());

        return inflater.inflate(R.layout.fragment_offline_configurations_tab_host, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners added to the pager and the tab layout are removed before the references
        // are dropped.
        mViewPager.clearOnPageChangeListeners();
        mTabLayout.clearOnTabSelectedListeners();
        mViewPagerAdapter = null;
        mViewPager = null;
        mTabLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BlkiLog.debug("onViewCreated");

        mViewPager = view.findViewById(R.id.offline_configs_pager);
        mTabLayout = view.findViewById(R.id.offline_configs_tab_layout);
        // Links the tab layout to the pager, so the tab titles come from the adapter's
        // getPageTitle and tab selection and swiping stay in step.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        BlkiLog.debug("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        BlkiLog.debug("onPause");
    }

    public void navigateTo(int fragmentId) {
        // Scrolls with animation to the page at fragmentId, which should be one of the TAB_ID
        // constants.
        mViewPager.setCurrentItem(fragmentId, true);
    }

    @Override
    public void onSynchronizeDone(String message) {
        // Only the visible tab receives the event; the other tab is not notified.
        FragmentWrapper fragment = getSelectedFragmentIfAdded();
        if (fragment != null) {
            fragment.onSynchronizeDone(message);
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        FragmentWrapper fragment = getSelectedFragmentIfAdded();
        if (fragment != null) {
            fragment.onConnectionStateChanged(connected);
        }
    }

    @Override
    public void onLoginStateChanged(boolean connected) {
        FragmentWrapper fragment = getSelectedFragmentIfAdded();
        if (fragment != null) {
            fragment.onLoginStateChanged(connected);
        }
    }

    @Override
    public void onBlukiisAssigned(int requestId, List<String> assignedBlukiis) {
        FragmentWrapper fragment = getSelectedFragmentIfAdded();
        if (fragment != null) {
            fragment.onBlukiisAssigned(requestId, assignedBlukiis);
        }
    }

    @Override
    public void onCloudDataChanged() {
        FragmentWrapper fragment = getSelectedFragmentIfAdded();
        if (fragment != null) {
            fragment.onCloudDataChanged();
        }
    }

    @Override
    public void onCloudError() {
        FragmentWrapper fragment = getSelectedFragmentIfAdded();
        if (fragment != null) {
            fragment.onCloudError();
        }
    }

    private FragmentWrapper getSelectedFragmentIfAdded() {
        // The selected tab index is used as the adapter position, which matches because the tabs
        // are built from the same adapter; a fragment that is not added to its manager yields
        // null, so callers skip it.
        FragmentWrapper fragment = mViewPagerAdapter.getFragment(mTabLayout.getSelectedTabPosition());
        return (fragment != null && fragment.isAdded()) ? fragment : null;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_offline_configurations;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_offline_configurations;
    }
}
