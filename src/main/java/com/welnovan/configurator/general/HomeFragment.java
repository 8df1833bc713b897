/*
 * Shows either the scanned-device list or, when data monitoring is set in preferences, a live log
 * of WelnovanLogger records, with an RSSI threshold seek bar and a filter word stored through
 * SharedPreferencesEditor. Changing either control writes the preference and calls update, which
 * on the UI thread builds the RecyclerView and adapter on the first call after a new view and
 * later only refreshes items. In monitoring mode, switchMonitoring attaches a listener that
 * filters each LogData by the same threshold and word and hands its JSON to a background task,
 * which appends it to a capped HTML text shown in a TextView.
 */
package com.welnovan.configurator.general;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.datalog.WelnovanLogger;
import com.welnovan.sdk.datalog.LogData;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;

public class HomeFragment extends FragmentWrapper {

    private static final Logger logger = new Logger(HomeFragment.class);


    // for recyce list
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    View view;

    HomeScannerAdapter adapter;
    FloatingActionButton fabMonitoring;
    /**
     * True while onWelnovanLoggerListener is registered with WelnovanLogger; the fab flips it in
     * monitoring mode.
     */
    private boolean monitoringOn;
    /**
     * Accumulated log as HTML, one "<br/>"-terminated entry per line; the background tasks change
     * it only while holding the fragment's lock.
     */
    private String monitoringViewText;
    private static final int MONITORLOGSMAXLINES = 200;

    private SeekBar seekBarRadarSensitivity;
    private TextView textViewRadarSensitivityValue;
    private EditText editTextRadarFilterText;

    private Context mContext;
    private final Gson gson = new Gson();
    private SharedPreferencesEditor sharedPrefEditor = new SharedPreferencesEditor();

    /**
     * Called for each LogData while monitoring is on. The filter word is matched
     * case-insensitively against the device name followed by the address with colons removed, so
     * name "Tag" and address "AA:BB:CC" give "TagAABBCC", which the word "aabb" matches. Passing
     * records are appended as JSON.
     */
    WelnovanLogger.OnWelnovanLoggerListener onWelnovanLoggerListener = new WelnovanLogger.OnWelnovanLoggerListener() {
        @Override
        public void onLog(LogData logData) {
            StringBuilder deviceAddressBuilder = new StringBuilder();
            if(logData.getDeviceName() != null) {
                deviceAddressBuilder.append(logData.getDeviceName());
            }
            if(logData.getDeviceAddress() != null) {
                deviceAddressBuilder.append(logData.getDeviceAddress().replace(":", ""));
            }
            if (sharedPrefEditor.getRadarFilterWord() != null &&
                !deviceAddressBuilder.toString().toLowerCase().contains(sharedPrefEditor.getRadarFilterWord().toLowerCase())) {
                return;
            }
            // With a stored sensitivity of -70, a record at -80 is dropped and one at -60 is kept.
            if (logData.getRssi() < sharedPrefEditor.getInfoCloudSensitivity()) return;
            addToMonitoring(gson.toJson(logData));
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        logger.debug("onCreateView");
        view = inflater.inflate(R.layout.fragment_home, container, false);
        seekBarRadarSensitivity = view.findViewById(R.id.seekBarRadarSensitivity);
        textViewRadarSensitivityValue = view.findViewById(R.id.textViewRadarSensitivityValue);
        editTextRadarFilterText = view.findViewById(R.id.radarFilterText);
        // Each text change goes through debounce, which stores the word in preferences and calls
        // update so the list follows the filter as it is typed.
        editTextRadarFilterText.addTextChangedListener(new TextWatcher() {

            private long lastInput = 0;
            final private long minimumInterval = 100;

            private void debounce(String text) {
                long currentInput = SystemClock.uptimeMillis();
                if (this.lastInput == 0 || currentInput - this.lastInput > this.minimumInterval) {
                    sharedPrefEditor.setRadarFilterWord(text);
                    update();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                debounce(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        fabMonitoring = view.findViewById(R.id.fab_monitoring);
        final ScrollView scrollView = view.findViewById(R.id.scrollViewMonitoring);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Monitoring mode replaces the list with the log view and starts listening at once; the
        // fab then pauses and resumes it. In list mode the listener is detached and
        // pull-to-refresh broadcasts a cache reset instead.
        if (sharedPrefEditor.isDataMonitoring()) {
            if (fabMonitoring != null) fabMonitoring.setVisibility(View.VISIBLE);
            if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout != null ) swipeRefreshLayout.setVisibility(View.GONE);

            switchMonitoring(true);
            fabMonitoring.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchMonitoring(!monitoringOn);
                }
            });
        } else {
            switchMonitoring(false);
            if (fabMonitoring != null) fabMonitoring.setVisibility(View.GONE);
            if (scrollView != null) scrollView.setVisibility(View.GONE);
            if (swipeRefreshLayout != null ) swipeRefreshLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_RESET_CACHE", null);
                        }
                    }
            );
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView");
        super.onDestroyView();
        // Unregisters the listener from the WelnovanLogger singleton so no records reach this
        // fragment after its view is gone; nulling recyclerView and adapter makes the next update
        // rebuild them against the new view.
        switchMonitoring(false);
        recyclerView = null;
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
        // Both preferences are read again on each resume, and setSeekbar attaches the seek bar's
        // change listener.
        setSeekbar();
        setFilterToPrefValue();
    }

    @Override
    public void onPause() {
        logger.debug("onPause" );
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.info("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        update();
    }

    @Override
    public void update() {
        logger.info("update");
        Activity activity = getActivity();
        if (activity == null) {
            logger.info("update.error: Activity is null");
            return;
        }

        // Callers include the seek bar and text watcher callbacks, so the view work is posted to
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View cView = getView();
                if (cView != null) {
                    // The list and adapter are built on the first update after each new view. Later
                    // calls only refresh the items.
                    if (recyclerView == null || adapter == null) {
                        recyclerView = cView.findViewById(R.id.scanner_list);
                        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        recyclerView.setItemViewCacheSize(150);
                        recyclerView.setDrawingCacheEnabled(true);
                        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                        recyclerView.setItemAnimator(null); // disable adapter animations
                        adapter = new HomeScannerAdapter(mContext);
                        // Lets the pool keep up to 300 recycled holders of the view type at
                        // position 0.
                        recyclerView.getRecycledViewPool().setMaxRecycledViews(adapter.getItemViewType(0), 300);
                        recyclerView.setAdapter(adapter);
                    }
                    else {
                        try {
                            adapter.updateItems();
                        } catch (ConcurrentModificationException | IllegalArgumentException e ) {
                            logger.error("An error occurred: " + e.toString());
                        }
                    }
                }
                // Runs even when there is no view, ending any pull-to-refresh spinner started in
                // list mode.
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public String getTitle(){
        return mContext.getString(R.string.fragment_title_home);
    }

    @Override
    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public boolean onActivityCreateOptionsMenu(MainActivity mainActivity, Menu menu){
        final MenuItem mi_reset = menu.findItem(R.id.action_reset);
        final MenuItem mi_sync = menu.findItem(R.id.action_sync);
        mi_reset.setVisible(true);
        // The sync item is shown only while logged in; it is disabled during a sync, and its title
        // gives precedence to a running sync, then modified config data, then done.
        if (sharedPrefEditor.isLoginState()) {
            mi_sync.setVisible(true);
            mi_sync.setEnabled(!mainActivity.isSynchronizing());
            mi_sync.setIcon(sharedPrefEditor.isLoginConfigDataModified() ? R.drawable.ic_cloud_upload_white_24dp : R.drawable.ic_cloud_sync_white_24dp);
            mi_sync.setTitle(mainActivity.isSynchronizing() ? R.string.action_bar_sync_running : (sharedPrefEditor.isLoginConfigDataModified() ? R.string.action_bar_sync_modified : R.string.action_bar_sync_done));

            // Same precedence as the title: dark grey while synchronizing, else yellow when config
            // data is modified, else white.
            int color = mainActivity.isSynchronizing() ? R.color.welnovan_darkgrey : (sharedPrefEditor.isLoginConfigDataModified() ? R.color.welnovan_yellow : R.color.welnovan_white);
            Drawable normalDrawable = mi_sync.getIcon();
            if (normalDrawable != null) {
                // mutate the drawable so only it will be affected by the color filter
                normalDrawable.mutate();
                normalDrawable.setColorFilter(mContext.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
            }
        } else {
            mi_sync.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onActivityOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_reset:
                ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_RESET_CACHE", null);
                break;
            case R.id.action_sync:
                // These two extras ask the sync to load data and to show its status.
                Bundle bd1 = new Bundle();
                bd1.putBoolean("com.welnovan.configurator.EXTRA_SYNC_LOADDATA", true);
                bd1.putBoolean("com.welnovan.configurator.EXTRA_SYNC_SHOWSTATUS", true);
                ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SYNCHRONIZE", bd1);
                break;
            default:
                break;
        }
        return true ;
    }

    /**
     * The max set here is replaced at once by setSeekBarToPrefValue.
     */
    private void setSeekbar() {
        int maxRssi = getContext().getResources().getInteger(R.integer.default_rssi_min);
        seekBarRadarSensitivity.setMax(maxRssi* -1);
        setSeekBarToPrefValue ();
        registerOnChangeListener();
    }

    /**
     * Maps the stored sensitivity to a bar position from 0 to barMax, where barMax =
     * default_rssi_max - default_rssi_min. With default_rssi_max -30 and default_rssi_min -100,
     * barMax is 70, and a stored -70 gives progress -30 + 70 = 40; calcProgress in the listener
     * maps 40 back to -70.
     */
    private void setSeekBarToPrefValue () {
        int minRssi  = getContext().getResources().getInteger(R.integer.default_rssi_max);
        int maxRssi = getContext().getResources().getInteger(R.integer.default_rssi_min);
        int barMax = (maxRssi - minRssi) * -1;
        seekBarRadarSensitivity.setMax(barMax);

        int value = Math.abs(sharedPrefEditor.getInfoCloudSensitivity());
        int seekBarValue = minRssi + value;
        seekBarRadarSensitivity.setProgress(seekBarValue);
        textViewRadarSensitivityValue.setText(String.format(getString(R.string.radar_prefix_rssi), value * -1));
        logger.info("Setting bar to: " + value);
    }

    /**
     * Only a stored word is written back, with the cursor placed at its end; setText also fires
     * the text watcher, which stores the same word again and calls update.
     */
    private void setFilterToPrefValue() {
        String filter = sharedPrefEditor.getRadarFilterWord();
        if (filter != null) {
            editTextRadarFilterText.setText(filter);
            editTextRadarFilterText.setSelection(filter.length());
        }
    }


    /**
     * The label follows the thumb while dragging, but the preference is written and the list
     * updated only when the touch stops.
     */
    private void registerOnChangeListener() {
        seekBarRadarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long lastClick = 0;
            final private long minimumInterval = 100;
            private int seekBarMax = getContext().getResources().getInteger(R.integer.default_rssi_max);

            private void debounce(int progress) {
                long lastTouch = SystemClock.uptimeMillis();
                if (this.lastClick == 0 || lastTouch - this.lastClick > this.minimumInterval) {
                    handleValueChange(progress);
                }
                this.lastClick = lastTouch;
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewRadarSensitivityValue.setText(String.format(getString(R.string.radar_prefix_rssi), calcProgress(progress)));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handleValueChange(seekBar.getProgress());
            }

            private void handleValueChange(int progress) {
                int seekBarValue = calcProgress(progress);
                sharedPrefEditor.setInfoCloudSensitivity(seekBarValue);
                textViewRadarSensitivityValue.setText(String.format(getString(R.string.radar_prefix_rssi), seekBarValue));
                logger.info("Writing Seekbar Value to Preferences: " + seekBarValue);
                update();
            }

            private int calcProgress(int progress) {
                // Inverse of setSeekBarToPrefValue's mapping: sensitivity = default_rssi_max -
                // progress, so progress 0 gives default_rssi_max and higher progress gives a lower
                // threshold.
                return (progress - this.seekBarMax) * -1;
            }
        });
    }

    /**
     * Registering null removes this fragment's listener; the fab shows pause while running and
     * play while stopped. fabMonitoring is used without a null check, so the layout must contain
     * it.
     */
    private void switchMonitoring(boolean enable) {
        monitoringOn = enable;
        WelnovanLogger.getInstance().setOnWelnovanLoggerListener(monitoringOn ? onWelnovanLoggerListener : null);
        fabMonitoring.setImageResource(monitoringOn ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_white_24dp);
    }

    /**
     * Entries that arrive after the view is gone are dropped. Each entry gets its own task on the
     * thread pool, so several may run at once.
     */
    private void addToMonitoring(String text) {
        if (view == null) return;

        // run as background task
        new AddToMonitoringTask(this, text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the fragment only weakly so a pending task does not keep a destroyed fragment alive;
     * it does nothing once the fragment has been collected.
     */
    private static class AddToMonitoringTask extends AsyncTask<String, Void, Spanned> {
        private WeakReference<HomeFragment> ref;
        private String text;

        AddToMonitoringTask(HomeFragment whFragm, String text) {
            this.ref = new WeakReference<HomeFragment>(whFragm);
            this.text = text;
        }

        @Override
        protected Spanned doInBackground(String... bytes) {
            HomeFragment mF = this.ref.get();
            if (mF == null) return null;
            logger.info("addToMonitoring" );
            // The lock is needed because tasks run in parallel on THREAD_POOL_EXECUTOR and each
            // one reads, changes and writes monitoringViewText.
            synchronized (mF) {
            if (mF.monitoringViewText == null) mF.monitoringViewText = "";
            if (this.text != null && !this.text.isEmpty()) {
                // Each entry starts with the local time to the millisecond, e.g. "14:03:07.250",
                // followed by three non-breaking spaces and the JSON.
                String logTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                mF.monitoringViewText += logTime + "&nbsp;&nbsp;&nbsp;" + this.text + "<br/>";
            }
            // truncate down to MONITORLOGSMAXLINES lines
            int overlines = mF.monitoringViewText.split("<br/>").length - MONITORLOGSMAXLINES;
            // split drops trailing empty strings, so n "<br/>"-terminated entries count as n; with
            // 203 entries overlines is 3 and the loop cuts through the third "<br/>", leaving the
            // newest 200.
            if (overlines > 0) {
                logger.info("addToMonitoring: truncate first " + overlines + " lines");
                String subText = mF.monitoringViewText;
                int indPos = subText.indexOf("<br/>");
                while (overlines>0 && indPos >= 0) {
                    subText = subText.substring(indPos+"<br/>".length());
                    indPos = subText.indexOf("<br/>");
                    overlines--;
                }
                mF.monitoringViewText = subText;
            }
            logger.info("addToMonitoring: convert Html");
            // fromHtml turns the "&nbsp;" and "<br/>" markup into spaces and line breaks. The JSON
            // text is read as HTML too.
            return Html.fromHtml(mF.monitoringViewText);
            }
        }

        @Override
        protected void onPostExecute(final Spanned spMonitText) {
            logger.info("addToMonitoring: start UiThread " );
            HomeFragment mF = this.ref.get();
            // The fragment may be collected or its view destroyed while the task ran; either way
            // the result is discarded.
            if (mF == null || mF.view == null) return;
            final TextView textView = mF.view.findViewById(R.id.textViewMonitoring);
            if (textView != null) {
                textView.setText(spMonitText);
                logger.info("addToMonitoring: update TextView" );
            } else
                logger.error ("Logging to Monitoring Textview failed");

            final ScrollView scrollView = mF.view.findViewById(R.id.scrollViewMonitoring);
            // Posted so the scroll runs after the TextView has taken the new text, keeping the
            // newest entry in view.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }
}
