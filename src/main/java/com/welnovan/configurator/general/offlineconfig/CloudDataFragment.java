/*
 * Lists cloud configurations whose sync state is STATUS, lets the user search and select them, and
 * broadcasts a synchronize request. The request carries the selected IDs plus every ID already in
 * DATA state. onResume resets the search and broadcasts a load-status request. onSynchronizeDone
 * then rebuilds the lists from the config data manager, reapplies the filter and wires the
 * buttons, or switches the parent tab host to tab 0 for the "BLUKIICLOUD_SYNC" tag. Selection
 * flows from the adapter's callbacks into mSelectedList. Cloud errors and loss of connection
 * disable both buttons and show an error empty state.
 */
package com.welnovan.configurator.general.offlineconfig;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataSyncStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class CloudDataFragment extends FragmentWrapper {
    private View mView;
    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    /**
     * Cast from the parent fragment in onCreateView, so this fragment must be hosted by a
     * TabHostFragment or the cast throws.
     */
    private TabHostFragment mTabHost;

    private View mBlockLoading;
    private View mBlockEmptyState;

    private TextView mBlockLoadingText;
    private TextView mTvSelectionCount;
    private Button mBtnToggleAll;

    /**
     * mAllList holds every synced item, and mStatusList only the STATUS ones. mFilteredList is the
     * part of mStatusList that matches the search and is what the adapter shows.
     */
    private final ArrayList<WelnovanDataWrapper> mAllList = new ArrayList<>();
    private final ArrayList<WelnovanDataWrapper> mStatusList = new ArrayList<>();
    private final ArrayList<WelnovanDataWrapper> mFilteredList = new ArrayList<>();
    /**
     * Filled only through the adapter's onSelect and onDeselect callbacks; cleared when loading
     * ends and when the empty state is shown.
     */
    private final ArrayList<WelnovanData> mSelectedList = new ArrayList<>();

    private String mFilterWord = "";
    /**
     * Drives the toggle-all label: true shows "select none", false shows "select all".
     */
    private boolean mSelectedAll = false;

    //********** Lifecycle  **********//

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offline_configurations_cloud_data, container, false);
        mTabHost = (TabHostFragment) getParentFragment();

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mView = null;
        mRecyclerView = null;
        mAdapter = null;
        mTabHost = null;

        mBlockLoading = null;
        mBlockEmptyState = null;

        mBlockLoadingText = null;
        mBtnToggleAll = null;
        mTvSelectionCount = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this the search menu below is never created.
        setHasOptionsMenu(true);

        mBlockLoading = mView.findViewById(R.id.blockLoading);
        mBlockLoadingText = mView.findViewById(R.id.blockLoadingText);

        initTextViews();
        initRecyclerView();
        initAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the filter word means the next setData call shows every STATUS item.
        mFilterWord = "";
        mFilteredList.clear();

        showEmptyState(false);

        loadData();
    }

    private void loadData() {
        isLoading(true);

        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_LOADSTATUS");
    }

    //********** User Interface  **********//

    private void showEmptyState(boolean value) {
        // The selection count is hidden in both cases; only showing the empty state clears the
        // selection.
        mBlockEmptyState.setVisibility(value ? View.VISIBLE : View.GONE);
        mTvSelectionCount.setVisibility(View.GONE);
        if (value) mSelectedList.clear();
    }

    private void isLoading(boolean value) {
        // Skipped unless the fragment is resumed, leaving the views untouched.
        if(!isResumed()) return;

        mBlockLoadingText.setText(R.string.offline_config_lbl_loading_status);

        mBlockLoading.setVisibility(value ? View.VISIBLE : View.GONE);
        // While loading, the list stays visible but is dimmed to 10% opacity behind the loading
        // block.
        mRecyclerView.setAlpha(value ? 0.1f : 1f);

        mBlockEmptyState.setVisibility(View.GONE);

        // Ending a load drops any selection, since the list is about to be rebuilt.
        if (!value) {
            mSelectedList.clear();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.offline_config, menu);

        SearchManager searchManager = (SearchManager) this.getContext().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        // Both typing and submitting filter immediately and recompute the toggle-all label from
        // the newly filtered rows.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filter(query);
                mSearchView.clearFocus();
                updateBtnToggleAll(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filter(query);
                updateBtnToggleAll(true);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initTextViews() {
        mTvSelectionCount = mView.findViewById(R.id.tvSelectionCount);
        mBlockEmptyState = mView.findViewById(R.id.blockEmptyState);
    }

    private void updateTextViews() {
        // The count is "selected of STATUS items", e.g. 2 of 5, regardless of the current search
        // filter.
        mTvSelectionCount.setText(getString(R.string.offline_config_selection_of, mSelectedList.size(), mStatusList.size()));
        mTvSelectionCount.setVisibility(mStatusList.isEmpty() ? View.GONE : View.VISIBLE);
        mBlockEmptyState.setVisibility(mStatusList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void initRecyclerView() {
        mRecyclerView = mView.findViewById(R.id.list_cloud_items);
        // setItemAnimator(null) below stops the per-row change animations when a row is redrawn
        // after a tap.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mView.getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mView.getContext(), layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setItemAnimator(null);
    }

    private void initAdapter() {
        Button btnDownload = mView.findViewById(R.id.btnDownload);

        mAdapter = new Adapter(getContext());
        // This list never shows last-seen times.
        mAdapter.showLastSeen(false);
        mAdapter.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(WelnovanDataWrapper wrapper) {
                // Equality of WelnovanData decides whether an entry exists, so a repeated select
                // replaces the entry instead of duplicating it.
                int index = mSelectedList.indexOf(wrapper.data);
                if (index == -1) {
                    mSelectedList.add(wrapper.data);
                } else {
                    mSelectedList.set(index, wrapper.data);
                }
                btnDownload.setEnabled(!mSelectedList.isEmpty());
                mTvSelectionCount.setText(getString(R.string.offline_config_selection_of, mSelectedList.size(), mStatusList.size()));

                updateBtnToggleAll(true);
            }

            @Override
            public void onDeselect(WelnovanDataWrapper wrapper) {
                // Removes the first equal entry; if the data is not present the list is unchanged.
                mSelectedList.remove(wrapper.data);
                btnDownload.setEnabled(!mSelectedList.isEmpty());
                mTvSelectionCount.setText(getString(R.string.offline_config_selection_of, mSelectedList.size(), mStatusList.size()));

                updateBtnToggleAll(true);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    private void initBtnToggleAll() {
        mBtnToggleAll = mView.findViewById(R.id.btnToggleAll);
        mBtnToggleAll.setEnabled(!mFilteredList.isEmpty());
        // updateBtnToggleAll(false) flips mSelectedAll first, and the new value is then applied to
        // every filtered row. Passing the rows to setData makes the adapter report each one, which
        // updates mSelectedList. For example, with three filtered rows and one selected,
        // mSelectedAll is true; a click flips it to false and all three get onDeselect.
        mBtnToggleAll.setOnClickListener(v -> {
            updateBtnToggleAll(false);
            // toggle all filtered items states
            for (WelnovanDataWrapper i : mFilteredList) {
                i.isSelected = mSelectedAll;
            }
            mAdapter.setData(mFilteredList);
        });
    }

    private void updateBtnToggleAll(boolean isFilterOperation) {
        // The button is only looked up after the first completed load, so earlier search input
        // just skips the label update.
        if (mBtnToggleAll == null) return;

        // Despite its name, isAllSelected becomes true when any single filtered row is selected.
        if (isFilterOperation) {
            // determine if any filtered list item is checked
            boolean isAllSelected = false;
            for (WelnovanDataWrapper i : mFilteredList) {
                if (i.isSelected) {
                    isAllSelected = true;
                    break;
                }
            }
            mSelectedAll = isAllSelected;
        } else {
            // toggle flag from the previous iteration
            mSelectedAll = !mSelectedAll;
        }
        // show correct text based on the operation, either we are checking current states or we are setting the new state
        mBtnToggleAll.setText(mSelectedAll ? R.string.offline_config_btn_toggle_none : R.string.offline_config_btn_toggle_all);
    }

    private void initBtnDownload() {
        Button btnDownload = mView.findViewById(R.id.btnDownload);
        Button btnToggleAll = mView.findViewById(R.id.btnToggleAll);
        btnDownload.setEnabled(!mSelectedList.isEmpty());
        btnDownload.setOnClickListener(v -> {
            // The buttons stay disabled until the next onSynchronizeDone rebinds them; that call
            // starts with an empty selection, so download stays off until something is selected.
            isLoading(true);

            btnToggleAll.setEnabled(false);
            btnDownload.setEnabled(false);

            // Order is selected IDs first, then local ones. For example, selecting A and B with C
            // stored locally sends [A, B, C].
            ArrayList<String> mSelectedOfflineList = new ArrayList<>();

            for (WelnovanData item : mSelectedList) {
                mSelectedOfflineList.add(item.getId());
            }

            // we will also sync all local stored data
            for (WelnovanDataWrapper item : mAllList) {
                if (item.data.getSyncState().equals(WelnovanDataSyncStatus.DATA)) {
                    mSelectedOfflineList.add(item.data.getId());
                }
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", mSelectedOfflineList);
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", bundle);
        });
    }

    /**
     * Stored so setData can reapply the same search after a reload.
     */
    private void filter(String text) {
        mFilterWord = text;

        mFilteredList.clear();
        for (WelnovanDataWrapper item : mStatusList) {
            // The match is a case-insensitive substring match on ID, description or order code;
            // null descriptions and order codes are skipped, but the ID is read without a null
            // check. An empty text matches every item, e.g. "ab" matches ID "XAB-1".
            if (item.data.getId().toLowerCase().contains(text.toLowerCase()) ||
                    (item.data.getDescription() != null && item.data.getDescription().toLowerCase().contains(text.toLowerCase())) ||
                    (item.data.getOrderCode() != null && item.data.getOrderCode().toLowerCase().contains(text.toLowerCase()))) {
                mFilteredList.add(item);
            }
        }
        mAdapter.setData(mFilteredList);
    }

    /**
     * Only mAllList is cleared here, so the caller must clear mStatusList first or items repeat.
     */
    private void setData() {
        ArrayList<WelnovanData> list = new ArrayList<>();
        for (String tag : WelnovanController.getInstance().getConfigDataManager().getSyncedWelnovanDataList()) {
            list.add(WelnovanController.getInstance().getConfigDataManager().getWelnovanData(tag));
        }

        // sort list by ID
        Collections.sort(list, (p1, p2) -> p1.getId().compareToIgnoreCase(p2.getId()));

        // update last seen timer stamp
        application.getMainReceiver().updateLastSeenCache();
        Map<String, Long> radarCachedInformation = preferences.getRadarLastSeenCache();

        // Show all items which are synced (offline available + updatable from the cloud)
        mAllList.clear();
        for (WelnovanData item : list) {
            long lastSeen = 0;
            // IDs missing from the cache get 0, which the adapter treats as no timestamp.
            if (radarCachedInformation.containsKey(item.getId())) {
                lastSeen = radarCachedInformation.get(item.getId());
            }

            // show all available
            mAllList.add(new WelnovanDataWrapper(item, false, lastSeen));

            // show only updatable
            if (item.getSyncState().equals(WelnovanDataSyncStatus.STATUS)) {
                // A separate wrapper from the one in mAllList, so selection flags set in the list
                // are not mirrored in mAllList.
                mStatusList.add(new WelnovanDataWrapper(item, false, lastSeen));
            }
        }
        filter(mFilterWord);
    }

    //********** Callback  **********//

    @Override
    public void onSynchronizeDone(String syncTag) {
        isLoading(false);

        if ("BLUKIICLOUD_SYNC".equals(syncTag)) {
            isLoading(false);
            mTabHost.navigateTo(0);
        } else {
            // The order matters. setData fills mStatusList and, through filter, mFilteredList, and
            // the empty-state check and initBtnToggleAll both read those lists. updateTextViews
            // then sets the count and the empty block again from mStatusList.
            mStatusList.clear();
            mSelectedList.clear();
            setData();
            initNoDataEmptyState();
            showEmptyState(mStatusList.size() == 0);
            updateTextViews();
            initBtnToggleAll();
            initBtnDownload();
        }
    }

    /**
     * Used when the load succeeds but has no STATUS items; the error text below replaces it on
     * cloud or connection failure.
     */
    private void initNoDataEmptyState() {
        TextView emptyStateTitle = mView.findViewById(R.id.emptyStateTitle);
        TextView emptyStateDescription = mView.findViewById(R.id.emptyStateDescription);
        emptyStateTitle.setText(R.string.offline_config_select_empty_state_title);
        emptyStateDescription.setText(R.string.offline_config_select_empty_state_description);
    }

    private void initOfflineEmptyState() {
        TextView emptyStateTitle = mView.findViewById(R.id.emptyStateTitle);
        TextView emptyStateDescription = mView.findViewById(R.id.emptyStateDescription);
        emptyStateTitle.setText(R.string.offline_config_select_cloud_error_title);
        emptyStateDescription.setText(R.string.offline_config_select_cloud_error_description);
    }

    @Override
    public void onCloudError() {
        Button btnDownload = mView.findViewById(R.id.btnDownload);
        Button btnToggleAll = mView.findViewById(R.id.btnToggleAll);
        btnToggleAll.setEnabled(false);
        btnDownload.setEnabled(false);

        isLoading(false);
        initOfflineEmptyState();
        showEmptyState(true);
    }

    @Override
    public void onConnectionStateChanged(boolean value) {
        // Regaining the connection reloads the status; losing it shows the offline empty state
        // without ending any loading display.
        if (value) {
            loadData();
            return;
        }

        Button btnDownload = mView.findViewById(R.id.btnDownload);
        Button btnToggleAll = mView.findViewById(R.id.btnToggleAll);
        btnToggleAll.setEnabled(false);
        btnDownload.setEnabled(false);
        initOfflineEmptyState();
        showEmptyState(true);
    }

    //********** Abstract  **********//

    @Override
    public int getTitle() {
        return R.string.fragment_tab_title_online_available;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_offline_configurations;
    }
}
