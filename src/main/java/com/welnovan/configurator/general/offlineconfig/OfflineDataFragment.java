/*
 * Shows the configurations stored on the device for offline use, lets the user filter and select
 * them, and removes the selected ones by requesting a synchronization with the remaining ids. Each
 * resume reloads the list from the config data manager, sorts it newest first, attaches radar
 * last-seen values and passes it through filter() to the adapter. Row selection reaches
 * mSelectedList through the OnSelectListener callbacks, and the toggle-all and delete buttons read
 * that state. While a removal runs, the list is dimmed and a loading block is shown until
 * onSynchronizeDone or onCloudError restores the view.
 */
package com.welnovan.configurator.general.offlineconfig;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.WelnovanData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class OfflineDataFragment extends FragmentWrapper {

    /**
     * Every loaded row in newest-first order; mFilteredList holds the same wrapper objects, so an
     * isSelected flag set through either list is seen in both.
     */
    private final ArrayList<WelnovanDataWrapper> mList = new ArrayList<>();
    private final ArrayList<WelnovanDataWrapper> mFilteredList = new ArrayList<>();
    /**
     * Selection is kept as WelnovanData, not wrappers, so indexOf, contains and remove match by
     * WelnovanData equality.
     */
    private final ArrayList<WelnovanData> mSelectedList = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    private View mView;

    /**
     * Current search text, kept across loadAndSetData so that a reload after a synchronization
     * applies the same filter again.
     */
    private String mFilterWord = "";
    /**
     * True when the toggle-all button reads as deselect-all; a click inverts it and copies the new
     * value to every filtered row.
     */
    private boolean mSelectedAll = false;

    private View mBlockLoading;
    private TextView mBlockLoadingText; // for loading or removing text
    private View mBlockEmptyState; // for empty state when no configs are in list
    private TextView mTvSelectionCount; // selected of all items counter
    private Button mBtnToggleAll; // To select all items from list
    private Button mBtnDelete; // To Delete selected items from list.

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offline_configurations_offline_data, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed so that onCreateOptionsMenu is called, which installs the search view.
        setHasOptionsMenu(true);
        mRecyclerView = mView.findViewById(R.id.list_offline_items);
        mBlockLoading = mView.findViewById(R.id.blockLoading);
        mBlockLoadingText = mView.findViewById(R.id.blockLoadingText);

        initTextViews();
        initRecyclerView();
        initAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
        mRecyclerView = null;
        mAdapter = null;
        mBlockLoading = null;
        mBlockLoadingText = null;
        mBlockEmptyState = null;
        mTvSelectionCount = null;
        mBtnToggleAll = null;
        mBtnDelete = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the loading block at once if a synchronization is already running when the tab
        // resumes; the cast requires the host activity to be MainActivity.
        mBlockLoading.setVisibility(((MainActivity) getActivity()).isSynchronizing() ? View.VISIBLE : View.GONE);
        mBlockLoadingText.setText(R.string.offline_config_lbl_loading);

        // The filter and selection are reset on every resume, so the reload below shows the whole
        // list with no row selected.
        mFilterWord = "";
        mFilteredList.clear();
        mSelectedList.clear();

        loadAndSetData();

        // The buttons are looked up and their click listeners set on each resume, after
        // loadAndSetData, so the empty check in initBtnToggleAll sees the reloaded list.
        initBtnToggleAll();
        initBtnDelete();
        updateTextViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items already in the menu, so only the items of offline_config remain after
        // inflating.
        menu.clear();
        inflater.inflate(R.menu.offline_config, menu);
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        final SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Lets the expanded search field take the full toolbar width instead of the default
        // maximum.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        // Both callbacks filter, so the list narrows while typing; submit also clears focus so the
        // search field stops taking input.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String order) {
                filter(order);
                mSearchView.clearFocus();
                updateBtnToggleAll(true); // Refresh the toggle-all label for the filtered list.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filter(query);
                updateBtnToggleAll(true); // Refresh the toggle-all label for the filtered list.
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initRecyclerView() {
        LinearLayoutManager horizontal = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(horizontal);

        // The divider follows the layout manager's orientation, so the lines run between rows in
        // the list's direction.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(mRecyclerView.getContext(), horizontal.getOrientation());
        mRecyclerView.addItemDecoration(itemDecorator);
        // No item animator, so when setData replaces the list the rows are redrawn without change
        // animations.
        mRecyclerView.setItemAnimator(null);
    }

    private void initAdapter() {
        mBtnDelete = mView.findViewById(R.id.btnDelete);

        mAdapter = new Adapter(getContext());
        mAdapter.showLastSeen(true);
        mAdapter.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(WelnovanDataWrapper data) {
                // Selection is matched by WelnovanData equality: a new item is appended and an
                // equal item already present is overwritten in place, so the list never holds two
                // equal entries.
                int index = mSelectedList.indexOf(data.data);
                if (index == -1) {
                    mSelectedList.add(data.data);
                } else {
                    mSelectedList.set(index, data.data);
                }
                mBtnDelete.setEnabled(!mSelectedList.isEmpty());
                // The counter compares with the whole mList, not the filtered list: with 5 loaded
                // rows, a filter showing 3 and 2 of them selected, it reads 2 of 5.
                mTvSelectionCount.setText(getString(R.string.offline_config_selection_of, mSelectedList.size(), mList.size()));
                updateBtnToggleAll(true); // Recalculate the toggle-all label after the selection changed.
            }

            @Override
            public void onDeselect(WelnovanDataWrapper data) {
                mSelectedList.remove(data.data);
                mBtnDelete.setEnabled(!mSelectedList.isEmpty());
                mTvSelectionCount.setText(getString(R.string.offline_config_selection_of, mSelectedList.size(), mList.size()));
                updateBtnToggleAll(true); // Recalculate the toggle-all label after the selection changed.
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    private void initTextViews() {
        mTvSelectionCount = mView.findViewById(R.id.tvSelectionCount);
        mBlockEmptyState = mView.findViewById(R.id.blockEmptyState);

        updateTextViews();
    }

    private void updateTextViews() {
        mTvSelectionCount.setText(getString(R.string.offline_config_selection_of, mSelectedList.size(), mList.size()));
        // The empty state depends only on the loaded list, so a filter that matches nothing does
        // not show it.
        mBlockEmptyState.setVisibility(!mList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void initBtnToggleAll() {
        mBtnToggleAll = mView.findViewById(R.id.btnToggleAll);
        mBtnToggleAll.setEnabled(!mList.isEmpty()); // If list is empty, button should be disabled.

        // A click first inverts mSelectedAll and the button label, then writes the new value to
        // every row currently shown; rows hidden by the filter keep their flags.
        mBtnToggleAll.setOnClickListener(v -> {
            updateBtnToggleAll(false);
            for (WelnovanDataWrapper b : mFilteredList) {
                b.isSelected = mSelectedAll;
            }

            ((Adapter) mRecyclerView.getAdapter()).setData(mFilteredList);
        });
    }

    /**
     * If recalculate is true, selectedAll is set to whether any item of the filtered list is selected.
     * Otherwise selectedAll is inverted.
     * The toggle-all button label (select all or deselect all) follows the selectedAll value.
     *
     * @param recalculate recalculate selectedAll from the filtered list or simply invert it.
     */
    private void updateBtnToggleAll(boolean recalculate) {
        if (mBtnToggleAll == null) return; // The view may already be destroyed.
        if (recalculate) {
            mSelectedAll = false;
            for (WelnovanDataWrapper b : mFilteredList) {
                if (b.isSelected) {
                    mSelectedAll = true;
                    break;
                }
            }
        } else {
            mSelectedAll = !mSelectedAll;
        }
        mBtnToggleAll.setText(mSelectedAll ? R.string.offline_config_btn_toggle_none : R.string.offline_config_btn_toggle_all);
    }

    private void initBtnDelete() {
        mBtnDelete = mView.findViewById(R.id.btnDelete);
        mBtnDelete.setOnClickListener(v -> {
            // Confirmation is asked only if at least one selected configuration is modified;
            // otherwise the removal starts at once. Null entries are skipped by the check.
            for (WelnovanData data : mSelectedList) {
                if (data != null && data.isModified()) {
                    showRemoveDialog();
                    return;
                }
            }

            removeBlukiisConfigData();
        });
    }


    /**
     * Starts a synchronization with the ids of all blukiis that are not selected for removal.
     */
    private void removeBlukiisConfigData() {
        ArrayList<String> welnovanIds = new ArrayList<>();
        for (WelnovanDataWrapper b : mList) {
            // Example: with rows A, B and C and only B selected, the ids sent are A and C.
            if (!mSelectedList.contains(b.data)) welnovanIds.add(b.data.getId());
        }

        mRecyclerView.setAlpha(0.1f); // Dim the list while loading.
        mBlockLoading.setVisibility(View.VISIBLE); // Show BlockLoading in visible state.
        mBlockLoadingText.setText(R.string.offline_config_lbl_loading_remove);

        Bundle extraBundle = new Bundle();
        // The request carries the ids to keep and asks for status display; onSynchronizeDone or
        // onCloudError later undoes the dimming and hides the loading block.
        extraBundle.putStringArrayList("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", welnovanIds);
        extraBundle.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC_SHOWSTATUS", true);
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", extraBundle);
    }

    private void showRemoveDialog() {
        Intent dialogIntent = new Intent(context, DialogActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogIntent.putExtra("EXTRA_DIALOGTITLE", context.getString(R.string.offline_config_remove_dialog_title));
        dialogIntent.putExtra("EXTRA_DIALOGTEXT", context.getString(R.string.offline_config_remove_dialog_text));
        dialogIntent.putExtra("EXTRA_POSBUTTONTEXT", context.getString(R.string.offline_config_remove_dialog_ok));
        dialogIntent.putExtra("EXTRA_NEGBUTTONTEXT", context.getString(R.string.dialog_cancel));

        dialogIntent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result code 1 from the dialog starts the removal, 200 ms later through a
                // new Handler; any other code leaves the list as it is.
                if (resultCode == 1) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            removeBlukiisConfigData();
                        }
                    };

                    new Handler().postDelayed(runnable, 200);
                }
            }
        });
        context.startActivity(dialogIntent);
    }


    private void filter(String query) {
        mFilterWord = query;
        mFilteredList.clear();

        for (WelnovanDataWrapper data : mList) {
            // Case-insensitive substring match on id, description and order code; a null
            // description or order code is skipped, while getId must not return null. Example: the
            // query "ab" matches the id "XAB1". The result is always rebuilt from mList, so an
            // earlier filter does not narrow it further.
            if (data.data.getId().toLowerCase().contains(query.toLowerCase()) ||
                    (data.data.getDescription() != null && data.data.getDescription().toLowerCase().contains(query.toLowerCase())) ||
                    (data.data.getOrderCode() != null && data.data.getOrderCode().toLowerCase().contains(query.toLowerCase()))) {
                mFilteredList.add(data);
            }
        }
        ((Adapter) mRecyclerView.getAdapter()).setData(mFilteredList);
    }

    private void loadAndSetData() {
        // Returns early when the view is gone, since filter() needs the RecyclerView's adapter.
        if (mRecyclerView == null) return;

        ArrayList<WelnovanData> list = new ArrayList<>();

        for (String s : WelnovanController.getInstance().getConfigDataManager().getFullDataSyncedWelnovanDataList()) {
            WelnovanData data = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(s);
            list.add(data);
        }

        // Sorts by lastModified in descending order: values 5 and 9 come out as 9, then 5.
        Collections.sort(list, (obj1, obj2) -> Long.compare(obj2.getLastModified(), obj1.getLastModified()));

        // Read radar cache for last seen data
        application.getMainReceiver().updateLastSeenCache();
        // Read after updateLastSeenCache, so the map holds the refreshed radar values.
        Map<String, Long> cachedLastSeen = preferences.getRadarLastSeenCache();

        mList.clear();
        for (WelnovanData data : list) {
            // A welnovan missing from the radar cache gets 0 as its last-seen value.
            long isSeenWithin = 0L;
            if (cachedLastSeen.containsKey(data.getId())) {
                isSeenWithin = cachedLastSeen.get(data.getId());
            }

            // Every wrapper starts unselected, so selection flags from before the reload are
            // dropped.
            mList.add(new WelnovanDataWrapper(data, false, isSeenWithin));
        }

        // Applies the current filter again, which rebuilds mFilteredList and hands it to the
        // adapter.
        filter(mFilterWord);
    }

    @Override
    public void onSynchronizeDone(String message) {
        // The selection is cleared before the reload, so the counter and the delete button start
        // from zero selected.
        mSelectedList.clear();
        mRecyclerView.setAlpha(1.0f); // Show RecyclerView data again.
        mBlockLoading.setVisibility(View.GONE); // After end of synchronization, blockLoading should be hidden.
        loadAndSetData();
        mTvSelectionCount.setText(getString(R.string.offline_config_selection_of, mSelectedList.size(), mList.size()));
        mBlockEmptyState.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
        mBtnToggleAll.setEnabled(!mList.isEmpty());
        mBtnDelete.setEnabled(!mSelectedList.isEmpty());
    }

    @Override
    public void onCloudError() {
        mRecyclerView.setAlpha(1.0f); // Show RecyclerView data again.
        mBlockLoading.setVisibility(View.GONE); // After a synchronization error, blockLoading should be hidden.
        // Both buttons are enabled again and mSelectedList is kept, so the user can start the
        // removal once more.
        mBtnToggleAll.setEnabled(true);
        mBtnDelete.setEnabled(true);

        application.getMainReceiver().setStatus(R.string.blukiicloud_undefined);
    }

    @Override
    public int getTitle() {
        return R.string.fragment_tab_title_offline_available;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_offline_configurations;
    }
}
