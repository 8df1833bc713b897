/*
 * Shows the radar screen: a list of scanner items taken from MainReceiver, filtered and counted,
 * with a filter word, an RSSI sensitivity seek bar and a sort switch that write to preferences and
 * refresh the list through update(). A swipe or the reset menu item sets mIsResettingCache and
 * broadcasts a cache reset; update() keeps the spinner running until the receiver reports items
 * again. When data monitoring is enabled, switchMonitoring registers a reflective proxy as the SDK
 * logger listener, and onLog filters each entry and appends it as JSON to a capped HTML log built
 * on a serial background task. Views are bound in onViewCreated, listeners and preference state
 * are applied in onResume, and onDestroyView detaches the logger listener before dropping view
 * references.
 */
package com.welnovan.configurator.general.radar;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.util.TimeUtil;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class HomeFragment extends FragmentWrapper {

    /**
     * Upper bound on lines kept in monitoringViewText; AddToMonitoringTask cuts the oldest lines
     * beyond this count.
     */
    private static final int MONITORLOGSMAXLINES = 200;
    private View mView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private HomeScannerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private MenuItem mSyncItem;
    private View mSyncProgress;
    private TextView textViewRadarItemCount;
    private EditText editTextRadarFilterText;
    private TextView textViewRadarSensitivityValue;
    private SeekBar seekBarRadarSensitivity;
    private FloatingActionButton fabMonitoring;
    private final Gson gson = new Gson();
    /**
     * Accumulated monitoring log as HTML, one entry per "<br/>"-terminated line; it starts null
     * and is set to "" by the first task.
     */
    private String monitoringViewText;
    private boolean monitoringOn;
    /**
     * True from resetCache until update() sees a non-empty item list, so the refresh spinner stays
     * on while the cache is being rebuilt.
     */
    private boolean mIsResettingCache;

    /**
     * Creates the fragment with an empty arguments Bundle.
     */
    public static HomeFragment newInstance() {
        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BlkiLog.debug("onCreateView");
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        // Inflated without a parent because it is later attached as the sync menu item's action
        // view while a synchronization runs.
        mSyncProgress = inflater.inflate(R.layout.nav_action_progress, null);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        seekBarRadarSensitivity = mView.findViewById(R.id.seekBarRadarSensitivity);
        textViewRadarSensitivityValue = mView.findViewById(R.id.textViewRadarSensitivityValue);
        editTextRadarFilterText = mView.findViewById(R.id.radarFilterText);
        fabMonitoring = mView.findViewById(R.id.fab_monitoring);

        // Setup Refresh Layout
        mSwipeRefreshLayout = mView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.welnovan_blue, R.color.welnovan_cyan);
        // Pull-to-refresh goes through the same path as the reset menu item.
        mSwipeRefreshLayout.setOnRefreshListener(() -> resetCache());

        // Item count stays hidden until the first update
        textViewRadarItemCount = mView.findViewById(R.id.tvRadarCount);
        textViewRadarItemCount.setVisibility(View.GONE);

        initRecyclerView();
        initAdapter();
    }

    @Override
    public void onDestroyView() {
        BlkiLog.debug("onDestroyView");
        super.onDestroyView();
        // Removes the SDK logger listener so log entries no longer reach a fragment whose views
        // are gone; this runs while fabMonitoring is still set, because switchMonitoring uses it.
        switchMonitoring(false); // clear listener!
        mView = null;
        fabMonitoring = null;
        mSwipeRefreshLayout = null;
        mRecyclerView = null;
        mAdapter = null;
        textViewRadarItemCount = null;
        editTextRadarFilterText = null;
        textViewRadarSensitivityValue = null;
        seekBarRadarSensitivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BlkiLog.debug("onResume");

        // The watcher is added here rather than in onViewCreated, so setFilterToPrefValue later in
        // this method fires it and the saved filter word is written back and applied through
        // update().
        editTextRadarFilterText.addTextChangedListener(new TextWatcher() {

            private long lastInput = 0L;
            private final long minimumInterval = 100L;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                debounce(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            // Stores the typed text as the radar filter word and refreshes the list when no
            // earlier input is recorded or more than 100 ms have passed since it.
            private void debounce(String value) {
                long now = SystemClock.uptimeMillis();
                if (lastInput == 0L || (now - lastInput) > minimumInterval) {
                    preferences.setRadarFilterWord(value);
                    update();
                }
            }
        });

        SwitchCompat switchSortByRssi = mView.findViewById(R.id.switchSortByRssi);
        // The listener is attached before setChecked, so restoring a stored value that differs
        // from the layout default also passes through setSortByRssi.
        switchSortByRssi.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.setSortByRssi(isChecked));
        switchSortByRssi.setChecked(preferences.isSortByRssi());

        ScrollView scrollView = mView.findViewById(R.id.scrollViewMonitoring);
        // With data monitoring enabled, the log view and the play/pause button replace the scanner
        // list, and monitoring starts at once; the button then toggles monitoringOn.
        if (preferences.isDataMonitoring()) {
            if (fabMonitoring != null) {
                fabMonitoring.setVisibility(View.VISIBLE);
            }
            if (scrollView != null) {
                scrollView.setVisibility(View.VISIBLE);
            }
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setVisibility(View.GONE);
            }
            switchMonitoring(true);
            fabMonitoring.setOnClickListener(view -> switchMonitoring(!monitoringOn));
        } else {
            switchMonitoring(false);
            if (fabMonitoring != null) {
                fabMonitoring.setVisibility(View.GONE);
            }
            if (scrollView != null) {
                scrollView.setVisibility(View.GONE);
            }
        }

        setSeekbar();
        setFilterToPrefValue();
        setBottomSheet();

        // Posted so it runs after layout: the spinner starts and the adapter is emptied, and only
        // update() finding items turns the spinner off again.
        mSwipeRefreshLayout.post(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            if (mAdapter == null) return;
            mAdapter.clear();
        });
    }

    @Override
    public void onPause() {
        BlkiLog.debug("onPause");
        super.onPause();
    }

    /**
     * Redraws the list and count after a configuration change without rebuilding the views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        BlkiLog.info("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        this.update();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update() {
        BlkiLog.info("update");

        // The list is read from MainReceiver on each call, so the count and adapter reflect the
        // receiver's current items.
        final ArrayList<InfoScannerItem> infoScannerItemList = MainReceiver.getInfoScannerItemList();

        updateRadarItemsCount(infoScannerItemList);
        // During a cache reset with nothing received yet, the adapter is refreshed at once to show
        // the emptied list, and the spinner and reset flag are left as they are.
        if (mIsResettingCache && infoScannerItemList.size() == 0) {
            mAdapter.updateItems();
        } else {
            if (mRecyclerView == null || mAdapter == null) {
                BlkiLog.warn("update.error: adapter or recycler is null");
            } else if (mSwipeRefreshLayout != null) {
                // Posted to the view's queue; the list is re-read there, and if it is empty the
                // spinner keeps running and mIsResettingCache stays true until a later update()
                // finds items.
                mSwipeRefreshLayout.post(() -> {
                    if (MainReceiver.getInfoScannerItemList().size() == 0) return;
                    mAdapter.updateItems();
                    mSwipeRefreshLayout.setRefreshing(false);
                    mIsResettingCache = false;
                });
            } else {
                BlkiLog.warn("update.error: mSwipeRefreshLayout is null");
            }
        }
    }

    /**
     * Counts only items that pass the filter, have a non-zero RSSI and are below
     * MainReceiver.OUTOFREGION_TOLERANCE out-of-region counts; the label becomes visible on the
     * first call.
     */
    private void updateRadarItemsCount(ArrayList<InfoScannerItem> infoScannerItemList) {
        int result = 0;
        for (final InfoScannerItem item : infoScannerItemList) {
            if (item.isFiltered() && item.getDiscoveryData().getRssi() != 0 && item.getOutOfRegionCount() < MainReceiver.OUTOFREGION_TOLERANCE) {
                result += 1;
            }
        }

        textViewRadarItemCount.setVisibility(View.VISIBLE);
        textViewRadarItemCount.setText(getString(R.string.radar_item_count, result));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so the action bar menu is not added twice when the activity's menu is
        // rebuilt.
        menu.clear();
        inflater.inflate(R.menu.action_bar, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called right before the menu is shown
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_reset);
        mSyncItem = menu.findItem(R.id.action_sync);

        item.setVisible(true);

        // Sync is offered only when logged in and at least one welnovan has fully synced data.
        final boolean canSyncItem = preferences.isLoginState() && !WelnovanController.getInstance().getConfigDataManager().getFullDataSyncedWelnovanDataList().isEmpty();

        if (canSyncItem) {
            final boolean synchronizing = ((MainActivity) getActivity()).isSynchronizing();

            // While synchronizing, the item shows the progress layout in place of its icon and is
            // disabled until onSynchronizeDone or the next menu preparation.
            if (synchronizing) {
                mSyncItem.setActionView(mSyncProgress);
                mSyncProgress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            } else {
                mSyncItem.setActionView(null);
            }

            mSyncItem.setVisible(true);
            mSyncItem.setEnabled(!synchronizing);

            final boolean updated = WelnovanController.getInstance().getConfigDataManager().isDataModified();

            mSyncItem.setIcon(updated ? R.drawable.ic_cloud_upload_white_24dp : R.drawable.ic_cloud_sync_white_24dp);
            // Title and icon chain the same way: running takes precedence over modified, and
            // modified over done.
            mSyncItem.setTitle(synchronizing ? R.string.action_bar_sync_running : updated ? R.string.action_bar_sync_modified : R.string.action_bar_sync_done);

            final int color = synchronizing ? R.color.blki_dark_grey : updated ? R.color.blki_y400 : R.color.blki_white;

            Drawable drawable = mSyncItem.getIcon();
            if (drawable != null) {
                // mutate() gives this item its own drawable state, so the tint does not carry over
                // to other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
            }
        } else {
            mSyncItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_reset:
                resetCache();
                break;
            case R.id.action_sync:
                final Bundle b = new Bundle();
                // Asks the receiver of the sync broadcast to show status; the item then shows a
                // spinner until onSynchronizeDone clears the action view.
                b.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC_SHOWSTATUS", true);
                application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", b);

                item.setActionView(new ProgressBar(getActivity()));
                mSyncProgress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back first collapses an expanded filter sheet and consumes the press; only a collapsed
        // sheet lets the press fall through to the wrapper.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(mView.findViewById(R.id.bottom_sheet));
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Hides the progress layout and restores the sync icon; skipped when the menu was never
     * prepared, because mSyncItem is still null then.
     */
    @Override
    public void onSynchronizeDone(String message) {
        if (mSyncItem != null) {
            mSyncProgress.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            mSyncItem.setActionView(null);
        }
    }

    /**
     * Initializes the RecyclerView.
     */
    private void initRecyclerView() {
        mRecyclerView = mView.findViewById(R.id.scanner_list);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mView.getContext(), layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // No item animator, so the frequent updateItems calls redraw rows without change
        // animations.
        mRecyclerView.setItemAnimator(null);

        // Keeps up to 150 off-screen row views attached for reuse instead of rebinding them while
        // scrolling.
        mRecyclerView.setItemViewCacheSize(150);
        mRecyclerView.setDrawingCacheEnabled(true);
    }

    /**
     * Initializes the Adapter and puts it on the RecyclerView.
     */
    private void initAdapter() {
        // The adapter is built with the wrapper's context, and its rows come from its own
        // updateItems calls triggered by update().
        mAdapter = new HomeScannerAdapter(context);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Does nothing once the view is destroyed; otherwise marks the reset, shows the list, and
     * posts the spinner start and the reset broadcast to run after layout.
     */
    private void resetCache() {
        if (mSwipeRefreshLayout == null) return;
        mIsResettingCache = true;
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.post(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_RESET_CACHE");
        });
    }

    /**
     * The filter sheet opens expanded only when a non-empty filter word is saved, so an active
     * filter is visible on return.
     */
    private void setBottomSheet() {
        final String preset = preferences.getRadarFilterWord();

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(mView.findViewById(R.id.bottom_sheet));
        bottomSheetBehavior.setState(preset != null && !preset.isEmpty() ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void setSeekbar() {
        seekBarRadarSensitivity.setMax(getContext().getResources().getInteger(R.integer.default_rssi_min) * -1);
        setSeekBarToPrefValue();
        registerOnChangeListener();
    }

    /**
     * Maps the negative RSSI range onto the seek bar's zero-based progress. Example, with
     * default_rssi_max of -30 and default_rssi_min of -100: max = (-100 - -30) * -1 = 70, a stored
     * sensitivity of -70 gives prefVal 70 and progress -30 + 70 = 40, and calcProgress(40) in the
     * listener returns (40 + 30) * -1 = -70 again.
     */
    private void setSeekBarToPrefValue() {
        int seekBarMax = getContext().getResources().getInteger(R.integer.default_rssi_max);
        int max = (getContext().getResources().getInteger(R.integer.default_rssi_min) - seekBarMax) * -1;

        seekBarRadarSensitivity.setMax(max);

        int prefVal = Math.abs(preferences.getInfoCloudSensitivity());
        int newProgress = seekBarMax + prefVal;

        seekBarRadarSensitivity.setProgress(newProgress);

        // The label shows the stored value as a negative RSSI, so prefVal is negated back.
        String showVal = String.format(getString(R.string.scan_filter_bottom_sheet_rssi_value), prefVal * -1);

        textViewRadarSensitivityValue.setText(showVal);
        BlkiLog.info("Setting bar to: %d", prefVal);
    }

    private void setFilterToPrefValue() {
        String filter = preferences.getRadarFilterWord();
        // A null word leaves the field as is; the cursor is placed after the restored text so
        // typing continues at its end.
        if (filter != null) {
            editTextRadarFilterText.setText(filter);
            editTextRadarFilterText.setSelection(filter.length());
        }
    }

    /**
     * Appends one line to the fragment's monitoring log off the UI thread and returns the whole
     * log as styled text; the weak reference lets a destroyed fragment be collected while a task
     * is pending.
     */
    private static class AddToMonitoringTask extends AsyncTask<String, Void, Spanned> {

        private WeakReference<HomeFragment> ref;
        private String text;

        AddToMonitoringTask(final HomeFragment fragment, final String text) {
            this.ref = new WeakReference<>(fragment);
            this.text = text;
        }

        @Override
        protected Spanned doInBackground(String... texts) {

            final HomeFragment fragment = ref.get();
            if (fragment == null) return null;

            BlkiLog.info("addToMonitoring");

            if (fragment.monitoringViewText == null) {
                fragment.monitoringViewText = "";
            }
            if (text != null && !text.isEmpty()) {
                // Each line is the time separator output, three non-breaking spaces and the text,
                // ended by "<br/>"; null or empty text adds nothing, so the task then only
                // re-renders the log.
                fragment.monitoringViewText += TimeUtil.getTimeSeparated() + "&nbsp;&nbsp;&nbsp;" + text + "<br/>";
            }

            // split drops trailing empty strings, so a log of N "<br/>"-terminated lines counts as
            // N. Example: 203 lines give truncate 3, and the loop strips the text up to and
            // including the third "<br/>", leaving the newest 200.
            int lines = fragment.monitoringViewText.split("<br/>").length;
            int truncate = lines - MONITORLOGSMAXLINES;
            if (truncate > 0) {
                BlkiLog.info("addToMonitoring: truncate first %d lines", truncate);
                String temp = fragment.monitoringViewText;
                int pos = temp.indexOf("<br/>");
                while (truncate > 0 && pos >= 0) {
                    pos += "<br/>".length();
                    temp = temp.substring(pos);
                    pos = temp.indexOf("<br/>");
                    --truncate;
                }
                fragment.monitoringViewText = temp;
            }
            BlkiLog.info("addToMonitoring: convert Html");
            return Html.fromHtml(fragment.monitoringViewText);
        }

        @Override
        protected void onPostExecute(final Spanned val) {

            BlkiLog.info("addToMonitoring: start UiThread");

            final HomeFragment fragment = ref.get();

            if (fragment == null || fragment.mView == null) return;

            final TextView textView = fragment.mView.findViewById(R.id.textViewMonitoring);
            if (textView != null) {
                textView.setText(val);
                BlkiLog.info("addToMonitoring: update TextView");
            } else {
                BlkiLog.error("Logging to Monitoring Textview failed");
            }

            final ScrollView mScroller = fragment.mView.findViewById(R.id.scrollViewMonitoring);
            // The scroll is posted so it happens after the new text is laid out, keeping the
            // newest line in sight.
            mScroller.post(new Runnable() {
                public void run() {
                    mScroller.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Shows the converted value while dragging and stores it only when the touch ends, which also
     * refreshes the list.
     */
    private void registerOnChangeListener() {
        seekBarRadarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private long lastClick = 0L;
            private final long minimumInterval = 100L;
            int seekBarMax;

            {
                // Read once when the listener is created; calcProgress relies on it to turn
                // progress back into a negative RSSI threshold.
                seekBarMax = getContext().getResources().getInteger(R.integer.default_rssi_max);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String showVal = String.format(getString(R.string.scan_filter_bottom_sheet_rssi_value), calcProgress(progress));
                textViewRadarSensitivityValue.setText(showVal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handleValueChange(seekBar.getProgress());
            }

            // Applies a value only if none was seen before or over 100 ms have passed since the
            // last one, recording each call's time either way.
            private void debounce(int value) {
                long now = SystemClock.uptimeMillis();
                if (lastClick == 0L || (now - lastClick) > minimumInterval) {
                    handleValueChange(value);
                }
                lastClick = now;
            }

            private void handleValueChange(int inProgress) {
                int progress = calcProgress(inProgress);
                preferences.setInfoCloudSensitivity(progress);
                String showVal = String.format(getString(R.string.scan_filter_bottom_sheet_rssi_value), progress);
                textViewRadarSensitivityValue.setText(showVal);
                BlkiLog.info("Writing Seekbar Value to Preferences: %d", progress);
                HomeFragment.this.update();
            }

            private int calcProgress(int value) {
                return (value - seekBarMax) * -1;
            }
        });
    }

    /**
     * Sets the play/pause icon and registers or clears the SDK logger listener by reflection,
     * looking up the listener interface and logger class by name. The dynamic proxy forwards only
     * onLog calls, with their first argument, and returns null for every other method; turning
     * monitoring off passes null as the listener. Any reflection failure is logged and leaves the
     * icon and flag already changed.
     */
    private void switchMonitoring(boolean b) {
        monitoringOn = b;
        fabMonitoring.setImageResource(monitoringOn ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_white_24dp);
        try {
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onLog")) {
                        onLog(args[0]);
                    }
                    return null;
                }
            };
            Object listener = Proxy.newProxyInstance(HomeFragment.class.getClassLoader(), new Class[]{Class.forName("com.welnovan.sdk.datalog.OnWelnovanLoggerListener")}, handler);
            final Class<?> loggerClass = Class.forName("com.welnovan.sdk.datalog.WelnovanLogger");
            final Object logger = Util.invokeMethod(loggerClass, "getInstance");
            Util.invokeMethod(logger, "setOnWelnovanLoggerListener", !monitoringOn ? null : listener, Class.forName("com.welnovan.sdk.datalog.OnWelnovanLoggerListener"));
        } catch (Exception e) {
            BlkiLog.error("switchMonitoring.error", e);
        }
    }

    /**
     * Reads deviceName, deviceAddress and rssi reflectively and drops entries whose name plus
     * colon-free address does not contain the filter word, ignoring case, or whose RSSI is below
     * the sensitivity threshold. Example: a name of "Tag01" with filter "tag" passes; with both
     * fields null the text is "" and any non-empty filter drops the entry.
     */
    private void onLog(Object logEntry) {
        try {
            String deviceName = (String) Util.getField(logEntry, "deviceName");
            BlkiLog.debug("onLog: " + deviceName);
            String result = "";
            if (deviceName != null) {
                result += deviceName;
            }
            String deviceAddress = (String) Util.getField(logEntry, "deviceAddress");
            if (deviceAddress != null) {
                result += deviceAddress.replace(":", "");
            }
            if (preferences.getRadarFilterWord() != null && !result.toLowerCase().contains(preferences.getRadarFilterWord().toLowerCase())) {
                return;
            }
            // Unboxing a null rssi throws, which the catch below logs, so such entries are
            // skipped.
            int rssi = (Integer) Util.getField(logEntry, "rssi");
            if (rssi < preferences.getInfoCloudSensitivity()) {
                return;
            }
            String json = gson.toJson(logEntry);
            addToMonitoring(json);
        } catch (Exception e) {
            BlkiLog.error("onLog.error", e);
        }
    }

    /**
     * Skipped once the view is gone; the serial executor runs these tasks one at a time in
     * submission order, so appended lines keep their order in the log.
     */
    private void addToMonitoring(String text) {
        if (mView == null) return;
        new AddToMonitoringTask(this, text).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
    }

    /**
     * Title resource the wrapper uses for this screen.
     */
    @Override
    public int getTitle() {
        return R.string.fragment_title_radar;
    }

    /**
     * Navigation item marked as selected while this fragment is shown.
     */
    @Override
    public int setNavItem() {
        return R.id.nav_radar;
    }

}
