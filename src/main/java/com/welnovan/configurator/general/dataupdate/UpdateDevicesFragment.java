/*
 * Runs a data update on nearby devices and shows the status of each device and of the whole run.
 * It works on one preselected device in single mode, or in bulk mode on every filtered device
 * found by a timed scan. A start click moves mRunState through SCAN (bulk only), PRESYNC, UPDATE
 * and POSTSYNC. The scan ends on a timer posted to a main-thread handler, each sync is requested
 * by broadcast and continues in onSynchronizeDone or onCloudError, and devices are updated one at
 * a time by chaining callbacks over a key iterator. mDeviceUpdateDataMap is the shared state: it
 * is filled after the scan, pruned after the first sync, changed in place per device, copied into
 * the list adapter after each change and summarised by showFinalResult. stop ends or winds down a
 * run from any state and is also called on pause.
 */
package com.welnovan.configurator.general.dataupdate;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.configurator.general.radar.WelnovanConnector;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.util.BeaconValidator;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataSyncStatus;
import com.welnovan.sdk.config.DataManager;
import com.welnovan.sdk.config.DataUpdateListener;
import com.welnovan.sdk.config.DataUpdateStatus;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Uses the inherited members preferences, application and context, and overrides onSynchronizeDone
 * and onCloudError, which are the only places a run continues after a sync broadcast.
 */
public class UpdateDevicesFragment extends FragmentWrapper {

    /**
     * Values for the singleMode argument of newInstance: true works on the active scanner item
     * only, false scans for all devices.
     */
    public static final boolean SINGLE_MODE = true;
    public static final boolean BULK_MODE = false;
    private static final String ARG_SINGLE_MODE = "ARG_SINGLE_MODE";
    /**
     * Keyed by device id, so each device appears at most once. HashMap order is unspecified, so
     * the list order is too. While an update loop iterates its keys, entries are only changed in
     * place, never added or removed.
     */
    private final Map<String, DeviceUpdateData> mDeviceUpdateDataMap = new HashMap<>();
    private View mView;
    private RecyclerView mRecyclerView;
    private SeekBar mSbRadarSensitivity;
    private TextView mTvRadarSensitivityValue;
    private EditText mTbRadarFilterText;
    private Button mBtnStartUpdate;
    private Button mBtnRetry;
    /**
     * Created on the main looper in onViewCreated; it is used only to post and cancel
     * mScanRunnable.
     */
    private Handler mScanHandler;
    private RunState mRunState = RunState.OFF;
    /**
     * Reset on each start and set by onCloudError; onSynchronizeDone logs it.
     */
    private boolean mCloudSyncFailed;
    private boolean mSingleMode;
    /**
     * Captured in onCreate. In single mode it is non-null whenever onViewCreated got past its
     * early return.
     */
    private InfoScannerItem mSingleModeInfoScannerItem;
    private DataManager mDataManager;
    /**
     * Posted by scanBlukiis and removed by stop. When it fires the scan time is over, so it stops
     * scanning, copies the filtered scan results into the map, and then either ends with the
     * no-device result or starts the pre-update sync.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            BlkiLog.verbose("scan over");
            stopScanBlukiis();
            setUpdateDataMap();
            BlkiLog.debug("mScanRunnable: scannedBlukiis=%d", mDeviceUpdateDataMap.size());
            if (mDeviceUpdateDataMap.isEmpty()) {
                stop(false);
            } else {
                syncBeforeUpdate();
            }
        }
    };
    private ConstraintLayout mStateHolder;
    private View mBlockStartInfo;
    private View mProgress;
    private TextView mStatusText;
    private ImageView mStatusImage;
    /**
     * The first %s is the item status name and the second is the result name, both lower-cased.
     * For example, ERROR with CONNECTION_FAILED gives
     * update_devices_item_status_error_connection_failed.
     */
    private static final String ITEM_STATUS_STRING_ID = "update_devices_item_status_%s_%s";
    /**
     * The scan timeout is this factor times the discovery duration, plus the tolerance. For
     * example, a 5 s discovery duration gives 2 × 5000 + 500 = 10500 ms.
     */
    private static final int SCANDURATION_FACTOR = 2;
    private static final int SCANDURATION_TOLERANCE = 500;  // ms
    
    /**
     * CANCELED comes from updateNextDevice when the run is no longer in UPDATE; the other values
     * come from mapping DataUpdateStatus in updateWelnovan.
     */
    private enum UpdateResult {
        SUCCESS,
        CANCELED,
        CONNECTION_FAILED,
        UPDATE_FAILED
    }

    /**
     * A run goes OFF → SCAN (bulk only) → PRESYNC → UPDATE → POSTSYNC → OFF, and stop can return
     * it to OFF from any of these.
     */
    private enum RunState {
        OFF,
        SCAN,
        PRESYNC,
        UPDATE,
        POSTSYNC
    }

    /**
     * The flag is passed through the fragment arguments so that it is still there when the
     * fragment is recreated; onCreate reads it back.
     */
    public static UpdateDevicesFragment newInstance(boolean singleMode) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SINGLE_MODE, singleMode);
        UpdateDevicesFragment fragment = new UpdateDevicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_update_devices;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_update_devices;
    }

    /**
     * A single-device screen is reported as a sub-fragment.
     */
    @Override
    public boolean isSubFragment() {
        return mSingleMode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, mSingleMode stays false, which means bulk mode.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ARG_SINGLE_MODE)) {
            mSingleMode = bundle.getBoolean(ARG_SINGLE_MODE);
            // Single mode needs an active scanner item. Without one, the fragment pops itself off
            // the back stack and shows a toast.
            if (!initSingleMode()) {
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    Toast.makeText(getActivity(), "Can't initialize Update Device View", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_update_devices, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If single-mode setup failed, nothing is initialised and mView stays null; stop checks
        // for that before touching any view.
        if (mSingleMode && mSingleModeInfoScannerItem == null) {
            return;
        }
        mView = view;

        mDataManager = WelnovanController.getInstance().getConfigDataManager();
        // Every new view starts idle, even if the fragment instance is reused.
        mRunState = RunState.OFF;
        mScanHandler = new Handler(Looper.getMainLooper());
        initControls();
        initRecyclerView();
        initBottomSheet();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen counts as a manual stop. During UPDATE the device already being
        // updated still finishes (see stop).
        stop(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing mView lets callbacks that arrive late see that there is no view; stop and
        // syncAfterUpdate check for this.
        mView = null;
        mRecyclerView = null;
        mSbRadarSensitivity = null;
        mTvRadarSensitivityValue = null;
        mTbRadarFilterText = null;
        mStateHolder = null;
        mProgress = null;
        mBtnStartUpdate = null;
        mBtnRetry = null;
        mStatusText = null;
        mStatusImage = null;
        mBlockStartInfo = null;
    }

    /**
     * Bulk mode always succeeds. Single mode succeeds only if MainReceiver holds an active item.
     */
    private boolean initSingleMode() {
        if (!mSingleMode) {
            return true;
        }
        mSingleModeInfoScannerItem = MainReceiver.getActiveInfoScannerItem();
        return mSingleModeInfoScannerItem != null;
    }

    private void initRecyclerView() {
        mRecyclerView = mView.findViewById(R.id.list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(manager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), manager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setItemAnimator(null);
        if (mSingleMode) {
            // In single mode the list stays hidden until the start click.
            mRecyclerView.setVisibility(View.INVISIBLE);
        }
        mRecyclerView.setAdapter(new Adapter(getContext()));
        updateAdapter();
    }

    /**
     * Gives the adapter a new copy of the map's values, so later changes to the map reach the list
     * only through another call here. The null check keeps this a no-op once onDestroyView has
     * cleared the list.
     */
    private void updateAdapter() {
        if (mRecyclerView == null) {
            return;
        }
        Adapter adapter = (Adapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setData(new ArrayList<>(mDeviceUpdateDataMap.values()));
        }
    }

    private void initControls() {
        // Sets up the idle layout: the start info is shown and the status area, progress bar,
        // status text and retry button are hidden until a run starts.
        mBlockStartInfo = mView.findViewById(R.id.blockStartInfo);
        mBlockStartInfo.setVisibility(View.VISIBLE);
        TextView tvStartInfo = mView.findViewById(R.id.tvStartInfo);
        if (mSingleMode) {
            tvStartInfo.setText(getString(R.string.update_devices_start_info_single, mSingleModeInfoScannerItem.getId()));
        } else {
            tvStartInfo.setText(R.string.update_devices_start_info_all);
        }

        mStateHolder = mView.findViewById(R.id.stateHolder);
        mStateHolder.setVisibility(View.GONE);
        mProgress = mView.findViewById(R.id.progressBarAll);
        mProgress.setVisibility(View.INVISIBLE);
        mStatusText = mView.findViewById(R.id.tvStatusAll);
        mStatusText.setVisibility(View.GONE);
        mStatusImage = mView.findViewById(R.id.ivStatusAll);
        mStatusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.outline_sync_24));

        mBtnStartUpdate = mView.findViewById(R.id.btnStartUpdate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TextViewCompat.setCompoundDrawableTintList(mBtnStartUpdate, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.blki_white)));
        }
        // A single handler serves as both start and stop, chosen by mRunState; any state other
        // than OFF means a manual stop.
        mBtnStartUpdate.setOnClickListener(v ->  {
            if (mRunState.equals(RunState.OFF)) {
                mCloudSyncFailed = false;
                // Bulk mode empties the map, which is refilled when the scan ends; single mode
                // rebuilds it with the one device in WAITING.
                resetUpdateDataMap();
                updateAdapter();
                mBlockStartInfo.setVisibility(View.GONE);
                mStateHolder.setVisibility(View.VISIBLE);    
                mStatusText.setVisibility(View.VISIBLE);
                mStatusImage.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.VISIBLE);    
                mBtnRetry.setEnabled(false);
                mBtnRetry.setVisibility(View.GONE);
                mBtnStartUpdate.setText(R.string.update_devices_btn_stop);
                // Single mode skips the scan and goes straight to the pre-update sync with the
                // known device.
                if (mSingleMode) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    DeviceUpdateData item = mDeviceUpdateDataMap.get(mSingleModeInfoScannerItem.getId());
                    if (item != null) {
                        item.statusText = R.string.update_devices_item_status_waiting;
                    }
                    syncBeforeUpdate();
                } else {
                    scanBlukiis();
                }
            } else {
                stop(true);
            }
        });
        mBtnRetry = mView.findViewById(R.id.btnRetry);
        mBtnRetry.setVisibility(View.GONE);
        // The retry button becomes visible and enabled only from showFinalResult, when the summary
        // is WARNING or ERROR.
        mBtnRetry.setOnClickListener(v ->  {
            retryUpdate();
        });
    }

    private void initBottomSheet() {
        // A saved non-empty filter word opens the bottom sheet expanded.
        String filterText = preferences.getRadarFilterWord();
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(mView.findViewById(R.id.bottom_sheet));
        // Single mode does no scan, so the filter sheet is hidden and its seek bar and filter
        // fields stay null.
        if (mSingleMode) {
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            behavior.setState(filterText != null && !filterText.isEmpty() ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);

            mTvRadarSensitivityValue = mView.findViewById(R.id.textViewRadarSensitivityValue);
            mSbRadarSensitivity = mView.findViewById(R.id.seekBarRadarSensitivity);
            int maxRssi = context.getResources().getInteger(R.integer.default_rssi_max);
            int minRssi = context.getResources().getInteger(R.integer.default_rssi_min);
            // The bar runs from 0 to maxRssi − minRssi. For example, with a max of −30 and a min
            // of −100 it spans 0..70.
            mSbRadarSensitivity.setMax((minRssi - maxRssi) * -1);
            int progress = Math.abs(preferences.getInfoCloudSensitivity());
            // Converts the stored sensitivity into a bar position. With a max of −30, a stored −60
            // gives 60 + (−30) = 30.
            mSbRadarSensitivity.setProgress(progress + maxRssi);
            mTvRadarSensitivityValue.setText(String.format(getString(R.string.scan_filter_bottom_sheet_rssi_value), progress * -1));
            BlkiLog.debug("Setting bar to: progress=%d", progress);

            mSbRadarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                // Equal to the maxRssi resource, which anchors the conversion between bar position
                // and sensitivity.
                private final int seekBarMax = context.getResources().getInteger(R.integer.default_rssi_max);

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    mTvRadarSensitivityValue.setText(String.format(getString(R.string.scan_filter_bottom_sheet_rssi_value), calcProgress(progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    handleValueChange(seekBar.getProgress());
                }

                private void handleValueChange(int barValue) {
                    int progress = calcProgress(barValue);
                    preferences.setInfoCloudSensitivity(progress);
                    mTvRadarSensitivityValue.setText(String.format(getString(R.string.scan_filter_bottom_sheet_rssi_value), progress));
                    BlkiLog.info("Writing Seekbar Value to Preferences: progress=%d", progress);
                }

                // Reverses the mapping on 305. With a max of −30, bar position 30 gives (30 −
                // (−30)) × −1 = −60.
                private int calcProgress(int barValue) {
                    return  (barValue - seekBarMax) * -1;
                }
            });


            mTbRadarFilterText = mView.findViewById(R.id.radarFilterText);
            mTbRadarFilterText.addTextChangedListener(new TextWatcher() {
                private final long minimumInterval = 100;
                private long lastInput = 0;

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

                // Writes the word and calls update() if no earlier input is recorded or if more
                // than minimumInterval ms of uptime have passed since it.
                private void debounce(String text) {
                    long now = SystemClock.uptimeMillis();
                    if (lastInput == 0 || now - lastInput > minimumInterval) {
                        preferences.setRadarFilterWord(text);
                        update();
                    }
                }
            });
            // Setting the saved text fires onTextChanged, so the word is written back once and
            // update() runs.
            if (filterText != null) {
                mTbRadarFilterText.setText(filterText);
            }

            // The sort-by-RSSI control from the shared bottom-sheet layout is not used here, so it
            // is hidden.
            mView.findViewById(R.id.switchSortByRssi).setVisibility(View.GONE);
            mView.findViewById(R.id.textViewSortByRssi).setVisibility(View.GONE);
        }
    }

    /**
     * manually selects the cancel texts in showFinalResult and, during UPDATE, a delayed wind-down
     * instead of an immediate finish.
     */
    private void stop(boolean manually) {
        // Cancelling the pending timeout stops mScanRunnable from starting a sync after the stop.
        if (mRunState.equals(RunState.SCAN)) {
            resetScanHandler();
            stopScanBlukiis();
        }
        // Without a view, because it was destroyed or never initialised, only the state is reset.
        if (mView == null) {
            mRunState = RunState.OFF;
            return;
        }
        // OFF with a disabled button means a manual stop during UPDATE is still winding down. A
        // second stop, for example from onPause, must not show a result early.
        if (mRunState.equals(RunState.OFF) && !mBtnStartUpdate.isEnabled()) {
            return;
        }
        // This only sets OFF and waits. updateNextDevice marks each remaining device CANCELED, the
        // current device finishes, and when the post-sync completes it calls stop(false), which
        // re-enables the button and shows the result.
        if (mRunState.equals(RunState.UPDATE) && manually) {
            mBtnStartUpdate.setEnabled(false);
            mStatusText.setText(R.string.update_devices_btn_stopping);
        } else {
            mBtnStartUpdate.setEnabled(true);
            mBtnStartUpdate.setText(R.string.update_devices_btn_start_new);
            // Every other case finishes at once. A sync that completes later is ignored, because
            // the state is then OFF.
            showFinalResult(manually);
        }
        mRunState = RunState.OFF;
    }

    private void scanBlukiis() {
        BlkiLog.verbose("scanBlukiis");
        mRunState = RunState.SCAN;
        mStatusText.setText(R.string.update_devices_status_loading_scan);
        // The scan is started by broadcast. Its results are read from MainReceiver when
        // mScanRunnable fires.
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_START_SCAN");
        // The preference is in seconds; postDelayed needs milliseconds.
        int duration = preferences.getDiscoveryIntervalDuration() * 1000;
        int scanTimeout = SCANDURATION_FACTOR * duration + SCANDURATION_TOLERANCE;   // use 2 * discoveryDuration as max scan time
        mScanHandler.postDelayed(this.mScanRunnable, scanTimeout);
    }

    private void stopScanBlukiis() {
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_STOP_SCAN");
    }

    /**
     * Before API 29, removeCallbacks is called without a check; it does nothing when no callback
     * is posted.
     */
    private void resetScanHandler() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // hasCallbacks is not available before API 29
            mScanHandler.removeCallbacks(mScanRunnable);
            return;
        }
        if (mScanHandler.hasCallbacks(mScanRunnable)) {
            BlkiLog.debug("resetScanHandler");
            mScanHandler.removeCallbacks(mScanRunnable);
        }
    }

    /**
     * Single mode adds one entry built from the active item. Bulk mode adds only filtered items
     * with a valid id. put replaces any entry with the same id, resetting it to WAITING.
     */
    private void setUpdateDataMap() {
        if (mSingleMode) {
            mDeviceUpdateDataMap.put(mSingleModeInfoScannerItem.getId(), new DeviceUpdateData(mSingleModeInfoScannerItem.getId(), mSingleModeInfoScannerItem.getDiscoveryData(), DeviceUpdateStatus.WAITING, R.string.update_devices_item_status_waiting));
        } else {
            for (InfoScannerItem infoScannerItem : MainReceiver.getInfoScannerItemList()) {
                if (infoScannerItem.isFiltered() && BeaconValidator.isValidId(infoScannerItem.getId())) {
                    mDeviceUpdateDataMap.put(infoScannerItem.getId(), new DeviceUpdateData(infoScannerItem.getId(), infoScannerItem.getDiscoveryData(), DeviceUpdateStatus.WAITING, R.string.update_devices_item_status_waiting));
                }
            }
        }
    }

    private void resetUpdateDataMap() {
        if (mSingleMode) {
            setUpdateDataMap();
        } else {
            mDeviceUpdateDataMap.clear();
        }
    }

    /**
     * Sends every id now in the map. The reply is handled by the PRESYNC branch of
     * onSynchronizeDone.
     */
    private void syncBeforeUpdate() {
        BlkiLog.debug("syncBeforeUpdate");
        mRunState = RunState.PRESYNC;
        mStatusText.setText(R.string.update_devices_status_loading_presync);
        Bundle data = new Bundle();
        ArrayList<String> list = new ArrayList<>(mDeviceUpdateDataMap.keySet());
        data.putStringArrayList("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", list);
        data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC_WELNOVAN_ID_ADD_EXISTING", true);
        data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC_SHOWSTATUS", false);
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", data);
    }

    /**
     * It is reached from update callbacks that can arrive after onDestroyView, which is why the
     * views are touched only when mView is set. This sync sends no id list.
     */
    private void syncAfterUpdate() {
        BlkiLog.debug("syncAfterUpdate");
        mRunState = RunState.POSTSYNC;
        if (mView != null) {
            mStatusText.setText(R.string.update_devices_status_loading_postsync);
            mProgress.setVisibility(View.VISIBLE);
        }
        Bundle data = new Bundle();
        data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC_SHOWSTATUS", false);
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", data);
    }

    @Override
    public void onSynchronizeDone(String status) {
        BlkiLog.debug("onSynchronizeDone: runState=%s, syncFailed=%b", mRunState.name(), mCloudSyncFailed);
        if (mRunState.equals(RunState.PRESYNC)) {
            // A copy of the keys lets the loop remove entries from the map without breaking the
            // iteration.
            final List<String> welnovanIds = new ArrayList<>(mDeviceUpdateDataMap.keySet());
            for (String welnovanId : welnovanIds) {
                WelnovanData welnovanData = mDataManager.getWelnovanData(welnovanId);
                // A device is dropped if it has no data, if its sync state is not DATA, or if it
                // is already up to date while the preference says to skip such devices.
                if (    welnovanData == null ||
                        !welnovanData.getSyncState().equals(WelnovanDataSyncStatus.DATA) ||
                        (welnovanData.isDeviceUpToDate() && preferences.isDataUpdateSkippingUptodateItems())) {
                    mDeviceUpdateDataMap.remove(welnovanId);
                }
            }
            BlkiLog.debug("syncBeforeUpdate syncedWelnovanIds=%d", mDeviceUpdateDataMap.size());
            // stop(false) with an empty map shows the "no welnovan" result instead of starting an
            // update.
            if (mDeviceUpdateDataMap.isEmpty()) {
                stop(false);
                return;
            }
            mProgress.setVisibility(View.INVISIBLE);
            updateDevices();
            return;
        }
        // The post-update sync finishing completes the run. In any other state, such as OFF after
        // a manual stop, the reply is ignored.
        if (mRunState.equals(RunState.POSTSYNC)) {
            stop(false);
        }
    }

    @Override
    public void onCloudError() {
        BlkiLog.debug("onCloudError");
        mCloudSyncFailed = true;
        onSynchronizeDone(null);
    }

    private void updateDevices() {
        mRunState = RunState.UPDATE;
        mStatusText.setText(R.string.update_devices_status_loading_update);
        mProgress.setVisibility(View.VISIBLE);
        updateNextDevice(mDeviceUpdateDataMap.keySet().iterator());
    }

    /**
     * Runs again only the devices in ERROR or WARNING. It iterates a separate map's keys, but
     * updateNextDevice reads and writes the entries of mDeviceUpdateDataMap, which are the same
     * objects.
     */
    private void retryUpdate() {
        mRunState = RunState.UPDATE;
        mBtnStartUpdate.setText(R.string.update_devices_btn_stop);
        mStatusText.setText(R.string.update_devices_status_loading_update);
        mStatusImage.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        Map<String, DeviceUpdateData> failedDeviceUpdateDataMap = new HashMap<>();

        for (DeviceUpdateData itemData : mDeviceUpdateDataMap.values()) {
            if (itemData.status == DeviceUpdateStatus.ERROR || itemData.status == DeviceUpdateStatus.WARNING) {
                failedDeviceUpdateDataMap.put(itemData.id, itemData);
            }
        }
        BlkiLog.debug("failedDevices: %d", failedDeviceUpdateDataMap.size());
        updateNextDevice(failedDeviceUpdateDataMap.keySet().iterator());
        mBtnRetry.setEnabled(false);
    }

    /**
     * Each device's completion callback calls this again with the same iterator. When the iterator
     * is empty, the post-update sync starts.
     */
    private void updateNextDevice(Iterator<String> iterator) {
        BlkiLog.debug("updateDevices");
        if (!iterator.hasNext()) {
            BlkiLog.debug("updateNextDevice: finished");
            syncAfterUpdate();
            return;
        }
        String welnovanId = iterator.next();
        BlkiLog.debug("updateNextDevice: welnovan=%s", welnovanId);
        DeviceUpdateData itemData = mDeviceUpdateDataMap.get(welnovanId);
        // A missing entry ends the whole loop and jumps to the post-sync, leaving any later
        // devices untouched.
        if (itemData == null) {
            BlkiLog.error("updateNextDevice: data item error");
            syncAfterUpdate();
            return;
        }
        itemData.status = DeviceUpdateStatus.RUNNING;
        itemData.statusText = R.string.update_devices_item_status_updating;
        updateAdapter();
        // Once a manual stop has left UPDATE, each remaining device is marked CANCELED without
        // being connected.
        if (mRunState.equals(RunState.UPDATE)) {
            updateWelnovan(itemData, iterator, false);
        } else {
            updateDeviceResult(welnovanId, UpdateResult.CANCELED);
            updateNextDevice(iterator);
        }
    }

    /**
     * retry is false on the first attempt, so any non-success result gets exactly one second try
     * before it is recorded.
     */
    private void updateWelnovan(DeviceUpdateData itemData, Iterator<String> iterator, boolean retry) {
        WelnovanConnector welnovanConnector;
        try {
            welnovanConnector = WelnovanConnector.createValidWelnovanConnector(itemData.discoveryData, application);
        } catch (Exception e) {
            BlkiLog.error("updateWelnovan.error", e);
            updateDeviceResult(itemData.id, UpdateResult.UPDATE_FAILED);
            updateNextDevice(iterator);
            return;
        }
        Welnovan welnovan = welnovanConnector.getWelnovan();
        welnovan.setConnectionTimeout(context.getResources().getInteger(R.integer.default_connection_timeout));
        welnovan.updateData(new DataUpdateListener() {
                @Override
            public void onDataUpdateDone(DataUpdateStatus status, List<WelnovanAction> performedActions, List<WelnovanAction> failedActions) {
                UpdateResult result;
                // Success and UpToDate both count as SUCCESS, ErrorConnectionFailed keeps its own
                // result, and every other status becomes UPDATE_FAILED.
                switch (status) {
                    case Success:
                    case UpToDate:
                        result = UpdateResult.SUCCESS;
                        break;
                    case ErrorConnectionFailed:
                        result = UpdateResult.CONNECTION_FAILED;
                        break;
                    default:
                        result = UpdateResult.UPDATE_FAILED;
                        break;
                }
                // On success the device's config data is saved by broadcast, with EXTRA_SYNC set
                // to false.
                if (result.equals(UpdateResult.SUCCESS)) {
                    Bundle data = new Bundle();
                    data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC", false);
                    data.putString("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", itemData.id);
                    application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SAVE_CONFIGDATA", data);
                } else {
                    if (!retry) {
                        BlkiLog.warn("updateWelnovan failed with Error= %s => do second try", result.name());
                        // The second try reuses the same iterator; the result is recorded and the
                        // loop advances only from that try's callback.
                        updateWelnovan(itemData, iterator, true);
                        return;
                    }
                }
                updateDeviceResult(itemData.id, result);
                updateNextDevice(iterator);
            }
        });
    }

    /**
     * Success gives SUCCESS. Otherwise the status becomes WARNING if the data manager reports the
     * device up to date, or ERROR if not. With no data the status stays as it was, for example
     * RUNNING.
     */
    private void updateDeviceResult(String welnovanId, UpdateResult result) {
        DeviceUpdateData itemData = mDeviceUpdateDataMap.get(welnovanId);
        if (itemData != null) {
            if (result.equals(UpdateResult.SUCCESS)) {
                itemData.status = DeviceUpdateStatus.SUCCESS;
                itemData.statusText = R.string.update_devices_item_status_success;
            } else {
                WelnovanData welnovanData = mDataManager.getWelnovanData(welnovanId);
                if (welnovanData != null) {
                    if (welnovanData.isDeviceUpToDate()) {
                        itemData.status = DeviceUpdateStatus.WARNING;
                    } else {
                        itemData.status = DeviceUpdateStatus.ERROR;
                    }
                }
                String statusText = String.format(Locale.getDefault(), ITEM_STATUS_STRING_ID, itemData.status.name().toLowerCase(), result.name().toLowerCase());
                // The string id is built from the status and result names; getIdentifier returns 0
                // when no such resource exists.
                itemData.statusText = context.getResources().getIdentifier(statusText, "string", context.getPackageName());
            }
            BlkiLog.debug("updateDeviceResult: %s; status=%s, updateResult=%s", welnovanId, itemData.status.name(), result.name());
            updateAdapter();
        }
    }

    /**
     * Icon d and tint d2 start at the no-issue defaults. With entries, d1 holds the summary's tint
     * and is copied into d2.
     */
    private void showFinalResult(boolean manual) {
        String statusText = getString(R.string.update_devices_status_finish_success);
        int d = R.drawable.outline_check_circle_24;
        int d2 = R.color.blki_night_grey;
        if (!mDeviceUpdateDataMap.isEmpty()) {
            int d1 = R.color.blki_g400;
            DeviceUpdateStatus summaryStatus = DeviceUpdateStatus.SUCCESS;
            // Any ERROR wins and ends the loop; otherwise any WARNING wins. Devices still WAITING
            // or RUNNING leave the summary at SUCCESS.
            for (DeviceUpdateData itemData : mDeviceUpdateDataMap.values()) {
                if (itemData.status.equals(DeviceUpdateStatus.ERROR)) {
                    summaryStatus = DeviceUpdateStatus.ERROR;
                    break;
                }
                if (summaryStatus.equals(DeviceUpdateStatus.SUCCESS) && itemData.status.equals(DeviceUpdateStatus.WARNING)) {
                    summaryStatus = DeviceUpdateStatus.WARNING;
                }
            }
            switch (summaryStatus) {
                case SUCCESS:
                    break;
                case RUNNING:
                    break;
                case WAITING:
                    break;
                case WARNING:
                    d = R.drawable.outline_error_24;
                    d1 = R.color.blki_night_grey;
                        statusText = manual
                                ? getString(R.string.update_devices_status_cancel_warning)
                                : getString(R.string.update_devices_status_finish_warning);
                    break;
                case ERROR:
                    d = R.drawable.outline_highlight_off_24;
                    d1 = R.color.blki_y400;
                        statusText = manual
                                ? getString(R.string.update_devices_status_cancel_error)
                                : getString(R.string.update_devices_status_finish_error);
                    break;
            }
            // Retry is offered only for a WARNING or ERROR summary.
            if (summaryStatus == DeviceUpdateStatus.WARNING || summaryStatus == DeviceUpdateStatus.ERROR) {
                mBtnRetry.setVisibility(View.VISIBLE);
                mBtnRetry.setEnabled(true);
            }
            d2 = d1;
        } else {
            // With an empty map, a manual stop shows the cancel text with the error icon in the
            // default grey, and a finished run shows the finish text with the check icon in the
            // green tint.
            if (manual) {
                statusText = getString(R.string.update_devices_status_cancel_no_welnovan);
                d = R.drawable.outline_error_24;
            } else {
                statusText = getString(R.string.update_devices_status_finish_no_welnovan);
                d2 = R.color.blki_g400;
            }
        }
        mStatusText.setText(statusText);
        mStatusImage.setVisibility(View.VISIBLE);
        mStatusImage.setImageDrawable(ContextCompat.getDrawable(context, d));
        ImageViewCompat.setImageTintList(mStatusImage, ColorStateList.valueOf(ContextCompat.getColor(context, d2)));
        mProgress.setVisibility(View.INVISIBLE);
    }
}
