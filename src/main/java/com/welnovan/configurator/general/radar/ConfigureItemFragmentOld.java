/*
 * Connects to one discovered Bluetooth device, reads every parameter the device reports as
 * supported, shows each value in an editable row, and writes a row back when its button is
 * pressed. Setup runs through initialize, onCreateView and connectDevice. onWelnovanConnected then
 * calls readAllValues, whose init methods show or hide rows by device type, capability and mode
 * flags, and issue read requests. Every read, write or notification reply reaches
 * handleResponseListener, which maps the action to a handler name and calls that handler by
 * reflection to refill the row and enable its buttons. Shared state is the inflated view mView,
 * the mode flags, the Eddystone lock flag and per-row view tags that mark rows already set up.
 */
package com.welnovan.configurator.general.radar;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.configurator.model.ConfigureItemAction;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.util.DayTimePickerDialog;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.DisconnectReason;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import com.welnovan.sdk.config.datatype.ConnectionParameter;
import com.welnovan.sdk.config.datatype.CurrentConnectionParameter;
import com.welnovan.sdk.config.datatype.EddystoneTxPowerLevels;
import com.welnovan.sdk.config.datatype.EddystoneUID;
import com.welnovan.sdk.config.datatype.IBeacon;
import com.welnovan.sdk.config.datatype.SmartBeaconSettings;
import com.welnovan.sdk.config.datatype.StateCounter;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@Deprecated
public class ConfigureItemFragmentOld extends WelnovanConnectorFragment {

    /**
     * Format for a string resource name. getStatusText fills it with a ResponseStatus name and
     * resolves the result at run time, so each status that can be reported needs a string resource
     * of exactly that name.
     */
    private static final String REQUEST_STATUS_STRING_ID = "configure_error_code_%s";
    /**
     * Bit in the SmartBeacon selected-frames mask for the fixed iBeacon frame. It sits apart from
     * the bits 0x01, 0x02, 0x04 and 0x10 used for frames 1 to 3 and iBeacon, so reading and
     * building the mask never mixes them up.
     */
    private static final int SMARTBEACON_FRAME_FIXED_IBEACON = 0x80;
    /**
     * View tag set on a row once its spinner adapter, listeners or first read are in place. A null
     * tag means the row has not been set up since this view was inflated, and the init methods
     * then read it even when readAll is false.
     */
    private static final String TAG_INITIALIZED = "INITIALIZED";
    /**
     * Tag put on the Eddystone lock button when the last lock-state reply said locked.
     * setEddystoneLock compares the button tag against this same constant to decide between
     * unlocking and locking.
     */
    private static final String TAG_LOCKED = "LOCKED";

    /**
     * Scanner entry of the device being configured, taken from MainReceiver in initialize. Its id
     * labels the general row and keys the config data whose modified flags are reset in
     * onDestroyView.
     */
    private InfoScannerItem mInfoScannerItem;
    /**
     * Save/reload button owned by the hosting activity, not by mView. Its icon shows whether a tap
     * will refresh the values (connected) or reconnect (disconnected).
     */
    private FloatingActionButton mFloatingActionButton;
    /**
     * Root of the inflated layout. Every view lookup in this class goes through it, so it must be
     * set in onCreateView before connectDevice, initView or any reply handler runs.
     */
    private View mView;

    // This fragment is opened to manipulate the settings of a not connected Welnovan the first
    // time. This means it´s the first time that the app connects to the Welnovan and so we want
    // that all parameters are read out for display them.
    boolean isFirstConnect = false;

    // Depending on these flags only a subset of parameters is displayed (e.g. the current
    // connection parameter only in admin mode)
    boolean isAdvancedMode = false;
    /**
     * Set in onCreateView from the cloud user role. It alone gates the current connection
     * parameter row, the day time row and the fixed-iBeacon checkbox; the other rows follow
     * isAdvancedMode.
     */
    boolean isAdminMode = false;

    // This flag indicates that the SmartKey operation mode supports authentication (pairing or
    // secure mode). Due this information we activate the authentication buttons.
    boolean isSmartKeyModeAuth = false;

    // This flag indicate that the Eddystone service is locked now.
    boolean isEddystoneLocked = false;

    // Helper to handle day time button clicks
    View.OnClickListener dayTimeEditClickListener = view -> {
        // A tap on either field of a pair opens the same picker: the start hour or start minute
        // field targets both start fields, the stop fields target both stop fields, and any other
        // id returns without doing anything.
        int dayTimeHourEditId, dayTimeMinuteEditId;
        int dayTimeTitleId;

        switch (view.getId()) {
            case R.id.beacon_settings_daytime_start_hour_edit:
            case R.id.beacon_settings_daytime_start_minute_edit:
                dayTimeHourEditId = R.id.beacon_settings_daytime_start_hour_edit;
                dayTimeMinuteEditId = R.id.beacon_settings_daytime_start_minute_edit;
                dayTimeTitleId = R.string.configure_beacon_settings_daytime_title_start;
                break;
            case R.id.beacon_settings_daytime_stop_hour_edit:
            case R.id.beacon_settings_daytime_stop_minute_edit:
                dayTimeHourEditId = R.id.beacon_settings_daytime_stop_hour_edit;
                dayTimeMinuteEditId = R.id.beacon_settings_daytime_stop_minute_edit;
                dayTimeTitleId = R.string.configure_beacon_settings_daytime_title_stop;
                break;
            default:
                return;
        }

        // Both fields are looked up so the picker opens at their current values and both are
        // written back together when a time is chosen.
        EditText editHour = mView.findViewById(dayTimeHourEditId);
        EditText editMinute = mView.findViewById(dayTimeMinuteEditId);

        // The picker's initial hour and minute come from Integer.valueOf on the field texts, so
        // the fields must hold digits when tapped. onSmartBeaconReadBeaconSettings fills them with
        // two-digit values before the row is usable.
        DayTimePickerDialog dtp = new DayTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Values are written zero-padded, e.g. a pick of 9:05 writes "09" and "05", the
                // same format the settings read uses, and setSmartBeaconSettings later parses them
                // back with Integer.valueOf.
                setEditText(editHour.getId(), String.format(Locale.getDefault(), "%02d", hour), true);
                setEditText(editMinute.getId(), String.format(Locale.getDefault(), "%02d", minute), true);
            }
        }, Integer.valueOf(editHour.getText().toString()), Integer.valueOf(editMinute.getText().toString()), true);

        dtp.setTitle(context.getString(dayTimeTitleId));
        dtp.show();

    };

    // Global click handler for view click events
    View.OnClickListener mOnClick = view -> {
        // One listener serves every button in the layout. setButtonView attaches it only to
        // enabled action buttons and to help buttons, so a greyed-out action never reaches this
        // switch and needs no state check here.
        BlkiLog.debug("onClick: " + view.getId());
        switch (view.getId()) {
            // Bluetooth help
            case R.id.bluetooth_current_connection_parameter_help:
            case R.id.bluetooth_delayed_connection_parameter_help:
            case R.id.bluetooth_connection_parameter_delay_help:
            case R.id.bluetooth_advertising_update_delay_help:
            case R.id.bluetooth_delayed_advertising_interval_help:
            case R.id.bluetooth_delayed_disconnect_help:
            case R.id.bluetooth_limited_advertising_help:

                // Welnovan help
            case R.id.welnovan_reboot_counter_help:

                // Beacon help
            case R.id.beacon_settings_frames_help:
            case R.id.beacon_settings_selected_type_help:
            case R.id.beacon_settings_daytime_help:

                // SmartKey help
            case R.id.smartkey_authenticate_help:
            case R.id.smartkey_button_help:
            case R.id.smartkey_convenience_help:
            case R.id.smartkey_pairing_help:
            case R.id.smartkey_secure_help:
            case R.id.smartkey_reset_help:
            case R.id.welnovan_initiate_pairing_help:
                // Help buttons only open an explanatory dialog with an OK button and no result
                // receiver, so nothing is sent to the device.
                showDialog(view.getId());
                break;

            // Bluetooth buttons
            case R.id.bluetooth_limited_advertising_button:
                setLimitedAdvertising();
                break;
            case R.id.bluetooth_txpower_button:
                setTxPower();
                break;
            case R.id.bluetooth_advertising_channels_button:
                setAdvertisingChannels();
                break;
            case R.id.bluetooth_advertising_update_delay_button:
                setAdvertisingUpdateDelay();
                break;
            case R.id.bluetooth_initial_advertising_interval_button:
                setInitialAdvertisingInterval();
                break;
            case R.id.bluetooth_delayed_advertising_interval_button:
                setDelayedAdvertisingInterval();
                break;
            case R.id.bluetooth_delayed_connection_parameter_button:
                setDelayedConnectionParameter();
                break;
            case R.id.bluetooth_connection_parameter_delay_button:
                setConnectionParameterDelay();
                break;
            case R.id.bluetooth_current_connection_parameter_button:
                setCurrentConnectionParameter();
                break;
            case R.id.bluetooth_delayed_disconnect_button:
                setDelayedDisconnect();
                break;

            // Welnovan buttons
            case R.id.welnovan_secure_connect_button:
                setSecureConnect();
                break;
            case R.id.welnovan_secure_key_button:
                // Secure key, reboot, factory reset and Eddystone reset go through showDialog
                // first. Their device request runs from the dialog's result receiver, and only
                // after the positive button was pressed.
                showDialog(view.getId());
                break;
            case R.id.welnovan_rtc_sync_button:
                setRTC();
                break;
            case R.id.welnovan_led_button:
                setLED();
                break;
            case R.id.welnovan_reboot_counter_button:
                // The reply to ResetStateCounter is mapped to onWelnovanReadRebootCounter in
                // getConfigureItemAction, so the counter row refreshes from the reset reply itself
                // without a separate read.
                mWelnovan.resetStateCounter(mResponseListener);
                break;
            case R.id.welnovan_reboot_button:
                showDialog(view.getId());
                break;
            case R.id.welnovan_factory_reset_button:
                showDialog(view.getId());
                break;
            case R.id.welnovan_initiate_pairing_button:
                setInitiatePairing();
                break;
            case R.id.welnovan_temperature_button:
                // false writes the temperature typed in the edit field; the reset button below
                // passes true, which writes the reset marker instead (see setTemperature).
                setTemperature(false);
                break;
            case R.id.welnovan_temperature_reset_button:
                setTemperature(true);
                break;

            // Beacon buttons
            case R.id.beacon_settings_button:
                setSmartBeaconSettings();
                break;
            case R.id.beacon_ibeacon_button:
                setIBeaconAdvertisement();
                break;
            case R.id.beacon_eddystone_uid_button:
                setEddystoneUID();
                break;
            case R.id.beacon_eddystone_url_button:
                setEddystoneUrl();
                break;
            case R.id.beacon_eddystone_txpower_levels_button:
                setEddystoneTxPowerLevels();
                break;
            case R.id.beacon_eddystone_txpower_mode_button:
                setEddystoneTxPowerMode();
                break;
            case R.id.beacon_eddystone_lock_button:
                // true asks for confirmation before locking. If the button is tagged as locked,
                // setEddystoneLock unlocks at once without a dialog.
                setEddystoneLock(true);
                break;
            case R.id.beacon_eddystone_reset_button:
                showDialog(view.getId());
                break;

            // SmartKey buttons
            case R.id.smartkey_reset_button:
                setSmartKeyModeReset();
                break;
            case R.id.smartkey_convenience_button:
                setSmartKeyConvenienceMode();
                break;
            case R.id.smartkey_pairing_button:
                setSmartKeyPairingMode();
                break;
            case R.id.smartkey_secure_button:
                setSmartKeySecureMode();
                break;
            case R.id.smartkey_authenticate_button:
                setSmartKeyAuthentication();
                break;
            case R.id.smartkey_button_button:
                setSmartKeyButton();
                break;
        }
    };

    /**
     * The arguments bundle stays empty; all state is taken from MainReceiver's active scanner item
     * when initialize runs in onCreate.
     */
    public static ConfigureItemFragmentOld newInstance() {
        Bundle args = new Bundle();

        ConfigureItemFragmentOld fragment = new ConfigureItemFragmentOld();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BlkiLog.debug("onCreate");

        super.onCreate(savedInstanceState);

        // If initialize fails, the fragment pops itself off the back stack (skipped when no
        // activity is attached) and broadcasts a request to show the init error as a toast.
        if (!initialize()) {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

            Bundle args = new Bundle();
            // Extra key and action are plain strings, so the receiver of the broadcast has to use
            // exactly the same names for the toast to appear.
            args.putString("com.welnovan.configurator.release.EXTRA_TOASTTEXT", context.getString(R.string.configure_init_error));
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_DISPLAYTOAST", args);

            BlkiLog.error("cannot init ConfigureItemFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BlkiLog.debug("onCreateView");

        // The layout is inflated first because connectDevice, initView and the floating button
        // set-up below all look up views in mView.
        mView = inflater.inflate(R.layout.fragment_configure_item_old, container, false);

        // Set before connectDevice, so a first attempt that ends in a device disconnect or a
        // timeout is retried once in onWelnovanDisconnected.
        isFirstConnect = true;
        // Admin mode is read once per view creation; a change of the cloud user role only takes
        // effect when the view is created again.
        isAdminMode = WelnovanCloudUserRole.ADMIN.equals(WelnovanController.getInstance().getCloud().getUserRole());

        // connectDevice only starts the connection and shows the wait text. Values appear later,
        // when onWelnovanConnected calls readAllValues.
        connectDevice();

        // initView hides every parameter group and greys all action buttons until the device
        // answers.
        initView();

        // The button belongs to the activity, not to this view. It stays hidden until
        // onWelnovanConnected shows it, and onDestroyView hides it again.
        mFloatingActionButton = getActivity().findViewById(R.id.fab_save);
        // Stays hidden until onWelnovanConnected shows it with the reload icon or
        // onWelnovanDisconnected shows it with the bluetooth icon.
        mFloatingActionButton.hide();
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When connected, a tap rereads every value with readAll true, so rows already
                // initialized are refreshed as well, not only new ones.
                if (mWelnovan.isReady()) {
                    application.getMainReceiver().setStatus(R.string.configure_refresh);

                    // Buttons are greyed first; each read callback enables its own buttons again
                    // once its reply arrives, so a row whose read fails stays grey.
                    resetButtons();
                    readAllValues(true);
                } else {
                    mFloatingActionButton.hide();

                    // Setting isFirstConnect again gives the new attempt one automatic retry in
                    // onWelnovanDisconnected after a Device or Timeout disconnect.
                    isFirstConnect = true;

                    connectDevice();
                }

            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        BlkiLog.debug("onDestroyView");

        // Edits held in the shared config data for this device id are marked unmodified when the
        // view goes away; a null lookup means there is nothing to reset.
        WelnovanData configDataItem = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(mInfoScannerItem.getId());
        if (configDataItem != null) {
            BlkiLog.debug("onDestroyView: resetModified");
            configDataItem.resetModified();
        }

        // The scanner item is reset through ObjectBuilder before the device is disconnected, so
        // the item no longer carries state from this screen.
        ObjectBuilder.resetInfoScannerItemByReflection(mInfoScannerItem);

        disconnectDevice();

        // The button belongs to the activity and would otherwise stay visible on whatever screen
        // follows.
        mFloatingActionButton.hide();

        super.onDestroyView();
    }

    @Override
    public void update() {
        // Skipped only while the first connection attempt is still open, that is isFirstConnect is
        // true and the device is not ready. Otherwise the init methods rerun with readAll false,
        // so only rows whose tag is still null issue reads, plus the rows that never set a tag.
        if (mWelnovan.isReady() || !isFirstConnect) {
            readAllValues(false);
        }
    }

    /**
     * Checks available values for provided application context and initialize all member.
     *
     * @return true if successful, otherwise false
     */
    public boolean initialize() {
        BlkiLog.info("initialize");

        // Returns false at the first missing piece. mWelnovan is set by tryToCreateValidWelnovan from
        // the discovery data.
        if (context == null) {
            BlkiLog.error("initialize: context=null");
            return false;
        }

        // The active scanner item is whatever MainReceiver holds at this moment; the fragment
        // keeps this reference for the rest of its life.
        mInfoScannerItem = MainReceiver.getActiveInfoScannerItem();
        if (mInfoScannerItem == null) {
            BlkiLog.error("initialize: no InfoScannerItem found");
            return false;
        }

        // tryToCreateValidWelnovan sets mWelnovan from the item's discovery data; a null
        // afterwards means the data did not yield a device this screen can use.
        tryToCreateValidWelnovan(mInfoScannerItem.getDiscoveryData());
        if (mWelnovan == null) {
            BlkiLog.error("initialize: no valid welnovan device");
            return false;
        }

        return true;
    }

    /**
     * Start connecting of Welnovan device
     * @return always true
     */
    @Override
    protected boolean connectDevice() {
        // super.connectDevice is called first and its result ignored; this override adds the
        // connecting status and the wait text in the connect group, and always reports true.
        super.connectDevice();

        BlkiLog.debug("connectDevice");

        application.getMainReceiver().setStatus(R.string.configure_isconnecting);

        // mView must already be inflated here; onCreateView, the floating button handler and the
        // delayed reconnect all call this after inflation.
        TextView textView = mView.findViewById(R.id.connect_label);
        textView.setText(context.getString(R.string.configure_connect_wait));

        return true;
    }

    /**
     * Initialize Welnovan elements of the given view
     */
    private void initView() {
        // Without a scanner item there is nothing to label, so the view stays exactly as inflated.
        if (mInfoScannerItem == null) {
            return;
        }
        ((TextView) mView.findViewById(R.id.general_name_value)).setText(mInfoScannerItem.getId());
        ((TextView) mView.findViewById(R.id.general_type_value)).setText(mInfoScannerItem.getDiscoveryData().getSubType().getLabel());

        // Before connecting only the general and connect groups show. The firmware row appears in
        // showFirmware, the other groups in the init methods once values are read.
        mView.findViewById(R.id.group_general).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);

        mView.findViewById(R.id.general_firmware_label).setVisibility(View.GONE);
        mView.findViewById(R.id.general_firmware_value).setVisibility(View.GONE);
        mView.findViewById(R.id.group_bluetooth).setVisibility(View.GONE);
        mView.findViewById(R.id.group_welnovan).setVisibility(View.GONE);
        mView.findViewById(R.id.group_beacon_settings).setVisibility(View.GONE);
        mView.findViewById(R.id.group_beacon_ibeacon).setVisibility(View.GONE);
        mView.findViewById(R.id.group_beacon_eddystone).setVisibility(View.GONE);
        mView.findViewById(R.id.group_smartkey).setVisibility(View.GONE);


        // Starts with every action button grey and without a click listener; help buttons are not
        // touched here.
        resetButtons();
    }

    /**
     * Get the device value of the given dataItem.
     *
     * @param dataItem data item with value
     * @param <T> the data type of the dataItem
     * @return value or null if no value available
     */
    private <T> T getDataItemValue(WelnovanDataItem<T> dataItem) {
        // Returns the device-side value of the item. Callers turn a null item into a default such
        // as 0, -1 or null before calling this.
        return dataItem.getDeviceValue();
    }

    /**
     * Read out all available parameters of the Welnovan device and update the view.
     *
     * @param readAll true: read all values from the Welnovan, false: read only values that are not
     *                available yet.
     */
    private void readAllValues(boolean readAll) {
        BlkiLog.info("readAllValues: refreshData=" + readAll);

        // Every init method runs after this line, so their isAdvancedMode tests see true on each
        // read pass; the flag is false only before the first pass.
        isAdvancedMode = true;

        // hide button to reconnect the Welnovan
        mView.findViewById(R.id.group_connect).setVisibility(View.GONE);

        // Bluetooth and general device rows are set up for every device type; the type-specific
        // groups follow in the switch.
        initBluetoothValues(readAll);
        initWelnovanValues(readAll);

        // Sensor beacons and smart beacons share the SmartBeacon cast and the settings and iBeacon
        // rows; only devices with isSmartBeacon add the Eddystone rows. Groups of other device
        // types stay hidden as initView left them.
        switch (mWelnovan.getType()) {
            case SENSOR_BEACON:
            case SMART_BEACON:
                initSmartBeaconValues((SmartBeacon) mWelnovan, readAll);
                initIBeaconValues((SmartBeacon) mWelnovan, readAll);

                // Eddystone values are only available for the SmartBeacon
                if (mWelnovan.isSmartBeacon()) {
                    initEddystoneValues((SmartBeacon) mWelnovan, readAll);
                }
                break;
            case SMART_KEY:
                initSmartKeyValues((SmartKey) mWelnovan, readAll);
                break;
            default:
                BlkiLog.debug("readAllValues: invalid module type");
        }
    }

    private void initBluetoothValues(boolean readAll) {
        // Becomes true as soon as any row of the group is shown; the group container is hidden at
        // the end when no row is.
        boolean viewVisible = false;

        //region Delayed Disconnect
        View viewDelayedDisconnect = mView.findViewById(R.id.bluetooth_delayed_disconnect);
        // Pattern for each row: show it only when the device supports the read action and the mode
        // flag allows; request a read on a full refresh or the row's first pass; then tag it
        // initialized. Rows not shown keep their tag unchanged.
        if (mWelnovan.check(WelnovanAction.ReadDelayedDisconnect) && isAdvancedMode) {
            // A null tag means this is the row's first pass since inflation, so the value is read
            // even when readAll is false, e.g. from update.
            if (readAll || viewDelayedDisconnect.getTag() == null) {
                mWelnovan.readDelayedDisconnect(mResponseListener);
            }
            viewDelayedDisconnect.setTag(TAG_INITIALIZED);
            viewDelayedDisconnect.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewDelayedDisconnect.setVisibility(View.GONE);
        }
        //endregion

        //region Initial Advertising Interval
        View viewInitialAdvertisingInterval = mView.findViewById(R.id.bluetooth_initial_advertising_interval);
        if (mWelnovan.check(WelnovanAction.ReadInitialAdvertisingInterval)) {
            // The adapter is built once per view, so later passes keep the user's spinner
            // selection until a read reply repositions it.
            if (viewInitialAdvertisingInterval.getTag() == null) {
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                // Choices are 100 to 2500 in steps of 100 (25 entries, positions 0 to 24), then
                // 3000 to 10000 in steps of 500 (15 entries, positions 25 to 39).
                // setAdvertisingIntervalSpinner walks exactly this layout.
                for (int i=100; i<=2500; i+=100) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(i), i));
                }
                for (int i=3000; i<=10000; i+=500) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(i), i));
                }

                ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner) mView.findViewById(R.id.bluetooth_initial_advertising_interval_spinner)).setAdapter(spinnerArrayAdapter);
            }

            if (readAll || viewInitialAdvertisingInterval.getTag() == null) {
                mWelnovan.readInitialAdvertisingInterval(mResponseListener);
            }
            viewInitialAdvertisingInterval.setTag(TAG_INITIALIZED);
            viewInitialAdvertisingInterval.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewInitialAdvertisingInterval.setVisibility(View.GONE);
        }
        //endregion

        //region Delayed Advertising Interval
        View viewDelayedAdvertisingInterval = mView.findViewById(R.id.bluetooth_delayed_advertising_interval);
        if (mWelnovan.check(WelnovanAction.ReadDelayedAdvertisingInterval)) {
            // Same 40-entry list as the initial interval, so the shared
            // setAdvertisingIntervalSpinner mapping works for both rows.
            if (viewDelayedAdvertisingInterval.getTag() == null) {
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                for (int i=100; i<=2500; i+=100) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(i), i));
                }
                for (int i=3000; i<=10000; i+=500) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(i), i));
                }

                ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner) mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner)).setAdapter(spinnerArrayAdapter);
            }

            if (readAll || viewDelayedAdvertisingInterval.getTag() == null) {
                mWelnovan.readDelayedAdvertisingInterval(mResponseListener);
            }
            viewDelayedAdvertisingInterval.setTag(TAG_INITIALIZED);
            viewDelayedAdvertisingInterval.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewDelayedAdvertisingInterval.setVisibility(View.GONE);
        }
        //endregion

        //region Advertising Update Delay
        View viewAdvertisingUpdateDelay = mView.findViewById(R.id.bluetooth_advertising_update_delay);
        if (mWelnovan.check(WelnovanAction.ReadAdvertisingUpdateDelay) && isAdvancedMode) {
            if (readAll || viewAdvertisingUpdateDelay.getTag() == null) {
                mWelnovan.readAdvertisingUpdateDelay(mResponseListener);
            }
            viewAdvertisingUpdateDelay.setTag(TAG_INITIALIZED);
            viewAdvertisingUpdateDelay.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewAdvertisingUpdateDelay.setVisibility(View.GONE);
        }
        //endregion

        //region Advertising Channels
        View viewAdvertisingChannels = mView.findViewById(R.id.bluetooth_advertising_channels);
        if (mWelnovan.check(WelnovanAction.ReadAdvertisingChannels) && isAdvancedMode) {
            if (readAll || viewAdvertisingChannels.getTag() == null) {
                mWelnovan.readAdvertisingChannels(mResponseListener);
            }
            viewAdvertisingChannels.setTag(TAG_INITIALIZED);
            viewAdvertisingChannels.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewAdvertisingChannels.setVisibility(View.GONE);
        }
        //endregion

        //region Delayed Connection Parameter
        View viewDelayedConnectionParameter = mView.findViewById(R.id.bluetooth_delayed_connection_parameter);
        if (mWelnovan.check(WelnovanAction.ReadDelayedConnectionParameter) && isAdvancedMode) {
            if (readAll || viewDelayedConnectionParameter.getTag() == null) {
                mWelnovan.readDelayedConnectionParameter(mResponseListener);
            }
            viewDelayedConnectionParameter.setTag(TAG_INITIALIZED);
            viewDelayedConnectionParameter.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewDelayedConnectionParameter.setVisibility(View.GONE);
        }
        //endregion

        //region Connection Parameter Delay
        View viewConnectionParamterDelay = mView.findViewById(R.id.bluetooth_connection_parameter_delay);
        if (mWelnovan.check(WelnovanAction.ReadConnectionParameterDelay) && isAdvancedMode) {
            if (readAll || viewConnectionParamterDelay.getTag() == null) {
                mWelnovan.readConnectionParameterDelay(mResponseListener);
            }
            viewConnectionParamterDelay.setTag(TAG_INITIALIZED);
            viewConnectionParamterDelay.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewConnectionParamterDelay.setVisibility(View.GONE);
        }
        //endregion

        //region Current Connection Parameter
        View viewCurrentConnectionParameter = mView.findViewById(R.id.bluetooth_current_connection_parameter);
        // Shown only in admin mode, unlike the other connection rows, which follow advanced mode.
        if (mWelnovan.check(WelnovanAction.ReadCurrentConnectionParameter) && isAdminMode) {
            if (readAll || viewCurrentConnectionParameter.getTag() == null) {
                mWelnovan.readCurrentConnectionParameter(mResponseListener);
            }
            viewCurrentConnectionParameter.setTag(TAG_INITIALIZED);
            viewCurrentConnectionParameter.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewCurrentConnectionParameter.setVisibility(View.GONE);
        }
        //endregion

        //region Tx Power
        View viewTxPower = mView.findViewById(R.id.bluetooth_txpower);
        if (mWelnovan.check(WelnovanAction.ReadTxPower)) {
            if (viewTxPower.getTag() == null) {
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                // One entry per value of Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES in array order,
                // so a spinner position equals the array index that onWelnovanReadTxPower
                // computes.
                for (int i = 0; i < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length; i++) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i]), Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i]));
                }

                ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner) mView.findViewById(R.id.bluetooth_txpower_spinner)).setAdapter(spinnerArrayAdapter);
            }

            if (readAll || viewTxPower.getTag() == null) {
                mWelnovan.readTxPower(mResponseListener);
            }
            viewTxPower.setTag(TAG_INITIALIZED);
            viewTxPower.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewTxPower.setVisibility(View.GONE);
        }
        //endregion

        //region Limited Advertising
        View viewLimitedAdvertising = mView.findViewById(R.id.bluetooth_limited_advertising);
        if (mWelnovan.check(WelnovanAction.ReadLimitedAdvertising) && isAdvancedMode) {
            if (readAll || viewLimitedAdvertising.getTag() == null) {
                mWelnovan.readLimitedAdvertising(mResponseListener);
            }
            viewLimitedAdvertising.setTag(TAG_INITIALIZED);
            viewLimitedAdvertising.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewLimitedAdvertising.setVisibility(View.GONE);
        }
        //endregion

        mView.findViewById(R.id.group_bluetooth).setVisibility(viewVisible ? View.VISIBLE : View.GONE);
    }

    private void initWelnovanValues(boolean readAll) {
        boolean viewVisible = false;

        //region Secure Connect
        View viewSecureConnect = mView.findViewById(R.id.welnovan_secure_connect);
        if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && isAdvancedMode) {
            if (readAll || viewSecureConnect.getTag() == null) {
                mWelnovan.readSecureConnect(mResponseListener);
            }
            viewSecureConnect.setTag(TAG_INITIALIZED);
            viewSecureConnect.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewSecureConnect.setVisibility(View.GONE);
        }
        //endregion

        //region Secure Key
        View viewSecureKey = mView.findViewById(R.id.welnovan_secure_key);
        // Write-only row: nothing is read, and it also needs a logged-in user. Its button is
        // enabled by onWelnovanReadSecureConnect.
        if (mWelnovan.check(WelnovanAction.WriteSecureKey) && isAdvancedMode && preferences.isLoginState()) {
            viewSecureKey.setTag(TAG_INITIALIZED);
            viewSecureKey.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewSecureKey.setVisibility(View.GONE);
        }
        //endregion

        //region RTC Synchronization
        View viewSyncRTC = mView.findViewById(R.id.welnovan_rtc_sync);
        // The RTC button is enabled by onWelnovanReadRTC once the device time has been read.
        if (mWelnovan.check(WelnovanAction.ReadRTC) && isAdvancedMode) {
            if (readAll || viewSyncRTC.getTag() == null) {
                mWelnovan.readRTC(mResponseListener);
            }
            viewSyncRTC.setTag(TAG_INITIALIZED);
            viewSyncRTC.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewSyncRTC.setVisibility(View.GONE);
        }
        //endregion

        //region LED Blink Settings
        View viewLED = mView.findViewById(R.id.welnovan_led);
        // LED mode is write-only, so its button is enabled here from the connection state instead
        // of by a read callback.
        if (mWelnovan.check(WelnovanAction.WriteLEDMode)) {
            if (viewLED.getTag() == null) {
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                // Spinner values 0x00 to 0x05 are the mode codes setLED sends; the duration field
                // starts at 5 and is sent as the second argument.
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_welnovan_led_off), 0x00));
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_welnovan_led_flash_1000), 0x01));
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_welnovan_led_flash_300), 0x02));
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_welnovan_led_flash_50), 0x03));
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_welnovan_led_on_seconds), 0x04));
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_welnovan_led_on_minutes), 0x05));

                ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner) mView.findViewById(R.id.welnovan_led_spinner)).setAdapter(spinnerArrayAdapter);

                ((EditText) mView.findViewById(R.id.welnovan_led_edit)).setText("5");
            }

            setButtonView(R.id.welnovan_led_button, mWelnovan.isReady());
            viewLED.setTag(TAG_INITIALIZED);
            viewLED.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewLED.setVisibility(View.GONE);
        }
        //endregion

        //region Temperature
        View viewTemperature = mView.findViewById(R.id.welnovan_temperature);
        if (mWelnovan.check(WelnovanAction.ReadTemperature) && isAdvancedMode) {

            if (readAll || viewTemperature.getTag() == null) {
                mWelnovan.readTemperature(mResponseListener);
            }
            viewTemperature.setTag(TAG_INITIALIZED);
            viewTemperature.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewTemperature.setVisibility(View.GONE);
        }
        //endregion

        //region Temperature Reset
        View viewTemperatureReset = mView.findViewById(R.id.welnovan_temperature_reset);
        // Write-only row; its reset button is enabled together with the temperature read in
        // onWelnovanReadTemperature.
        if (mWelnovan.check(WelnovanAction.WriteTemperature) && isAdvancedMode) {
            viewTemperatureReset.setTag(TAG_INITIALIZED);
            viewTemperatureReset.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewTemperatureReset.setVisibility(View.GONE);
        }
        //endregion

        //region State Counter
        View viewStateCounter = mView.findViewById(R.id.welnovan_reboot_counter);
        // This row never gets a tag, so readStateCounter is requested on every pass, also when
        // readAll is false.
        if (mWelnovan.check(WelnovanAction.ReadStateCounter) && isAdvancedMode) {
            setButtonView(R.id.welnovan_reboot_counter_button, mWelnovan.isReady());

            if (readAll || viewStateCounter.getTag() == null) {
                mWelnovan.readStateCounter(mResponseListener);
            }

            viewStateCounter.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewStateCounter.setVisibility(View.GONE);
        }
        //endregion

        //region Reboot
        View viewSystemReset = mView.findViewById(R.id.welnovan_reboot);
        // Reboot and factory reset both depend on the SystemReset action; their buttons open a
        // confirmation dialog before any request is sent.
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdvancedMode) {
            setButtonView(R.id.welnovan_reboot_button, mWelnovan.isReady());
            viewSystemReset.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewSystemReset.setVisibility(View.GONE);
        }
        //endregion

        //region Factory Reset
        View viewFactoryReset = mView.findViewById(R.id.welnovan_factory_reset);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdvancedMode) {
            setButtonView(R.id.welnovan_factory_reset_button, mWelnovan.isReady());
            viewFactoryReset.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewFactoryReset.setVisibility(View.GONE);
        }
        //endregion

        //region Initiate Pairing
        View viewInitiatePairing = mView.findViewById(R.id.welnovan_initiate_pairing);
        // The pairing button is not set here; updateSmartKeyAuthenticationButtons sets it later
        // from the Bluetooth bond state.
        if (mWelnovan.check(WelnovanAction.InitiatePairing) && isAdvancedMode) {
            viewInitiatePairing.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewInitiatePairing.setVisibility(View.GONE);
        }
        //endregion

        mView.findViewById(R.id.group_welnovan).setVisibility(viewVisible ? View.VISIBLE : View.GONE);
    }

    private void initSmartBeaconValues(SmartBeacon smartBeacon, boolean readAll) {
        // Unlike the Bluetooth rows, this group issues one readSettings request for all three
        // rows, and only when readAll is true and at least one row is shown; update, which passes
        // false, never rereads the settings.
        boolean viewVisible = false;

        //region SmartBeacon Settings
        View viewSettings = mView.findViewById(R.id.beacon_settings_frames);
        // Checkbox captions and the fixed-iBeacon listener are set up once per view, guarded by
        // the row tag.
        if (viewSettings.getTag() == null) {
            CheckBox checkBoxIBeacon = mView.findViewById(R.id.beacon_settings_frames_check_ibeacon);
            CheckBox checkBoxFrame1 = mView.findViewById(R.id.beacon_settings_frames_check_frame1);
            CheckBox checkBoxFrame2 = mView.findViewById(R.id.beacon_settings_frames_check_frame2);
            CheckBox checkBoxFrame3 = mView.findViewById(R.id.beacon_settings_frames_check_frame3);
            CheckBox checkBoxFixedIBeacon = mView.findViewById(R.id.beacon_settings_frames_check_fixed_ibeacon);

            // Sensor beacons relabel frames 1 to 3 as environment, acceleration and magnetometer
            // frames; the mask bits stay the same.
            if (smartBeacon.isSensorBeacon()) {
                checkBoxFrame1.setText(R.string.configure_beacon_settings_frames_info_environment);
                checkBoxFrame2.setText(R.string.configure_beacon_settings_frames_info_acceleration);
                checkBoxFrame3.setText(R.string.configure_beacon_settings_frames_info_magnetometer);
            }

            checkBoxFixedIBeacon.setVisibility(isAdminMode ? View.VISIBLE : View.GONE) ;
            // The listener is attached only in admin mode, where the checkbox is visible.
            if (isAdminMode)
                checkBoxFixedIBeacon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking fixed iBeacon forces iBeacon on and frames 1 to 3 off, so
                        // setSmartBeaconSettings then builds 0x10 | 0x80 = 0x90. Unchecking only
                        // enables the others again and does not restore their earlier states.
                        if (isChecked) {
                            checkBoxIBeacon.setChecked(true);
                            checkBoxFrame1.setChecked(false);
                            checkBoxFrame2.setChecked(false);
                            checkBoxFrame3.setChecked(false);
                        }

                        checkBoxIBeacon.setEnabled(!isChecked);
                        checkBoxFrame1.setEnabled(!isChecked);
                        checkBoxFrame2.setEnabled(!isChecked);
                        checkBoxFrame3.setEnabled(!isChecked);
                    }
                });

        }

        // The tag is set without a read check because this row issues no read of its own; the
        // group's readSettings fills it.
        viewSettings.setTag(TAG_INITIALIZED);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            viewSettings.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewSettings.setVisibility(View.GONE);
        }
        //endregion

        //region Selected Advertising Type
        View viewSelectedAdvertisingType = mView.findViewById(R.id.beacon_settings_selected_type);
        if (viewSelectedAdvertisingType.getTag() == null) {
            List<SpinnerItem> spinnerItems = new ArrayList<>();
            // Spinner values 0, 2 and 3 sit at positions 0, 1 and 2;
            // onSmartBeaconReadBeaconSettingsAdvertisingType maps device values back to these
            // positions, and value 1 has no entry.
            spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_beacon_settings_selected_type_connectable_scanresponse), 0));
            spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_beacon_settings_selected_type_nonconnectable_scanresponse), 2));
            spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_beacon_settings_selected_type_nonconnectable_noscanresponse), 3));

            ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) mView.findViewById(R.id.beacon_settings_selected_type_spinner)).setAdapter(spinnerArrayAdapter);
        }

        viewSelectedAdvertisingType.setTag(TAG_INITIALIZED);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) && isAdvancedMode) {
            viewSelectedAdvertisingType.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewSelectedAdvertisingType.setVisibility(View.GONE);
        }
        //endregion

        //region Day Time
        View viewDayTime = mView.findViewById(R.id.beacon_settings_daytime);
        // All four time fields share dayTimeEditClickListener, which opens a time picker for the
        // start or stop pair.
        if (viewDayTime.getTag() == null) {
            ((EditText) mView.findViewById(R.id.beacon_settings_daytime_start_hour_edit)).setOnClickListener(dayTimeEditClickListener);
            ((EditText) mView.findViewById(R.id.beacon_settings_daytime_start_minute_edit)).setOnClickListener(dayTimeEditClickListener);
            ((EditText) mView.findViewById(R.id.beacon_settings_daytime_stop_hour_edit)).setOnClickListener(dayTimeEditClickListener);
            ((EditText) mView.findViewById(R.id.beacon_settings_daytime_stop_minute_edit)).setOnClickListener(dayTimeEditClickListener);
        }

        viewDayTime.setTag(TAG_INITIALIZED);
        // The day time row is admin-only, unlike the frames row (capability only) and the type row
        // (advanced mode).
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) && isAdminMode) {
            viewDayTime.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewDayTime.setVisibility(View.GONE);
        }
        //endregion

        if (viewVisible && readAll) smartBeacon.readSettings(mResponseListener);

        mView.findViewById(R.id.group_beacon_settings).setVisibility(viewVisible ? View.VISIBLE : View.GONE);
    }

    private void initIBeaconValues(SmartBeacon smartBeacon, boolean readAll) {
        // UUID, major/minor and measured power all come from one readIBeaconAdvertisement request,
        // sent only on a full refresh when at least one of the rows is shown.
        boolean viewVisible = false;

        //region iBeacon UUID
        View viewIBeaconUUID = mView.findViewById(R.id.beacon_ibeacon_uuid);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement)) {
            viewIBeaconUUID.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewIBeaconUUID.setVisibility(View.GONE);
        }
        //endregion

        //region Major/Minor
        View viewIBeaconMajorMinor = mView.findViewById(R.id.beacon_ibeacon_major_minor);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement)) {
            viewIBeaconMajorMinor.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewIBeaconMajorMinor.setVisibility(View.GONE);
        }
        //endregion


        //region Measured Power
        View viewIBeaconMeasuredPower = mView.findViewById(R.id.beacon_ibeacon_measured_power);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement) && isAdvancedMode) {
            viewIBeaconMeasuredPower.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else {
            viewIBeaconMeasuredPower.setVisibility(View.GONE);
        }
        //endregion

        if (viewVisible && readAll) smartBeacon.readIBeaconAdvertisement(mResponseListener);

        mView.findViewById(R.id.group_beacon_ibeacon).setVisibility(viewVisible ? View.VISIBLE : View.GONE);
    }

    private void initEddystoneValues(SmartBeacon smartBeacon, boolean readAll) {
        // Starts true and is never cleared, so the Eddystone group shows whenever this method
        // runs; the URL and TxPower mode rows also have no capability check.
        boolean viewVisible = true;

        //region Lock/Unlock Eddystone data
        View viewLock = mView.findViewById(R.id.beacon_eddystone_lock);
        if (isAdvancedMode) {
            // Empty key fields get digits in groups of 8, 4, 4, 4 and 12 characters, the layout
            // setEddystoneLock joins with dashes and parses with UUID.fromString. Fields that
            // already hold text are left alone.
            if (viewLock.getTag() == null) {
                EditText editText1 = mView.findViewById(R.id.beacon_eddystone_lock_edit1);
                if (editText1.getText().toString().isEmpty()) editText1.setText("00000000");

                EditText editText2 = mView.findViewById(R.id.beacon_eddystone_lock_edit2);
                if (editText2.getText().toString().isEmpty()) editText2.setText("0000");

                EditText editText3 = mView.findViewById(R.id.beacon_eddystone_lock_edit3);
                if (editText3.getText().toString().isEmpty()) editText3.setText("0000");

                EditText editText4 = mView.findViewById(R.id.beacon_eddystone_lock_edit4);
                if (editText4.getText().toString().isEmpty()) editText4.setText("0000");

                EditText editText5 = mView.findViewById(R.id.beacon_eddystone_lock_edit5);
                if (editText5.getText().toString().isEmpty()) editText5.setText("000000000000");
            }
            // The lock state is requested before the other Eddystone reads; the UID, URL and
            // TxPower callbacks use isEddystoneLocked to decide whether their rows are editable.
            if (readAll || viewLock.getTag() == null)
                smartBeacon.readEddystoneLockState((mResponseListener));

            viewLock.setTag(TAG_INITIALIZED);
            viewLock.setVisibility(View.VISIBLE);
        } else {
            viewLock.setVisibility(View.GONE);
        }
        //endregion

        //region Unique Identifier (UID)
        View viewUID = mView.findViewById(R.id.beacon_eddystone_uid);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadEddystoneUID)) {
            if (readAll || viewUID.getTag() == null)
                smartBeacon.readEddystoneUID((mResponseListener));
            viewUID.setTag(TAG_INITIALIZED);
            viewUID.setVisibility(View.VISIBLE);
        } else {
            viewUID.setVisibility(View.GONE);
        }
        //endregion

        //region Url
        View viewUrl = mView.findViewById(R.id.beacon_eddystone_url);
        if (readAll || viewUrl.getTag() == null)
            smartBeacon.readEddystoneUrl((mResponseListener));
        viewUrl.setTag(TAG_INITIALIZED);
        viewUrl.setVisibility(View.VISIBLE);
        //endregion

        //region TxPower Levels
        View viewTxPowerLevels = mView.findViewById(R.id.beacon_eddystone_txpower_levels);
        if (isAdvancedMode) {
            if (readAll || viewTxPowerLevels.getTag() == null)
                smartBeacon.readEddystoneTxPowerMeasuredLevels((mResponseListener));
            viewTxPowerLevels.setTag(TAG_INITIALIZED);
            viewTxPowerLevels.setVisibility(View.VISIBLE);
        } else {
            viewTxPowerLevels.setVisibility(View.GONE);
        }
        //endregion

        //region TxPower Mode
        View viewTxPowerMode = mView.findViewById(R.id.beacon_eddystone_txpower_mode);
        // Spinner values 0 to 3 equal their positions, so onSmartBeaconReadEddystoneTxPowerMode
        // selects by the device value directly.
        if (viewTxPowerMode.getTag() == null) {
            List<SpinnerItem> spinnerItemsTxMode = new ArrayList<>();
            spinnerItemsTxMode.add(new SpinnerItem(context.getString(R.string.configure_beacon_eddystone_txpower_lowest), 0));
            spinnerItemsTxMode.add(new SpinnerItem(context.getString(R.string.configure_beacon_eddystone_txpower_low), 1));
            spinnerItemsTxMode.add(new SpinnerItem(context.getString(R.string.configure_beacon_eddystone_txpower_medium), 2));
            spinnerItemsTxMode.add(new SpinnerItem(context.getString(R.string.configure_beacon_eddystone_txpower_high), 3));

            ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerItemsTxMode);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) mView.findViewById(R.id.beacon_eddystone_txpower_mode_spinner)).setAdapter(spinnerArrayAdapter);

        }
        if (readAll || viewTxPowerMode.getTag() == null)
            smartBeacon.readEddystoneTxPowerMode((mResponseListener));
        viewTxPowerMode.setTag(TAG_INITIALIZED);
        viewTxPowerMode.setVisibility(View.VISIBLE);
        //endregion

        //region Reset
        View viewReset = mView.findViewById(R.id.beacon_eddystone_reset);
        if (isAdvancedMode) {
            // The reset button's first state comes from the current lock flag on the row's first
            // pass only; onSmartBeaconReadEddystoneLockState updates it afterwards.
            if (viewReset.getTag() == null)
                setButtonView(R.id.beacon_eddystone_reset_button, !isEddystoneLocked);
            viewReset.setTag(TAG_INITIALIZED);
            viewReset.setVisibility(View.VISIBLE);
        } else {
            viewReset.setVisibility(View.GONE);
        }
        //endregion

        mView.findViewById(R.id.group_beacon_eddystone).setVisibility(viewVisible ? View.VISIBLE : View.GONE);
    }

    private void initSmartKeyValues(SmartKey smartKey, boolean readAll) {
        // SmartKey rows set no tags, so readMode and readButton are requested on every pass, also
        // when readAll is false.
        boolean viewVisible = false;

        //region Get operation mode
        View viewOperationMode = mView.findViewById(R.id.smartkey_mode);
        if (mWelnovan.check(WelnovanAction.SmartKeyReadMode)) {
            if (readAll || viewOperationMode.getTag() == null) smartKey.readMode(mResponseListener);
            viewOperationMode.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else viewOperationMode.setVisibility(View.GONE);
        //endregion

        //region Reset operation mode
        View viewReset = mView.findViewById(R.id.smartkey_reset);
        if (mWelnovan.check(WelnovanAction.SmartKeyResetMode)) {
            setButtonView(R.id.smartkey_reset_button, mWelnovan.isReady());
            // Help buttons get the listener whatever the connection state, so help stays available
            // while actions are grey.
            setButtonView(R.id.smartkey_reset_help, true, true);
            viewReset.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else viewReset.setVisibility(View.GONE);
        //endregion

        //region Set convenience operation mode
        View viewConvenience = mView.findViewById(R.id.smartkey_convenience);
        if (mWelnovan.check(WelnovanAction.SmartKeyWriteModeConvenience)) {
            setButtonView(R.id.smartkey_convenience_button, mWelnovan.isReady());
            setButtonView(R.id.smartkey_convenience_help, true, true);
            viewConvenience.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else viewConvenience.setVisibility(View.GONE);
        //endregion

        //region Set pairing operation mode
        View viewPairing = mView.findViewById(R.id.smartkey_pairing);
        if (mWelnovan.check(WelnovanAction.SmartKeyWriteModePairing)) {
            setButtonView(R.id.smartkey_pairing_button, mWelnovan.isReady());
            setButtonView(R.id.smartkey_pairing_help, true, true);
            viewPairing.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else viewPairing.setVisibility(View.GONE);
        //endregion

        //region Set secure operation mode
        View viewSecure = mView.findViewById(R.id.smartkey_secure);
        if (mWelnovan.check(WelnovanAction.SmartKeyWriteModeSecure)) {
            setButtonView(R.id.smartkey_secure_button, mWelnovan.isReady());
            setButtonView(R.id.smartkey_secure_help, true, true);
            viewSecure.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else viewSecure.setVisibility(View.GONE);
        //endregion

        //region Initiate authentication
        View viewAuthenticate = mView.findViewById(R.id.smartkey_authenticate);
        if (mWelnovan.check(WelnovanAction.SmartKeyInitiateAuthentication)) {
            // Shows the unsupported-mode text first; updateSmartKeyAuthenticationButtons, run
            // after the mode is read, sets the final state text.
            setEditText(R.id.smartkey_authenticate_state_value, context.getString(R.string.configure_smartkey_authenticate_state_unsupported_mode), true);
            viewAuthenticate.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else viewAuthenticate.setVisibility(View.GONE);
        //endregion

        //region Button
        View viewButton = mView.findViewById(R.id.smartkey_button);
        if (mWelnovan.check(WelnovanAction.SmartKeyReadButton)) {
            if (readAll || viewButton.getTag() == null) smartKey.readButton(mResponseListener);
            setButtonView(R.id.smartkey_button_button, mWelnovan.isReady());
            setButtonView(R.id.smartkey_button_help, true, true);
            viewButton.setVisibility(View.VISIBLE);
            viewVisible = true;
        } else viewButton.setVisibility(View.GONE);
        //endregion

        mView.findViewById(R.id.group_smartkey).setVisibility(viewVisible ? View.VISIBLE : View.GONE);
    }

    private void setLabel(int resourceId, boolean isEnabled) {
        TextView textElement = mView.findViewById(resourceId);
        if (textElement != null) {
            // Labels turn blue when enabled and grey otherwise; a missing id is skipped without
            // error.
            textElement.setTextColor(context.getResources().getColor(isEnabled ? R.color.welnovan_blue : R.color.blki_bluish_grey));
        }
    }

    /**
     * Update the view: set text of an editable control
     * @param id Android resource ID of editable control
     * @param text text to set
     * @param isEnabled 0 to enable the control, otherwise disable
     */
    @Deprecated
    private void setEditText(int id, String text, int isEnabled) {
        // Older overload where 0 means enabled: isEnabled 0 sets the text, any other value only
        // disables the field.
        setEditText(id, text, isEnabled == 0);
    }
    /**
     * Update the view: set text of an editable control
     * @param id Android resource ID of editable control
     * @param text text to set
     * @param isEnabled true to enable the control, false to disable
     */
    private void setEditText(int id, String text, boolean isEnabled) {
        try {
            TextView editText = mView.findViewById(id);
            if (editText != null) {
                // Text is replaced only when enabling with non-null text. A failed read or a null
                // value disables the field but leaves its previous text, so an old value stays
                // visible greyed out.
                if (isEnabled && text != null) {
                    editText.setText(text);
                    editText.setEnabled(true);
                } else {
                    editText.setEnabled(false);
                }
            }
        } catch (Exception ex) {
            BlkiLog.error("setEditText.error: " + ex.getMessage());
        }
    }

    /**
     * Update the view: set checked state to an editable control
     * @param id Android resource ID of editable control
     * @param isChecked checked state of the checkbox
     * @param isEnabled true to enable the control, false to disable
     */
    private void setCheckBox(int id, boolean isChecked, boolean isEnabled) {
        try {
            CheckBox checkBox = mView.findViewById(id);
            if (checkBox != null) {
                // Unlike setEditText, the checked state is applied even when the box is disabled,
                // so a failed read shows the box with the default (unchecked) state.
                checkBox.setEnabled(isEnabled);
                checkBox.setChecked(isChecked);
            }
        } catch (Exception ex) {
            BlkiLog.error("setCheckBox.error: " + ex.getMessage());
        }
    }

    /**
     * Update the view: enable/disable a button
     * @param id Android resource ID of button
     * @param isEnabled 0 to enable the button, otherwise disable
     */
    @Deprecated
    private void setButtonView(int id, int isEnabled) {
        // 0 means enabled, as in the int overload of setEditText; the button is never treated as a
        // help button here.
        setButtonView(id, isEnabled == 0, false);
    }
    /**
     * Update the view: enable/disable a button
     * @param id Android resource ID of button
     * @param isEnabled true to enable the button, false to disable
     */
    private void setButtonView(int id, boolean isEnabled) {
        // Shorthand for an action button, which gets a color and a listener that follow isEnabled.
        setButtonView(id, isEnabled, false);
    }

    /**
     * Update the view: enable/disable a button
     * @param id Android resource ID of button
     * @param isEnabled 0 to enable the button, otherwise disable
     * @param isHelpButton true if it is a help button
     */
    @Deprecated
    private void setButtonView(int id, int isEnabled, boolean isHelpButton) {
        setButtonView(id, isEnabled == 0, isHelpButton);
    }
    /**
     * Update the view: enable/disable a button
     * @param id Android resource ID of button
     * @param isEnabled true to enable the button, false to disable
     * @param isHelpButton true if it is a help button
     */
    private void setButtonView(int id, boolean isEnabled, boolean isHelpButton) {
        try {
            View btn = mView.findViewById(id);
            if (btn != null) {
                // Help buttons always get the listener and keep their layout color, whatever
                // isEnabled says.
                if (isHelpButton) {
                    btn.setOnClickListener(mOnClick);
                } else {
                    btn.setBackgroundColor(context.getResources().getColor(isEnabled ? R.color.welnovan_cyan : R.color.blki_bluish_grey));
                    // A disabled action button loses its listener; that is what keeps mOnClick
                    // from firing for it while the row is grey.
                    btn.setOnClickListener(isEnabled ? mOnClick : null);
                }
            }
        } catch (Exception ex) {
            BlkiLog.error("setButtonView.error: " + ex.getMessage());
        }
    }

    /**
     * Get text from android resource, that represent the given responseStatus.
     *
     * @param responseStatus requested response status
     * @return the related android string resource
     */
    private String getStatusText(ResponseStatus responseStatus) {
        // Builds the resource name from the enum name, e.g. InvalidDataFormatOrRange gives
        // configure_error_code_InvalidDataFormatOrRange, and resolves it by name at run time, so
        // renaming a status or its resource is not caught when building.
        String resourceName =  String.format(Locale.getDefault(), REQUEST_STATUS_STRING_ID, responseStatus.toString());
        int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return context.getString(resId);
    }

    /**
     * Disable all buttons of the view
     */
    private void resetButtons() {
        // Only action buttons are reset; help buttons keep their listeners and colors.
        setButtonView(R.id.bluetooth_delayed_disconnect_button, false);
        setButtonView(R.id.bluetooth_initial_advertising_interval_button, false);
        setButtonView(R.id.bluetooth_delayed_advertising_interval_button, false);
        setButtonView(R.id.bluetooth_advertising_update_delay_button, false);
        setButtonView(R.id.bluetooth_advertising_channels_button, false);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_button, false);
        setButtonView(R.id.bluetooth_connection_parameter_delay_button, false);
        setButtonView(R.id.bluetooth_current_connection_parameter_button, false);
        setButtonView(R.id.bluetooth_txpower_button, false);
        setButtonView(R.id.bluetooth_limited_advertising_button, false);

        setButtonView(R.id.welnovan_secure_connect_button, false);
        setButtonView(R.id.welnovan_secure_key_button, false);
        setButtonView(R.id.welnovan_rtc_sync_button, false);
        setButtonView(R.id.welnovan_led_button, false);
        setButtonView(R.id.welnovan_temperature_button, false);
        setButtonView(R.id.welnovan_temperature_reset_button, false);
        setButtonView(R.id.welnovan_reboot_counter_button, false);
        setButtonView(R.id.welnovan_reboot_button, false);
        setButtonView(R.id.welnovan_factory_reset_button, false);
        setButtonView(R.id.welnovan_initiate_pairing_button, false);

        setButtonView(R.id.beacon_settings_button, false);
        setButtonView(R.id.beacon_ibeacon_button, false);
        setButtonView(R.id.beacon_eddystone_uid_button, false);
        setButtonView(R.id.beacon_eddystone_url_button, false);
        setButtonView(R.id.beacon_eddystone_txpower_levels_button, false);
        setButtonView(R.id.beacon_eddystone_txpower_mode_button, false);
        setButtonView(R.id.beacon_eddystone_lock_button, false);
        setButtonView(R.id.beacon_eddystone_reset_button, false);

        setButtonView(R.id.smartkey_reset_button, false);
        setButtonView(R.id.smartkey_convenience_button, false);
        setButtonView(R.id.smartkey_pairing_button, false);
        setButtonView(R.id.smartkey_secure_button, false);
        setButtonView(R.id.smartkey_authenticate_button, false);
        setButtonView(R.id.smartkey_button_button, false);
    }

    private void showDialog(int actionId) {
        BlkiLog.info("showDialog: resId=" + actionId);

        // Confirmation dialogs set withReceiver, which adds a cancel button and a result receiver;
        // help dialogs show only an OK button.
        boolean withReceiver = false;
        int resTitle, resText;

        switch (actionId) {
            // Bluetooth help
            case R.id.bluetooth_delayed_disconnect_help:
                resTitle = R.string.configure_bluetooth_delayed_disconnect;
                resText = R.string.configure_bluetooth_delayed_disconnect_help;
                break;
            case R.id.bluetooth_delayed_advertising_interval_help:
                resTitle = R.string.configure_bluetooth_delayed_advertising_interval;
                resText = R.string.configure_bluetooth_delayed_advertising_interval_help;
                break;
            case R.id.bluetooth_advertising_update_delay_help:
                resTitle = R.string.configure_bluetooth_advertising_update_delay;
                resText = R.string.configure_bluetooth_advertising_update_delay_help;
                break;
            case R.id.bluetooth_limited_advertising_help:
                resTitle = R.string.configure_bluetooth_limited_advertising;
                resText = R.string.configure_bluetooth_limited_advertising_help;
                break;
            case R.id.bluetooth_delayed_connection_parameter_help:
                resTitle = R.string.configure_bluetooth_delayed_connection_parameter;
                resText = R.string.configure_bluetooth_delayed_connection_parameter_help;
                break;
            case R.id.bluetooth_connection_parameter_delay_help:
                resTitle = R.string.configure_bluetooth_connection_parameter_delay;
                resText = R.string.configure_bluetooth_connection_parameter_delay_help;
                break;
            case R.id.bluetooth_current_connection_parameter_help:
                resTitle = R.string.configure_bluetooth_current_connection_parameter;
                resText = R.string.configure_bluetooth_current_connection_parameter_help;
                break;

            // Welnovan help
            case R.id.welnovan_reboot_counter_help:
                resTitle = R.string.configure_welnovan_reboot_counter;
                resText = R.string.configure_welnovan_reboot_counter_help;
                break;
            case R.id.welnovan_initiate_pairing_help:
                resTitle = R.string.configure_welnovan_initiate_pairing;
                resText = R.string.configure_welnovan_initiate_pairing_help;
                break;
            // Action buttons listed here ask for confirmation; the action itself runs from the
            // receiver attached below.
            case R.id.welnovan_secure_key_button:
                resTitle = R.string.configure_welnovan_secure_key;
                resText = R.string.configure_welnovan_secure_key_prompt;
                withReceiver = true;
                break;
            case R.id.welnovan_reboot_button:
                resTitle = R.string.configure_welnovan_reboot;
                resText = R.string.configure_welnovan_reboot_prompt;
                withReceiver = true;
                break;
            case R.id.welnovan_factory_reset_button:
                resTitle = R.string.configure_welnovan_factory_reset;
                resText = R.string.configure_welnovan_factory_reset_prompt;
                withReceiver = true;
                break;

            // Beacon help
            case R.id.beacon_settings_frames_help:
                resTitle = R.string.configure_beacon_settings_frames;
                resText = R.string.configure_beacon_settings_frames_help;
                break;
            case R.id.beacon_settings_selected_type_help:
                resTitle = R.string.configure_beacon_settings_selected_type;
                resText = R.string.configure_beacon_settings_selected_type_help;
                break;
            case R.id.beacon_settings_daytime_help:
                resTitle = R.string.configure_beacon_settings_daytime;
                resText = R.string.configure_beacon_settings_daytime_help;
                break;
            case R.id.beacon_eddystone_lock_button:
                resTitle = R.string.configure_beacon_eddystone_lock;
                resText = R.string.configure_beacon_eddystone_lock_prompt;
                withReceiver = true;
                break;
            case R.id.beacon_eddystone_reset_button:
                resTitle = R.string.configure_beacon_eddystone_reset;
                resText = R.string.configure_beacon_eddystone_reset_prompt;
                withReceiver = true;
                break;

            // SmartKey help
            case R.id.smartkey_reset_help:
                resTitle = R.string.configure_smartkey_reset;
                resText = R.string.configure_smartkey_reset_help;
                break;
            case R.id.smartkey_convenience_help:
                resTitle = R.string.configure_smartkey_convenience;
                resText = R.string.configure_smartkey_convenience_help;
                break;
            case R.id.smartkey_pairing_help:
                resTitle = R.string.configure_smartkey_pairing;
                resText = R.string.configure_smartkey_pairing_help;
                break;
            case R.id.smartkey_secure_help:
                resTitle = R.string.configure_smartkey_secure;
                resText = R.string.configure_smartkey_secure_help;
                break;
            case R.id.smartkey_authenticate_help:
                resTitle = R.string.configure_smartkey_authenticate;
                resText = R.string.configure_smartkey_authenticate_help;
                break;
            case R.id.smartkey_button_help:
                resTitle = R.string.configure_smartkey_button;
                resText  = R.string.configure_smartkey_button_help;
                break;

            default:
                BlkiLog.error("showDialog.error: no dialog info found");
                return;
        }

        Intent dialogIntent = new Intent(context, DialogActivity.class);
        // NEW_TASK is required by startActivity when the context is not an activity; CLEAR_TOP
        // brings an already open DialogActivity forward instead of stacking another one.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dialogIntent.putExtra("EXTRA_DIALOGTITLE", context.getString(resTitle));
        dialogIntent.putExtra("EXTRA_DIALOGTEXT", context.getString(resText));
        dialogIntent.putExtra("EXTRA_POSBUTTONTEXT", context.getString(R.string.dialog_ok));

        if (withReceiver) {
            dialogIntent.putExtra("EXTRA_NEGBUTTONTEXT", context.getString(R.string.dialog_cancel));
            // With a null handler, ResultReceiver calls onReceiveResult on the thread that
            // delivers the result rather than on a chosen looper.
            dialogIntent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // 1: positive button was pressed
                    if (resultCode == 1) {
                        // The chosen action is posted with a 200 ms delay through a Handler
                        // instead of running inside the callback; actionId is the id passed to
                        // showDialog.
                        try {
                            Runnable method = new Runnable() {
                                public void run() {
                                    switch (actionId) {
                                        case R.id.welnovan_factory_reset_button:
                                            setFactoryReset();
                                            break;
                                        case R.id.welnovan_reboot_button:
                                            makeReboot();
                                            break;
                                        case R.id.welnovan_secure_key_button:
                                            setSecureKey();
                                            break;
                                        case R.id.beacon_eddystone_lock_button:
                                            // false skips the confirmation step and writes the
                                            // lock, since this already is the confirmation's
                                            // result.
                                            setEddystoneLock(false);
                                            break;
                                        case R.id.beacon_eddystone_reset_button:
                                            setEddystoneReset();
                                            break;
                                        default:
                                            BlkiLog.error("showDialog.onReceiveResult.error: no result action found");
                                    }
                                }
                            };
                            new Handler().postDelayed(method, 200);
                        } catch (Exception ex) {
                            BlkiLog.error("showDialog.onReceiveResult.runnable.error: " + ex.getMessage());
                        }
                    }
                }
            });
        }

        context.startActivity(dialogIntent);
    }

    @Override
    protected void onWelnovanConnected() {
        BlkiLog.info("onWelnovanConnected.isFirstConnect=" + isFirstConnect);

        // Clearing isFirstConnect means a later Device or Timeout disconnect is not retried; only
        // Reboot and the factory-reset reasons still reconnect automatically.
        isFirstConnect = false;
        // The auth flag stays false until onSmartKeyReadMode or a mode write reports pairing or
        // secure mode.
        isSmartKeyModeAuth = false;

        showFirmware();
        application.getMainReceiver().setStatus(R.string.configure_isconnected);

        // Full refresh, so every supported row issues its read on each new connection, including
        // reconnects after a reboot.
        readAllValues(true);

        // The reload icon marks the floating button as refresh; its click handler sees the device
        // ready and rereads all values.
        mFloatingActionButton.setImageResource(R.drawable.ic_reload_white_24dp);
        mFloatingActionButton.show();
    }

    @Override
    protected void onWelnovanDisconnected(DisconnectReason disconnectReason) {
        // A disconnect can arrive after the fragment left its activity; the view and activity
        // calls below are skipped then.
        if (!isAdded()) {
            BlkiLog.debug("onWelnovanDisconnected: ConfigureItemFragment is detached");
            return;
        }

        BlkiLog.info("onWelnovanDisconnected.isFirstConnect=" + isFirstConnect);

        // && binds tighter than ||: Device or Timeout reconnect only while isFirstConnect is true,
        // whereas Reboot and the three factory-reset reasons reconnect every time, e.g. after
        // makeReboot or setFactoryReset.
        if (
                isFirstConnect && (disconnectReason.equals(DisconnectReason.Device) || disconnectReason.equals(DisconnectReason.Timeout)) ||
                        disconnectReason.equals(DisconnectReason.Reboot) ||
                        disconnectReason.equals(DisconnectReason.FactoryDataReset) ||
                        disconnectReason.equals(DisconnectReason.FactoryImageReset) ||
                        disconnectReason.equals(DisconnectReason.FactoryFlashReset)
        ) {
            // Cleared so a second Device or Timeout disconnect during the retry ends in the
            // disconnected view instead of another retry.
            isFirstConnect = false;

            BlkiLog.info("onWelnovanDisconnected: try to reconnect");

            try {
                Runnable method = new Runnable() {
                    public void run() {
                        connectDevice();
                    }
                };
                // The reconnect runs 100 ms later on a Handler instead of inside the disconnect
                // callback.
                new Handler().postDelayed(method, 100);
            } catch (Exception ex) {
                BlkiLog.error("onWelnovanDisconnected.reconnect.error: " + ex.getMessage());
            }
        } else {
            application.getMainReceiver().setStatus(R.string.configure_isdisconnected);

            // The bluetooth icon marks the floating button as reconnect; its click handler then
            // finds the device not ready and calls connectDevice.
            mFloatingActionButton.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
            mFloatingActionButton.show();
            mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);
            TextView textView = mView.findViewById(R.id.connect_label);
            textView.setText(context.getString(R.string.configure_disconnect_title));

            // All action buttons go grey, since no request can be sent while disconnected.
            resetButtons();
        }
    }

    /**
     * Show the status of a write request.
     *
     * @param responseStatus response status of the request
     * @param resourceId string resource shown on success, 0 for the default text
     */
    private void onWelnovanWriteDefault(ResponseStatus responseStatus, int resourceId) {
        // Runs for every non-notifying write reply from handleResponseListener; resourceId comes
        // from the action's success message, and 0 selects the generic write-successful text.
        if (responseStatus.equals(ResponseStatus.Success)) {
            if (resourceId == 0) resourceId = R.string.configure_write_successful;
            application.getMainReceiver().setStatus(resourceId);
        } else {
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(responseStatus));
        }
    }

    /**
     * Update the view: show the firmware name
     */
    private void showFirmware() {
        mView.findViewById(R.id.general_firmware_label).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.general_firmware_value).setVisibility(View.VISIBLE);
        // The firmware name comes from the connected device object, so this is called from
        // onWelnovanConnected.
        setEditText(R.id.general_firmware_value, mWelnovan.FIRMWARE.LONGNAME, true);
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readDelayedDisconnect</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param delayedDisconnect value of the delayed disconnect
     */
    public void onWelnovanReadDelayedDisconnect(boolean isSuccessful, WelnovanDataItem<Integer> delayedDisconnect) {
        BlkiLog.info("onWelnovanReadDelayedDisconnect: success=" + isSuccessful);

        // A null item shows as -1; on failure setEditText keeps the old text and only disables the
        // field.
        int delayedDisconnectValue = delayedDisconnect == null ? -1 : getDataItemValue(delayedDisconnect);

        // Help and action buttons follow the read result, so help for this row is only clickable
        // after a successful read.
        setButtonView(R.id.bluetooth_delayed_disconnect_help, isSuccessful, true);
        setButtonView(R.id.bluetooth_delayed_disconnect_button, isSuccessful);

        String editText = String.format(Locale.getDefault(), "%d", delayedDisconnectValue);
        setEditText(R.id.bluetooth_delayed_disconnect_edit, editText, isSuccessful);
    }

    /**
     * Call request to set a delayed disconnect. The value is read out from an edittext which
     * is updated by this fragment before.
     */
    private void setDelayedDisconnect() {
        try {
            EditText editText = mView.findViewById(R.id.bluetooth_delayed_disconnect_edit);
            if (editText != null) {
                // Integer.valueOf throws NumberFormatException on empty or non-numeric text; the
                // catch turns it into the invalid-format status message and nothing is sent.
                mWelnovan.writeDelayedDisconnect(Integer.valueOf(editText.getText().toString()), mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setDelayedDisconnect.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Update the spinner for the time interval
     *
     * @param spinner spinner to update
     * @param value timer value
     */
    private void setAdvertisingIntervalSpinner(Spinner spinner, int value) {
        // Maps a device interval in the spinner's units to the 40-entry list built in
        // initBluetoothValues: below 100 selects the first entry, 10000 or more selects the last.
        if (value < 100) {
            spinner.setSelection(0);
            return;
        }

        if (value >= 10000) {
            spinner.setSelection(spinner.getCount() - 1);
            return;
        }

        // Walks the list, adding 100 per step up to 2500 and 500 after, and picks entry t when t
        // <= value < t + step. Example: 4200 passes 3000 (position 25) and 3500 (26) and stops at
        // 4000 (27); 2550 stops at 2500 (24); 150 selects 100 (0).
        int position = 0;
        int t = 0, n = 100;
        for (; t < 10000; position++) {
            t += n;
            // The step switches right after reaching 2500, so the next entry is 3000, matching the
            // jump in the list.
            if (t == 2500) n = 500;
            if (t <= value && value < t + n) {
                spinner.setSelection(position);
                break;
            }
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readInitialAdvertisingInterval</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param initialAdvertisingInterval initial advertising interval
     */
    public void onWelnovanReadInitialAdvertisingInterval(boolean isSuccessful, WelnovanDataItem<Integer> initialAdvertisingInterval) {
        BlkiLog.debug("onWelnovanReadInitialAdvertisingInterval: success=" + isSuccessful);

        // Action button and label colors follow the read result; this row has no help button.
        setButtonView(R.id.bluetooth_initial_advertising_interval_button, isSuccessful);
        setLabel(R.id.bluetooth_initial_advertising_interval_label, isSuccessful);
        setLabel(R.id.bluetooth_initial_advertising_interval_legend, isSuccessful);

        Spinner spinner = mView.findViewById(R.id.bluetooth_initial_advertising_interval_spinner);
        // On failure the spinner is disabled and keeps whatever selection it had.
        if (!isSuccessful) {
            spinner.setEnabled(false);
        } else {
            // A successful reply without an item counts as 0, which selects the first entry.
            int initialAdvertisingIntervalValue = initialAdvertisingInterval == null ? 0 : getDataItemValue(initialAdvertisingInterval);
            spinner.setEnabled(true);
            setAdvertisingIntervalSpinner(spinner, initialAdvertisingIntervalValue);
        }
    }

    /**
     * Call request to set a initial advertising interval. The value is read out from the spinner.
     */
    private void setInitialAdvertisingInterval() {
        try {
            Spinner spinner = mView.findViewById(R.id.bluetooth_initial_advertising_interval_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            // The written value is the selected entry's number, not its position; a missing
            // selection throws in getValue and is reported as a format error.
            mWelnovan.writeInitialAdvertisingInterval(item.getValue(), mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("writeInitialAdvertisingInterval.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readDelayedAdvertisingInterval</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param delayedAdvertisingInterval delayed advertising interval
     */
    public void onWelnovanReadDelayedAdvertisingInterval(boolean isSuccessful, WelnovanDataItem<Integer> delayedAdvertisingInterval) {
        BlkiLog.info("onWelnovanReadDelayedAdvertisingInterval: success=" + isSuccessful);

        setButtonView(R.id.bluetooth_delayed_advertising_interval_help, isSuccessful, true);
        setButtonView(R.id.bluetooth_delayed_advertising_interval_button, isSuccessful);

        Spinner spinner = mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner);
        if (!isSuccessful) {
            spinner.setEnabled(false);
        } else {
            int delayedAdvertisingIntervalValue = delayedAdvertisingInterval == null ? 0 : getDataItemValue(delayedAdvertisingInterval);
            spinner.setEnabled(true);
            setAdvertisingIntervalSpinner(spinner, delayedAdvertisingIntervalValue);
        }
    }

    /**
     * Call request to set a delayed advertising interval. The value is read out from the spinner.
     */
    private void setDelayedAdvertisingInterval() {
        try {
            Spinner spinner = mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner);
            SpinnerItem interval = (SpinnerItem) spinner.getSelectedItem();
            mWelnovan.writeDelayedAdvertisingInterval(interval.getValue(), mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("writeDelayedAdvertisingInterval.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }

    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readAdvertisingUpdateDelay</code>
     * was called.
     *
     * @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param advertisingUpdateDelay advertising update delay
     */
    public void onWelnovanReadAdvertisingUpdateDelay(boolean isSuccessful, WelnovanDataItem<Integer> advertisingUpdateDelay) {
        BlkiLog.info("onWelnovanReadAdvertisingUpdateDelay: success=" + isSuccessful);

        int advertisingUpdateDelayValue = advertisingUpdateDelay == null ? 0 : getDataItemValue(advertisingUpdateDelay);

        setButtonView(R.id.bluetooth_advertising_update_delay_help, isSuccessful, true);
        setButtonView(R.id.bluetooth_advertising_update_delay_button, isSuccessful);

        String editText = String.format(Locale.getDefault(), "%d", advertisingUpdateDelayValue);
        setEditText(R.id.bluetooth_advertising_update_delay_edit, editText, isSuccessful);
    }

    /**
     * Call request to set an advertising delay. The value is read out from an edittext which
     * is updated by this fragment before.
     */
    private void setAdvertisingUpdateDelay() {
        try {
            EditText editText = mView.findViewById(R.id.bluetooth_advertising_update_delay_edit);
            if (editText != null) {
                mWelnovan.writeAdvertisingUpdateDelay(Integer.valueOf(editText.getText().toString()), mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setAdvertisingUpdateDelay.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }
    /**
     * Callback method which is called every time the method <code>Welnovan.readAdvertisingChannels</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param channels bitmask with channels to advertise
     */
    public void onWelnovanReadAdvertisingChannels(boolean isSuccessful, WelnovanDataItem<Integer> channels) {
        BlkiLog.info("onWelnovanReadAdvertisingChannels: success=" + isSuccessful);

        // A null item counts as mask 0, so all three boxes end up unchecked.
        int channelsValue = channels == null ? 0 : getDataItemValue(channels);

        setLabel(R.id.bluetooth_advertising_channels_label, isSuccessful);
        setLabel(R.id.bluetooth_advertising_channels_legend, isSuccessful);
        setButtonView(R.id.bluetooth_advertising_channels_button, isSuccessful);

        // Bits 0x01, 0x02 and 0x04 map to checkboxes 1 to 3; e.g. a mask of 6 checks boxes 2 and 3
        // and unchecks box 1.
        setCheckBox(R.id.bluetooth_advertising_channels_check1, (channelsValue & 0x01) == 0x01, isSuccessful);
        setCheckBox(R.id.bluetooth_advertising_channels_check2, (channelsValue & 0x02) == 0x02, isSuccessful);
        setCheckBox(R.id.bluetooth_advertising_channels_check3, (channelsValue & 0x04) == 0x04, isSuccessful);
    }

    /**
     * Call request to set the advertising channels bitmask. The value is read out from
     * checkboxes.
     */
    private void setAdvertisingChannels() {
        CheckBox checkBox1 = mView.findViewById(R.id.bluetooth_advertising_channels_check1);
        CheckBox checkBox2 = mView.findViewById(R.id.bluetooth_advertising_channels_check2);
        CheckBox checkBox3 = mView.findViewById(R.id.bluetooth_advertising_channels_check3);

        if (checkBox1 != null && checkBox2 != null && checkBox3 != null) {
            // Builds the same mask from the boxes, e.g. boxes 1 and 3 give 0x05; nothing is
            // written if any of the three checkboxes is missing from the layout.
            int count = 0;
            if (checkBox1.isChecked()) count |= 0x01;
            if (checkBox2.isChecked()) count |= 0x02;
            if (checkBox3.isChecked()) count |= 0x04;

            mWelnovan.writeAdvertisingChannels(count, mResponseListener);
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readDelayedConnectionParameter</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param delayedConnectionParameter delayed connection parameter
     */
    public void onWelnovanReadDelayedConnectionParameter(boolean isSuccessful, WelnovanDataItem<ConnectionParameter> delayedConnectionParameter) {
        BlkiLog.info("onWelnovanReadDelayedConnectionParameter: success=" + isSuccessful);

        ConnectionParameter delayedConnectionParameterValue = delayedConnectionParameter == null ? null : getDataItemValue(delayedConnectionParameter);

        setButtonView(R.id.bluetooth_delayed_connection_parameter_help, isSuccessful, true);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_button, isSuccessful);

        // Only the maximum interval and the timeout are shown; the minimum interval and the
        // latency are recomputed when writing.
        String editTextInterval = String.format(Locale.getDefault(), "%d", delayedConnectionParameterValue == null ? 0 : delayedConnectionParameterValue.getIntervalMax());
        setEditText(R.id.bluetooth_delayed_connection_parameter_interval_edit, editTextInterval, isSuccessful);

        String editTextTimeout = String.format(Locale.getDefault(), "%d", delayedConnectionParameterValue == null ? 0 : delayedConnectionParameterValue.getTimeout());
        setEditText(R.id.bluetooth_delayed_connection_parameter_timeout_edit, editTextTimeout, isSuccessful);
    }

    /**
     * Call request to set a delayed connection parameter. The value is read out from an edittext
     * which is updated by this fragment before.
     */
    private void setDelayedConnectionParameter() {
        try {
            EditText editIntervalMax = mView.findViewById(R.id.bluetooth_delayed_connection_parameter_interval_edit);
            EditText editTimeout = mView.findViewById(R.id.bluetooth_delayed_connection_parameter_timeout_edit);

            if (editIntervalMax != null && editTimeout != null) {
                ConnectionParameter connectionParameter = new ConnectionParameter();

                // The minimum interval is the maximum minus 40 with a floor of 10: 100 gives 60,
                // while 30 gives -10 and is raised to 10. Latency is always written as 0.
                int intervalMax = Integer.valueOf(editIntervalMax.getText().toString());
                int intervalMin = intervalMax - 40;
                if (intervalMin < 10) intervalMin = 10;

                connectionParameter.setIntervalMax(intervalMax);
                connectionParameter.setIntervalMin(intervalMin);
                connectionParameter.setTimeout(Integer.valueOf(editTimeout.getText().toString()));
                connectionParameter.setLatency(0);

                mWelnovan.writeDelayedConnectionParameter(connectionParameter, mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setDelayedConnectionParameter.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readConnectionParameterDelay</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param connectionParameterDelay delay for connection parameter settings
     */
    public void onWelnovanReadConnectionParameterDelay(boolean isSuccessful, WelnovanDataItem<Integer> connectionParameterDelay) {
        BlkiLog.info("onWelnovanReadConnectionParameterDelay: success=" + isSuccessful);

        int connectionParameterDelayValue = connectionParameterDelay == null ? 0 : getDataItemValue(connectionParameterDelay);

        setButtonView(R.id.bluetooth_connection_parameter_delay_help, isSuccessful, true);
        setButtonView(R.id.bluetooth_connection_parameter_delay_button, isSuccessful);

        String editText = String.format(Locale.getDefault(), "%d", connectionParameterDelayValue);
        setEditText(R.id.bluetooth_connection_parameter_delay_edit, editText, isSuccessful);
    }

    /**
     * Call request to set a delay for connection settings. The value is read out from an edittext
     * which is updated by this fragment before.
     */
    private void setConnectionParameterDelay() {
        try {
            EditText editText = mView.findViewById(R.id.bluetooth_connection_parameter_delay_edit);
            if (editText != null) {
                mWelnovan.writeConnectionParameterDelay(Integer.valueOf(editText.getText().toString()), mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setConnectionParameterDelay.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readCurrentConnectionParameter</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param currentConnectionParameter current connection parameter
     */
    public void onWelnovanReadCurrentConnectionParameter(boolean isSuccessful, WelnovanDataItem<Object> currentConnectionParameter) {
        BlkiLog.debug("onWelnovanReadCurrentConnectionParameter: success=" + isSuccessful);

        // The reply type tells read from write: a read carries a CurrentConnectionParameter, while
        // the write reply carries the ConnectionParameter sent by setCurrentConnectionParameter,
        // of which the maximum interval is shown.
        Object currentConnectionParameterValue = currentConnectionParameter == null ? null : getDataItemValue(currentConnectionParameter);
        boolean isSuccess = isSuccessful;
        int interval = 0;
        int timeout = 0;

        if (currentConnectionParameterValue instanceof CurrentConnectionParameter) {
            BlkiLog.debug("onWelnovanReadCurrentConnectionParameter: type is CurrentConnectionParameter => read action");

            CurrentConnectionParameter ccp = (CurrentConnectionParameter) currentConnectionParameterValue;
            interval = ccp.getInterval();
            timeout = ccp.getTimeout();
        } else if (currentConnectionParameterValue instanceof ConnectionParameter) {
            BlkiLog.debug("onWelnovanReadCurrentConnectionParameter: type is ConnectionParameter => write action");

            ConnectionParameter connectionParameter = (ConnectionParameter) currentConnectionParameterValue;
            interval = connectionParameter.getIntervalMax();
            timeout = connectionParameter.getTimeout();
        } else {
            BlkiLog.error("onWelnovanReadCurrentConnectionParameter: datatype error");
            // Any other type, including a null value, is handled as a failure, so the row greys
            // out even if the status was Success.
            isSuccess = false;
        }

        setButtonView(R.id.bluetooth_current_connection_parameter_help, isSuccess, true);
        setButtonView(R.id.bluetooth_current_connection_parameter_button, isSuccess);

        String editTextInterval = String.format(Locale.getDefault(), "%d", interval);
        setEditText(R.id.bluetooth_current_connection_parameter_interval_edit, editTextInterval, isSuccess);

        String editTextTimeout = String.format(Locale.getDefault(), "%d", timeout);
        setEditText(R.id.bluetooth_current_connection_parameter_timeout_edit, editTextTimeout, isSuccess);
    }

    /**
     * Call request to set the current connection parameter. The value is read out from an edittext
     * which is updated by this fragment before.
     */
    private void setCurrentConnectionParameter() {
        try {
            EditText editIntervalMax = mView.findViewById(R.id.bluetooth_current_connection_parameter_interval_edit);
            EditText editTimeout = mView.findViewById(R.id.bluetooth_current_connection_parameter_timeout_edit);

            if (editIntervalMax != null && editTimeout != null) {
                ConnectionParameter connectionParameter = new ConnectionParameter();

                // Same minimum-interval rule as setDelayedConnectionParameter: maximum minus 40,
                // but at least 10.
                int intervalMax = Integer.valueOf(editIntervalMax.getText().toString());
                int intervalMin = intervalMax - 40;
                if (intervalMin < 10) intervalMin = 10;

                connectionParameter.setIntervalMax(intervalMax);
                connectionParameter.setIntervalMin(intervalMin);
                connectionParameter.setTimeout(Integer.valueOf(editTimeout.getText().toString()));
                connectionParameter.setLatency(0);

                mWelnovan.writeCurrentConnectionParameter(connectionParameter, mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setCurrentConnectionParameter.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readTxPower</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param txPower transmission power
     */
    public void onWelnovanReadTxPower(boolean isSuccessful, WelnovanDataItem<Short> txPower) {
        BlkiLog.debug("onWelnovanReadTxPower: success=" + isSuccessful);

        setButtonView(R.id.bluetooth_txpower_button, isSuccessful);

        setLabel(R.id.bluetooth_txpower_label, isSuccessful);
        setLabel(R.id.bluetooth_txpower_legend, isSuccessful);

        Spinner spinner = mView.findViewById(R.id.bluetooth_txpower_spinner);
        if (!isSuccessful) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);

            // The number of spinner entries equals the length of the value table, since
            // initBluetoothValues builds one entry per table value.
            int spinnerItemsSize = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length;
            int txPowerValue = txPower == null ? 0 : getDataItemValue(txPower);

            // A reading below the first table value selects position 0; a reading at or above the
            // last value selects the last position.
            if (txPowerValue < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[0]) {
                spinner.setSelection(0);
                return;
            }

            if (txPowerValue >= Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[spinnerItemsSize - 1]) {
                spinner.setSelection(spinnerItemsSize - 1);
                return;
            }

            // Otherwise picks the position whose value is at most the reading while the next value
            // is larger, i.e. the entry at or just below the reading when the table is ascending.
            int position = 0;
            for (; position < spinnerItemsSize - 1; position++) {
                int t0 = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[position];
                int t1 = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[position + 1];
                if (t0 <= txPowerValue && txPowerValue < t1) {
                    spinner.setSelection(position);
                    break;
                }
            }
        }
    }

    /**
     * Call request to set the transmission power. The value is read out from the spinner.
     */
    private void setTxPower() {
        try {
            Spinner spinner = mView.findViewById(R.id.bluetooth_txpower_spinner);
            SpinnerItem txPower = (SpinnerItem) spinner.getSelectedItem();
            // Spinner values are ints; the write takes a short, so the value is narrowed with a
            // cast.
            mWelnovan.writeTxPower((short) txPower.getValue(), mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("writeTxPower.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readLimitedAdvertising</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param limitedAdvertising limited advertising time
     */
    public void onWelnovanReadLimitedAdvertising(boolean isSuccessful, WelnovanDataItem<Integer> limitedAdvertising) {
        BlkiLog.info("onWelnovanReadLimitedAdvertising: success=" + isSuccessful);

        int limitedAdvertisingValue = limitedAdvertising == null ? 0 : getDataItemValue(limitedAdvertising);

        setButtonView(R.id.bluetooth_limited_advertising_help, isSuccessful, true);
        setButtonView(R.id.bluetooth_limited_advertising_button, isSuccessful);

        String editText = String.format(Locale.getDefault(), "%d", limitedAdvertisingValue);
        setEditText(R.id.bluetooth_limited_advertising_edit, editText, isSuccessful);
    }

    /**
     * Call request to set a limit for the advertising. The value is read out from an edittext
     * which is updated by this fragment before.
     */
    private void setLimitedAdvertising() {
        try {
            EditText editText = mView.findViewById(R.id.bluetooth_limited_advertising_edit);
            if (editText != null) {
                mWelnovan.writeLimitedAdvertising(Integer.valueOf(editText.getText().toString()), mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setLimitedAdvertising.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readStateCounter</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param stateCounter state counter with information about Welnovan restarts
     */
    public void onWelnovanReadRebootCounter(boolean isSuccessful, WelnovanDataItem<StateCounter> stateCounter) {
        BlkiLog.debug("onWelnovanReadRebootCounter: success=" + isSuccessful);

        // A null item gives a null counter, which shows as 0 resets.
        StateCounter stateCounterValue = stateCounter == null ? null : getDataItemValue(stateCounter);

        // Only the reset count of the state counter is shown, formatted through the reboot string
        // resource.
        int reboots = stateCounterValue == null ? 0 : stateCounterValue.getResets();

        setButtonView(R.id.welnovan_reboot_counter_help, isSuccessful, true);
        setButtonView(R.id.welnovan_reboot_counter_button, isSuccessful);

        // On failure the counter text is left unchanged; only its buttons turn grey.
        if (isSuccessful) setEditText(R.id.welnovan_reboot_counter_value, context.getString(R.string.configure_welnovan_reboot_value, reboots), isSuccessful);
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readRTC</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param calendar calendar
     */
    public void onWelnovanReadRTC(boolean isSuccessful, WelnovanDataItem<Calendar> calendar) {
        BlkiLog.info("onWelnovanReadRTC: success=" + isSuccessful);

        Calendar calendarValue = calendar == null ? null : getDataItemValue(calendar);

        setButtonView(R.id.welnovan_rtc_sync_button, isSuccessful);

        // Formats month abbreviation, day, year and 24-hour time from the one Calendar argument
        // using %1$ indexing; a failed read leaves the old text.
        if (isSuccessful) setEditText(R.id.welnovan_rtc_sync_value, String.format(Locale.getDefault(), "%1$tb %1$td %1$tY - %1$tH:%1$tM:%1$tS", calendarValue), isSuccessful);
    }

    /**
     * Call request to set the current system time of the mobile device to the Welnovan.
     */
    private void setRTC() {
        // The reply comes back as SyncRTC, which getConfigureItemAction routes to
        // onWelnovanReadRTC, so the time row is refreshed from the sync reply.
        mWelnovan.syncRTC(mResponseListener);
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readSecureConnect</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param secureConnect secure connect state
     */
    public void onWelnovanReadSecureConnect(boolean isSuccessful, WelnovanDataItem<Boolean> secureConnect) {
        BlkiLog.debug("onWelnovanReadSecureConnect: success=" + isSuccessful);

        boolean secureConnectValue = secureConnect == null ? false : getDataItemValue(secureConnect);

        setButtonView(R.id.welnovan_secure_connect_button, isSuccessful);
        // The secure key button follows the secure connect read, so it stays grey until that read
        // succeeds.
        setButtonView(R.id.welnovan_secure_key_button, isSuccessful);
        setLabel(R.id.welnovan_secure_connect_label, isSuccessful);
        setLabel(R.id.welnovan_secure_connect_legend, isSuccessful);
        setCheckBox(R.id.welnovan_secure_connect_check, secureConnectValue, isSuccessful);
    }

    /**
     * Call request to enable or disable the secure connect. The value is read out from the checkbox.
     */
    private void setSecureConnect() {
        CheckBox checkBox = mView.findViewById(R.id.welnovan_secure_connect_check);
        if (checkBox != null) {
            mWelnovan.writeSecureConnect(checkBox.isChecked(), mResponseListener);
        }
    }

    /**
     * Call request to set the secure key. The value is read out from provided edittext.
     */
    private void setSecureKey() {
        EditText editText = mView.findViewById(R.id.welnovan_secure_key_edit);
        if (editText != null) {
            // The key text is passed as typed; this runs only after the confirmation dialog from
            // showDialog.
            mWelnovan.writeSecureKey(editText.getText().toString(), mResponseListener);
        }
    }

    /**
     * Callback method which is called every time the method <code>Welnovan.readTemperature</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param temperature Welnovan temperature
     */
    public void onWelnovanReadTemperature(boolean isSuccessful, WelnovanDataItem<Float> temperature) {
        BlkiLog.info("onWelnovanReadTemperature: success=" + isSuccessful);

        // A null item counts as 0.0.
        float temperatureValue = temperature == null ? 0.0f : getDataItemValue(temperature);

        setButtonView(R.id.welnovan_temperature_button, isSuccessful);
        setButtonView(R.id.welnovan_temperature_reset_button, isSuccessful);
        // Locale.ROOT keeps '.' as the decimal separator, the form Float.valueOf parses when the
        // value is written back; e.g. 21.46 shows as 21.5.
        setEditText(R.id.welnovan_temperature_edit, String.format(Locale.ROOT, "%.1f", temperatureValue), isSuccessful);
    }

    /**
     * Call request to set a temperature. If <code>reset == false</code> the value is read out from an edittext
     * which is updated by this fragment before.
     * If <code>reset == true</code> <code>Float.MIN_VALUE</code> is written to reset the temperature.
     */
    private void setTemperature(boolean reset) {
        try {
            // Float.MIN_VALUE is the smallest positive float, not the most negative one; it is
            // written when reset is true or when the edit field is missing.
            float temperature = Float.MIN_VALUE;

            if (!reset) {
                EditText editText = mView.findViewById(R.id.welnovan_temperature_edit);
                if (editText != null) {
                    temperature = Float.valueOf(editText.getText().toString());
                }
            }

            mWelnovan.writeTemperature(temperature, mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("setTemperature.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Call request to set the LED blink values. The values is read out from a spinner and
     * an edittext which are updated by this fragment before.
     */
    private void setLED() {
        try {
            Spinner spinner = mView.findViewById(R.id.welnovan_led_spinner);
            SpinnerItem ledMode = (SpinnerItem) spinner.getSelectedItem();

            EditText editText = mView.findViewById(R.id.welnovan_led_edit);
            int ledDuration = 0;
            if (editText != null) {
                // An empty or non-numeric duration throws here, and the catch reports the format
                // error without sending anything.
                ledDuration = Integer.valueOf(editText.getText().toString());
            }

            mWelnovan.writeLEDMode(ledMode.getValue(), ledDuration, mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("setLED.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Resets the Welnovan to factory defaults
     */
    private void setFactoryReset() {
        // Buttons are disabled and the floating button hidden until the device returns.
        // onWelnovanDisconnected reconnects on the factory-reset reasons, and onWelnovanMakeReset
        // rereads everything if the request fails.
        mWelnovan.writeSystemReset(Welnovan.SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_DATA_RESET, mResponseListener);
        // The status line says a factory reset is running until the reconnect or a failure reply
        // changes it.
        application.getMainReceiver().setStatus(R.string.configure_factory_data_reset);
        mFloatingActionButton.hide();

        resetButtons();
    }

    /**
     * Restarts the Welnovan
     */
    private void makeReboot() {
        // Same follow-up as setFactoryReset: onWelnovanDisconnected reconnects on the Reboot reason,
        // and a failed request is recovered by onWelnovanMakeReset.
        mWelnovan.writeSystemReset(Welnovan.SETTING_WELNOVAN_SYSTEM_RESET_REBOOT, mResponseListener);
        application.getMainReceiver().setStatus(R.string.configure_reboot);
        mFloatingActionButton.hide();

        resetButtons();
    }

    /**
     * Callback method for the response of a system reset. Rereads all values if the reset failed.
     */
    private void onWelnovanMakeReset(boolean isSuccessful, WelnovanDataItem<?> dataItem) {
        if (!isSuccessful) {
            readAllValues(true);
        }
    }

    /**
     * Call request to initiate the pairing with the Welnovan.
     */
    private void setInitiatePairing() {
        mWelnovan.initiatePairing(mResponseListener);
    }

    /**
     * Callback method which is called for notifications of <code>Welnovan.initiatePairing</code>.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param pairingSuccessful true if the pairing was successful, otherwise false
     */
    public void onWelnovanNotifyInitiatePairing(boolean isSuccessful, WelnovanDataItem<Boolean> pairingSuccessful) {
        BlkiLog.debug("onWelnovanNotifyInitiatePairing: success=" + isSuccessful);

        // Counts as paired only when the notification succeeded and its item is present and true.
        boolean isSuccess = isSuccessful && pairingSuccessful != null && getDataItemValue(pairingSuccessful);

        BlkiLog.debug("onWelnovanNotifyInitiatePairing: paired=" + isSuccess);
        application.getMainReceiver().setStatus(isSuccess ? R.string.configure_pairing_success : R.string.configure_pairing_failed);

        // Button states are recomputed from the Bluetooth bond state after a short delay, whatever
        // the pairing result was.
        updateSmartKeyAuthenticationButtons();
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.readSettings</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param settings SmartBeacon settings
     */
    public void onSmartBeaconReadBeaconSettings(boolean isSuccessful, WelnovanDataItem<SmartBeaconSettings> settings) {
        BlkiLog.debug("onSmartBeaconReadBeaconSettings: success=" + isSuccessful);

        // The section head color follows the read result for all three settings rows at once.
        setLabel(R.id.beacon_settings_head, isSuccessful);

        SmartBeaconSettings settingsValue = settings == null ? null : getDataItemValue(settings);

        int selectedFrames = 0;
        int selectedAdvertisingType = 0;
        int dayTimeStartHour = 0;
        int dayTimeStartMinute = 0;
        int dayTimeStopHour = 0;
        int dayTimeStopMinute = 0;

        if (settingsValue != null) {
            selectedFrames = settingsValue.getSelectedFrames();
            selectedAdvertisingType = settingsValue.getSelectedAdvertisingType();
            try {
                // Day time values are read by field name through Util.getField; if any lookup
                // fails, the exception is dropped and the fields not yet read stay 0.
                dayTimeStartHour = (int) Util.getField(settingsValue, "dayTimeStartHour");
                dayTimeStartMinute = (int) Util.getField(settingsValue, "dayTimeStartMinute");
                dayTimeStopHour = (int) Util.getField(settingsValue, "dayTimeStopHour");
                dayTimeStopMinute = (int) Util.getField(settingsValue, "dayTimeStopMinute");
            } catch (Exception ignored) {
            }
        }

        // One settings reply fills the frames and advertising type rows through these two helpers.
        onSmartBeaconReadBeaconSettingsFrames(selectedFrames, isSuccessful);
        onSmartBeaconReadBeaconSettingsAdvertisingType(selectedAdvertisingType, isSuccessful);

        // Zero-padded two digits, e.g. 7 becomes "07", the same format dayTimeEditClickListener
        // writes.
        setEditText(R.id.beacon_settings_daytime_start_hour_edit, String.format(Locale.getDefault(), "%02d", settingsValue == null ? 0 : dayTimeStartHour), isSuccessful);
        setEditText(R.id.beacon_settings_daytime_start_minute_edit, String.format(Locale.getDefault(), "%02d", settingsValue == null ? 0 : dayTimeStartMinute), isSuccessful);
        setEditText(R.id.beacon_settings_daytime_stop_hour_edit, String.format(Locale.getDefault(), "%02d", settingsValue == null ? 0 : dayTimeStopHour), isSuccessful);
        setEditText(R.id.beacon_settings_daytime_stop_minute_edit, String.format(Locale.getDefault(), "%02d", settingsValue == null ? 0 : dayTimeStopMinute), isSuccessful);

        setButtonView(R.id.beacon_settings_button, isSuccessful);
        setButtonView(R.id.beacon_settings_frames_help, isSuccessful, true);
        setButtonView(R.id.beacon_settings_selected_type_help, isSuccessful, true);
        setButtonView(R.id.beacon_settings_daytime_help, isSuccessful, true);
    }
    public void onSmartBeaconReadBeaconSettingsFrames(int selectedFrames, boolean isSuccessful) {
        setLabel(R.id.beacon_settings_frames_label, isSuccessful);
        setLabel(R.id.beacon_settings_frames_legend, isSuccessful);

        boolean isFixedIBeacon = false;
        // With the fixed bit 0x80 set, the other four boxes are shown but disabled, the same state
        // the fixed-iBeacon listener in initSmartBeaconValues produces.
        if ((selectedFrames & SMARTBEACON_FRAME_FIXED_IBEACON) != 0) {
            isFixedIBeacon = true;
        }

        // 0x10 is iBeacon and 0x01, 0x02, 0x04 are frames 1 to 3; e.g. 0x12 checks iBeacon and
        // frame 2.
        setCheckBox(R.id.beacon_settings_frames_check_ibeacon, (selectedFrames & 0x10) != 0, isSuccessful && !isFixedIBeacon);
        setCheckBox(R.id.beacon_settings_frames_check_frame1, (selectedFrames & 0x01) != 0, isSuccessful && !isFixedIBeacon);
        setCheckBox(R.id.beacon_settings_frames_check_frame2, (selectedFrames & 0x02) != 0, isSuccessful && !isFixedIBeacon);
        setCheckBox(R.id.beacon_settings_frames_check_frame3, (selectedFrames & 0x04) != 0, isSuccessful && !isFixedIBeacon);
        setCheckBox(R.id.beacon_settings_frames_check_fixed_ibeacon, isFixedIBeacon, isSuccessful);

    }
    public void onSmartBeaconReadBeaconSettingsAdvertisingType(int selectedAdvertisingType, boolean isSuccessful) {
        setLabel(R.id.beacon_settings_selected_type_label, isSuccessful);
        setLabel(R.id.beacon_settings_selected_type_legend, isSuccessful);

        Spinner selectedType = mView.findViewById(R.id.beacon_settings_selected_type_spinner);
        if (!isSuccessful) {
            selectedType.setEnabled(false);
        } else {
            selectedType.setEnabled(true);

            // Device values 0, 2 and 3 map to positions 0, 1 and 2; any other value leaves the
            // current selection.
            switch (selectedAdvertisingType) {
                case 0:
                    selectedType.setSelection(0);
                    break;
                case 2:
                    selectedType.setSelection(1);
                    break;
                case 3:
                    selectedType.setSelection(2);
                    break;
            }
        }
    }

    /**
     * Call request to set a SmartBeaconSettings.
     */
    private void setSmartBeaconSettings() {
        try {
            SmartBeaconSettings smartBeaconSettings = new SmartBeaconSettings();
            // Mask built from the boxes, e.g. iBeacon and frame 1 give 0x11; fixed iBeacon adds
            // 0x80.
            int selectedFrames = 0;

            boolean isIBeaconChecked = ((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_ibeacon)).isChecked();
            if (isIBeaconChecked) selectedFrames |= 0x10;

            boolean isFrame1Checked = ((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame1)).isChecked();
            if (isFrame1Checked) selectedFrames |= 0x01;

            boolean isFrame2Checked = ((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame2)).isChecked();
            if (isFrame2Checked) selectedFrames |= 0x02;

            boolean isFrame3Checked = ((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame3)).isChecked();
            if (isFrame3Checked) selectedFrames |= 0x04;

            boolean isFixedFrameChecked = ((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_fixed_ibeacon)).isChecked();
            if (isFixedFrameChecked) selectedFrames |= SMARTBEACON_FRAME_FIXED_IBEACON;

            smartBeaconSettings.setSelectedFrames(selectedFrames);

            Spinner selectedType = mView.findViewById(R.id.beacon_settings_selected_type_spinner);
            SpinnerItem selectedTypeId = (SpinnerItem) selectedType.getSelectedItem();
            // Writes the entry's value (0, 2 or 3), not its position.
            smartBeaconSettings.setSelectedAdvertisingType(selectedTypeId.getValue());

            EditText dayTimeStartHourEdit = mView.findViewById(R.id.beacon_settings_daytime_start_hour_edit);
            if (dayTimeStartHourEdit == null) { throw new Exception("invalid dayTimeStartHour value"); }
            // Fields are set by name with Util.setField; an empty field throws
            // NumberFormatException and the whole write is skipped with the format error status.
            Util.setField(smartBeaconSettings, "dayTimeStartHour", Integer.valueOf(dayTimeStartHourEdit.getText().toString()));

            EditText dayTimeStartMinuteEdit = mView.findViewById(R.id.beacon_settings_daytime_start_minute_edit);
            if (dayTimeStartMinuteEdit == null) { throw new Exception("invalid dayTimeStartMinute value"); }
            Util.setField(smartBeaconSettings, "dayTimeStartMinute", Integer.valueOf(dayTimeStartMinuteEdit.getText().toString()));

            EditText dayTimeStopHourEdit = mView.findViewById(R.id.beacon_settings_daytime_stop_hour_edit);
            if (dayTimeStopHourEdit == null) { throw new Exception("invalid dayTimeStopHour value"); }
            Util.setField(smartBeaconSettings, "dayTimeStopHour", Integer.valueOf(dayTimeStopHourEdit.getText().toString()));

            EditText dayTimeStopMinuteEdit = mView.findViewById(R.id.beacon_settings_daytime_stop_minute_edit);
            if (dayTimeStopMinuteEdit == null) { throw new Exception("invalid dayTimeStopMinute value"); }
            Util.setField(smartBeaconSettings, "dayTimeStopMinute", Integer.valueOf(dayTimeStopMinuteEdit.getText().toString()));


            // If the device supports ReadRTC and any day time value is nonzero, the RTC sync
            // request is sent before the settings write; a window of 00:00 to 00:00 skips the
            // sync.
            if (mWelnovan.check(WelnovanAction.ReadRTC) &&
                    ((int) Util.getField(smartBeaconSettings, "dayTimeStartHour")   != 0 ||
                    (int) Util.getField(smartBeaconSettings, "dayTimeStartMinute") != 0 ||
                    (int) Util.getField(smartBeaconSettings, "dayTimeStopHour")    != 0 ||
                    (int) Util.getField(smartBeaconSettings, "dayTimeStopMinute")  != 0))
            {
                setRTC();
            }


             ((SmartBeacon) mWelnovan).writeSettings(smartBeaconSettings, mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("writeSettings.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.readIBeaconAdvertisement</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param iBeaconAdvertisement current configuration of iBeacon advertisement
     */
    public void onSmartBeaconReadIBeaconAdvertisement(boolean isSuccessful, WelnovanDataItem<IBeacon> iBeaconAdvertisement) {
        BlkiLog.info("onSmartBeaconReadIBeaconUuid: success=" + isSuccessful);

        // Head color and button follow the read result for the whole iBeacon group.
        setLabel(R.id.beacon_ibeacon_head, isSuccessful);
        setButtonView(R.id.beacon_ibeacon_button, isSuccessful);

        IBeacon iBeaconValue = iBeaconAdvertisement == null ? null : getDataItemValue(iBeaconAdvertisement);
        // The UUID text is upper-cased and split at its dashes into the five groups 8-4-4-4-12,
        // one per edit field.
        UUID uuid = iBeaconValue == null ? null : iBeaconValue.getUuid();
        String[] uuidParts = uuid == null ? null : uuid.toString().toUpperCase().split("-");

        // A missing UUID passes null, which makes setEditText disable the fields without changing
        // their text.
        setEditText(R.id.beacon_ibeacon_uuid_edit1, uuid == null ? null : uuidParts[0], isSuccessful);
        setEditText(R.id.beacon_ibeacon_uuid_edit2, uuid == null ? null : uuidParts[1], isSuccessful);
        setEditText(R.id.beacon_ibeacon_uuid_edit3, uuid == null ? null : uuidParts[2], isSuccessful);
        setEditText(R.id.beacon_ibeacon_uuid_edit4, uuid == null ? null : uuidParts[3], isSuccessful);
        setEditText(R.id.beacon_ibeacon_uuid_edit5, uuid == null ? null : uuidParts[4], isSuccessful);

        // Major, minor and measured power show as 0 when the value is missing; the fields are
        // still disabled on failure.
        setEditText(R.id.beacon_ibeacon_major_edit, String.format(Locale.getDefault(), "%d", iBeaconValue == null ? 0 : iBeaconValue.getMajor()), isSuccessful);
        setEditText(R.id.beacon_ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", iBeaconValue == null ? 0 : iBeaconValue.getMinor()), isSuccessful);
        setEditText(R.id.beacon_ibeacon_measured_power_edit, String.format(Locale.getDefault(), "%d", iBeaconValue == null ? 0 : iBeaconValue.getMeasuredPower()), isSuccessful);
    }

    /**
     * Call request to set the iBeacon advertisement. The values are read out from the edittexts.
     */
    private void setIBeaconAdvertisement() {
        try {
            IBeacon iBeaconValue = new IBeacon();

            String uuid = "";

            EditText uuidEdit1 = mView.findViewById(R.id.beacon_ibeacon_uuid_edit1);
            // The groups are rejoined with dashes; UUID.fromString throws IllegalArgumentException
            // on malformed text, which the catch reports as a format error.
            if (uuidEdit1 != null) uuid += uuidEdit1.getText();

            EditText uuidEdit2 = mView.findViewById(R.id.beacon_ibeacon_uuid_edit2);
            if (uuidEdit2 != null) uuid += "-" + uuidEdit2.getText();

            EditText uuidEdit3 = mView.findViewById(R.id.beacon_ibeacon_uuid_edit3);
            if (uuidEdit3 != null) uuid += "-" + uuidEdit3.getText();

            EditText uuidEdit4 = mView.findViewById(R.id.beacon_ibeacon_uuid_edit4);
            if (uuidEdit4 != null) uuid += "-" + uuidEdit4.getText();

            EditText uuidEdit5 = mView.findViewById(R.id.beacon_ibeacon_uuid_edit5);
            if (uuidEdit5 != null) uuid += "-" + uuidEdit5.getText();

            iBeaconValue.setUuid(UUID.fromString(uuid));


            EditText majorEdit = mView.findViewById(R.id.beacon_ibeacon_major_edit);
            if (majorEdit == null) { throw new Exception("invalid major value"); }
            iBeaconValue.setMajor(Integer.valueOf(majorEdit.getText().toString()));

            EditText minorEdit = mView.findViewById(R.id.beacon_ibeacon_minor_edit);
            if (minorEdit == null) { throw new Exception("invalid minor value"); }
            iBeaconValue.setMinor(Integer.valueOf(minorEdit.getText().toString()));

            EditText measuredPowerEdit = mView.findViewById(R.id.beacon_ibeacon_measured_power_edit);
            if (measuredPowerEdit == null) { throw new Exception("invalid measuredPower value"); }
            // Measured power is parsed as a short, so text outside the short range also ends in
            // the format error.
            iBeaconValue.setMeasuredPower(Short.valueOf(measuredPowerEdit.getText().toString()));

            ((SmartBeacon) mWelnovan).writeIBeaconAdvertisement(iBeaconValue, mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("writeIBeaconAdvertisement.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.readEddystoneUID</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param eddystoneUID Eddystone UID
     */
    public void onSmartBeaconReadEddystoneUID(boolean isSuccessful, WelnovanDataItem<EddystoneUID> eddystoneUID) {
        BlkiLog.info("onSmartBeaconReadEddystoneUID: success=" + isSuccessful);

        // Fields are editable only when the read succeeded and the Eddystone service is unlocked,
        // using the flag from the last lock-state reply.
        boolean isUnlocked = isSuccessful && !isEddystoneLocked;

        setLabel(R.id.beacon_eddystone_uid_label, isUnlocked);
        setLabel(R.id.beacon_eddystone_uid_legend, isUnlocked);
        setButtonView(R.id.beacon_eddystone_uid_button, isUnlocked);

        EddystoneUID eddystoneUIDValue = eddystoneUID == null ? null : getDataItemValue(eddystoneUID);

        // A missing UID passes null, which disables both fields and keeps their previous text.
        setEditText(R.id.beacon_eddystone_uid_namespace_edit, eddystoneUIDValue == null ? null : eddystoneUIDValue.getNamespace(), isUnlocked);
        setEditText(R.id.beacon_eddystone_uid_instance_edit, eddystoneUIDValue == null ? null : eddystoneUIDValue.getInstance(), isUnlocked);
    }

    /**
     * Call request to set the eddystone UID parts. The value is read out from edittexts
     * which are updated by this fragment before.
     */
    private void setEddystoneUID() {
        try {
            EddystoneUID eddystoneUID = new EddystoneUID();

            EditText namespaceEdit = mView.findViewById(R.id.beacon_eddystone_uid_namespace_edit);
            if (namespaceEdit == null) { throw new Exception("invalid namespace value"); }
            eddystoneUID.setNamespace(namespaceEdit.getText().toString());

            EditText instanceEdit = mView.findViewById(R.id.beacon_eddystone_uid_instance_edit);
            if (instanceEdit == null) { throw new Exception("invalid instance value"); }
            eddystoneUID.setInstance(instanceEdit.getText().toString());

            ((SmartBeacon) mWelnovan).writeEddystoneUID(eddystoneUID, mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("writeEddystoneUID.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.readEddystoneUrl</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param url Eddystone Url
     */
    public void onSmartBeaconReadEddystoneUrl(boolean isSuccessful, WelnovanDataItem<String> url) {
        BlkiLog.info("onSmartBeaconReadEddystoneUrl: success=" + isSuccessful);

        // Same rule as the UID row: a locked service keeps the URL row grey even after a
        // successful read.
        boolean isUnlocked = isSuccessful && !isEddystoneLocked;

        setLabel(R.id.beacon_eddystone_url_label, isUnlocked);
        setLabel(R.id.beacon_eddystone_url_legend, isUnlocked);
        setButtonView(R.id.beacon_eddystone_url_button, isUnlocked);

        setEditText(R.id.beacon_eddystone_url_edit, url == null ? null : getDataItemValue(url), isUnlocked);
    }

    /**
     * Call request to set the Eddystone Url. The value is read out from an edittext
     * which is updated by this fragment before.
     */
    private void setEddystoneUrl() {
        try {
            EditText urlEdit = mView.findViewById(R.id.beacon_eddystone_url_edit);
            if (urlEdit == null) { throw new Exception("invalid url value"); }
            ((SmartBeacon) mWelnovan).writeEddystoneUrl(urlEdit.getText().toString(), mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("writeEddystoneUrl.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.readEddystoneTxPowerMeasuredLevels</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param eddystoneTxPowerLevels Eddystone TxPower levels
     */
    public void onSmartBeaconReadEddystoneTxPowerLevels(boolean isSuccessful, WelnovanDataItem<EddystoneTxPowerLevels> eddystoneTxPowerLevels) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerLevels: success=" + isSuccessful);

        // The levels row also stays grey while the service is locked.
        boolean isUnlocked = isSuccessful && !isEddystoneLocked;

        setButtonView(R.id.beacon_eddystone_txpower_levels_button, isUnlocked);

        EddystoneTxPowerLevels eddystoneTxPowerLevelsValue = eddystoneTxPowerLevels == null ? null : getDataItemValue(eddystoneTxPowerLevels);

        // Each level shows as 0 when the value is missing.
        setEditText(R.id.beacon_eddystone_txpower_levels_lowest_edit, String.format(Locale.getDefault(), "%d", eddystoneTxPowerLevelsValue == null ? 0 : eddystoneTxPowerLevelsValue.getLowest()), isUnlocked);
        setEditText(R.id.beacon_eddystone_txpower_levels_low_edit, String.format(Locale.getDefault(), "%d", eddystoneTxPowerLevelsValue == null ? 0 : eddystoneTxPowerLevelsValue.getLow()), isUnlocked);
        setEditText(R.id.beacon_eddystone_txpower_levels_medium_edit, String.format(Locale.getDefault(), "%d", eddystoneTxPowerLevelsValue == null ? 0 : eddystoneTxPowerLevelsValue.getMedium()), isUnlocked);
        setEditText(R.id.beacon_eddystone_txpower_levels_high_edit, String.format(Locale.getDefault(), "%d", eddystoneTxPowerLevelsValue == null ? 0 : eddystoneTxPowerLevelsValue.getHigh()), isUnlocked);
    }

    /**
     * Call request to set Eddystone TxPower levels. The value is read out from edittexts
     * which are updated by this fragment before.
     */
    private void setEddystoneTxPowerLevels() {
        try {
            EddystoneTxPowerLevels eddystoneTxPowerLevels = new EddystoneTxPowerLevels();

            EditText lowestEdit = mView.findViewById(R.id.beacon_eddystone_txpower_levels_lowest_edit);
            if (lowestEdit == null) { throw new Exception("invalid lowest value"); }
            // Each level is parsed as a short; any empty or out-of-range field stops the write
            // with the format error.
            eddystoneTxPowerLevels.setLowest(Short.valueOf(lowestEdit.getText().toString()));

            EditText lowEdit = mView.findViewById(R.id.beacon_eddystone_txpower_levels_low_edit);
            if (lowEdit == null) { throw new Exception("invalid low value"); }
            eddystoneTxPowerLevels.setLow(Short.valueOf(lowEdit.getText().toString()));

            EditText mediumEdit = mView.findViewById(R.id.beacon_eddystone_txpower_levels_medium_edit);
            if (mediumEdit == null) { throw new Exception("invalid medium value"); }
            eddystoneTxPowerLevels.setMedium(Short.valueOf(mediumEdit.getText().toString()));

            EditText highEdit = mView.findViewById(R.id.beacon_eddystone_txpower_levels_high_edit);
            if (highEdit == null) { throw new Exception("invalid lowest value"); }
            eddystoneTxPowerLevels.setHigh(Short.valueOf(highEdit.getText().toString()));

            ((SmartBeacon) mWelnovan).writeEddystoneTxPowerMeasuredLevels(eddystoneTxPowerLevels, mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("setEddystoneTxPowerLevels.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.readEddystoneTxPowerMode</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param eddystoneTxPowerMode Eddystone TxPower mode
     */
    public void onSmartBeaconReadEddystoneTxPowerMode(boolean isSuccessful, WelnovanDataItem<Integer> eddystoneTxPowerMode) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerMode: success=" + isSuccessful);

        boolean isUnlocked = isSuccessful && !isEddystoneLocked;

        setLabel(R.id.beacon_eddystone_txpower_mode_label, isUnlocked);
        setLabel(R.id.beacon_eddystone_txpower_mode_legend, isUnlocked);
        setButtonView(R.id.beacon_eddystone_txpower_mode_button, isUnlocked);

        Spinner txPowerSpinner = mView.findViewById(R.id.beacon_eddystone_txpower_mode_spinner);
        if (!isUnlocked) {
            txPowerSpinner.setEnabled(false);
        } else {
            // The device value is used directly as the spinner position, which holds for 0 to 3 as
            // built in initEddystoneValues.
            int txPowerMode = eddystoneTxPowerMode == null ? 0 : getDataItemValue(eddystoneTxPowerMode);
            txPowerSpinner.setEnabled(true);
            txPowerSpinner.setSelection(txPowerMode);
        }
    }

    /**
     * Call request to set Eddystone TxPower mode. The value is read out from the spinner.
     */
    private void setEddystoneTxPowerMode() {
        try {
            Spinner mdoeSpinner = mView.findViewById(R.id.beacon_eddystone_txpower_mode_spinner);
            SpinnerItem txPowerMode = (SpinnerItem) mdoeSpinner.getSelectedItem();

            ((SmartBeacon) mWelnovan).writeEddystoneTxPowerMode(txPowerMode.getValue(), mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("setEddystoneUrlTxPowerMode.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.readEddystoneLockState</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param eddystoneLockState Eddystone lock/unlock state
     */
    public void onSmartBeaconReadEddystoneLockState(boolean isSuccessful, WelnovanDataItem<Boolean> eddystoneLockState) {
        BlkiLog.info("onSmartBeaconReadEddystoneLockState: success=" + isSuccessful);

        // A null item counts as unlocked; the flag is stored for the other Eddystone callbacks.
        boolean isLocked = eddystoneLockState == null ? false : getDataItemValue(eddystoneLockState);
        isEddystoneLocked = isLocked;

        // The tag records the state for setEddystoneLock: TAG_LOCKED makes the next press unlock,
        // null makes it lock.
        mView.findViewById(R.id.beacon_eddystone_lock_button).setTag(isLocked ? TAG_LOCKED : null);
        setButtonView(R.id.beacon_eddystone_lock_button, isSuccessful);
        // The label switches between the unlock and lock wording to match what the button will do
        // next.
        setEditText(R.id.beacon_eddystone_lock_label, context.getString(isLocked ? R.string.configure_beacon_eddystone_unlock : R.string.configure_beacon_eddystone_lock), isSuccessful);
        setEditText(R.id.beacon_eddystone_lock_legend, context.getString(isLocked ? R.string.configure_beacon_eddystone_unlock_legend : R.string.configure_beacon_eddystone_lock_legend), isSuccessful);

        // The reset button is offered only while unlocked, whatever the read status was.
        setButtonView(R.id.beacon_eddystone_reset_button, !isLocked);
    }

    /**
     * Call request to lock or unlock the Eddystone service. The lock key is read out from edittexts
     * which are updated by this fragment before.
     *
     * @param performLocking true: display dialog for user confirmation and lock the Eddystone service,
     *                       false: lock the Eddystone directly
     */
    private void setEddystoneLock(boolean performLocking) {
        try {
            String key = "";

            EditText keyEdit1 = mView.findViewById(R.id.beacon_eddystone_lock_edit1);
            // Joins the five key fields with dashes into UUID text, as for the iBeacon UUID; a
            // malformed key fails in UUID.fromString before any dialog is shown.
            if (keyEdit1 != null) key += keyEdit1.getText();

            EditText keyEdit2 = mView.findViewById(R.id.beacon_eddystone_lock_edit2);
            if (keyEdit2 != null) key += "-" + keyEdit2.getText();

            EditText keyEdit3 = mView.findViewById(R.id.beacon_eddystone_lock_edit3);
            if (keyEdit3 != null) key += "-" + keyEdit3.getText();

            EditText keyEdit4 = mView.findViewById(R.id.beacon_eddystone_lock_edit4);
            if (keyEdit4 != null) key += "-" + keyEdit4.getText();

            EditText keyEdit5 = mView.findViewById(R.id.beacon_eddystone_lock_edit5);
            if (keyEdit5 != null) key += "-" + keyEdit5.getText();

            UUID keyUuid = UUID.fromString(key);

            // The comparison is by reference, which matches because the tag is set from the
            // TAG_LOCKED constant itself.
            if (mView.findViewById(R.id.beacon_eddystone_lock_button).getTag() == TAG_LOCKED) {
                // Unlock Eddystone service
                ((SmartBeacon) mWelnovan).writeEddystoneUnlock(keyUuid, mResponseListener);
            } else {
                // Lock Eddystone service
                if (performLocking) {
                    // The dialog's positive button calls setEddystoneLock(false), which rebuilds
                    // the key from the fields and writes the lock.
                    showDialog(R.id.beacon_eddystone_lock_button);
                    return;
                }

                ((SmartBeacon) mWelnovan).writeEddystoneLock(keyUuid, mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("writeEddystoneLock.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.writeEddystoneLock</code>
     * or <code>SmartBeacon.writeEddystoneUnlock</code> was called.
     */
    public void onSmartBeaconWriteEddystoneLock(boolean isSuccessful, WelnovanDataItem<?> dataItem) {
        // After a lock or unlock succeeds all Eddystone values are reread, lock state first, so
        // the rows pick up the new editable state; on failure nothing changes.
        if (isSuccessful) {
            // Reread Eddystone values
            ((SmartBeacon) mWelnovan).readEddystoneLockState(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUID(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUrl(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMeasuredLevels(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode(mResponseListener);
        }
    }

    /**
     * Call request to reset Eddystone parameters
     */
    private void setEddystoneReset() {
        ((SmartBeacon) mWelnovan).resetEddystone(mResponseListener);
    }

    /**
     * Callback method which is called every time the method <code>SmartBeacon.resetEddystone</code>
     * was called.
     */
    public void onSmartBeaconSetEddystoneReset(boolean isSuccessful, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onSmartBeaconSetEddystoneReset: success=" + isSuccessful);

        // Same reread order as after a lock change, so the lock flag is requested before the rows
        // that depend on it.
        if (isSuccessful) {
            // Reread Eddystone values
            ((SmartBeacon) mWelnovan).readEddystoneLockState(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUID(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUrl(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMeasuredLevels(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode(mResponseListener);
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.readMode</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param mode operation mode
     */
    public void onSmartKeyReadMode(boolean isSuccessful, WelnovanDataItem<Integer> mode) {
        BlkiLog.debug("onSmartKeyReadMode: success=" + isSuccessful);

        // A null item becomes -1, which updateSmartKeyMode shows as ERROR.
        updateSmartKeyMode(mode == null ? -1 : getDataItemValue(mode));
    }

    private void updateSmartKeyMode(int operationMode) {
        String mode = "";

        // Mode codes 0 to 4; only 2 (pairing) and 4 (secure) allow authentication. Unknown codes
        // show ERROR and leave the auth flag as it was.
        switch (operationMode) {
            case 0:
                isSmartKeyModeAuth = false;
                mode = "OFF";
                break;
            case 1:
                isSmartKeyModeAuth = false;
                mode = "CONVENIENCE";
                break;
            case 2:
                isSmartKeyModeAuth = true;
                mode = "PAIRING";
                break;
            case 3:
                isSmartKeyModeAuth = false;
                mode = "SECURE PREPARED";
                break;
            case 4:
                isSmartKeyModeAuth = true;
                mode = "SECURE";
                break;
            default:
                mode = "ERROR";
        }

        // The mode text is always set and enabled, also for ERROR.
        setEditText(R.id.smartkey_mode_value, mode, true);

        updateSmartKeyAuthenticationButtons();
    }

    /**
     * Call request to reset the operation mode
     */
    private void setSmartKeyModeReset() {
        ((SmartKey) mWelnovan).resetMode(mResponseListener);
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.resetMode</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param reset unused value
     */
    public void onSmartKeyModeReset(boolean isSuccessful, WelnovanDataItem<?> reset) {
        BlkiLog.debug("onSmartKeyModeReset: success=" + isSuccessful);

        // A successful reset is shown as mode 0 without rereading the device.
        if (isSuccessful) updateSmartKeyMode(0);
    }

    /**
     * Call request to set the convenience operation mode
     */
    private void setSmartKeyConvenienceMode() {
        ((SmartKey) mWelnovan).writeModeConvenience(mResponseListener);
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.writeModeConvenience</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param modeConvenience unused value
     */
    public void onSmartKeyWriteConvenienceMode(boolean isSuccessful, WelnovanDataItem<?> modeConvenience) {
        BlkiLog.debug("onSmartKeyWriteConvenienceMode: success=" + isSuccessful);

        // A successful write is shown as mode 1 without rereading the device.
        if (isSuccessful) updateSmartKeyMode(1);
    }

    /**
     * Call request to set the pairing operation mode. The value is read out from an edittext.
     */
    private void setSmartKeyPairingMode() {
        try {
            EditText pairingModeEdit = mView.findViewById(R.id.smartkey_pairing_edit);
            if (pairingModeEdit != null) {
                ((SmartKey) mWelnovan).writeModePairing(Integer.valueOf(pairingModeEdit.getText().toString()), mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setSmartKeyPairingMode.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.writeModePairing</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param modePairing unused value
     */
    public void onSmartKeyWritePairingMode(boolean isSuccessful, WelnovanDataItem<?> modePairing) {
        BlkiLog.debug("onSmartKeyWritePairingMode: success=" + isSuccessful);

        // Shown as mode 2 (pairing), which enables the authentication path once the device is
        // bonded.
        if (isSuccessful) updateSmartKeyMode(2);
    }

    /**
     * Call request to set the secure operation mode. The value is read out from an edittext.
     */
    private void setSmartKeySecureMode() {
        try {
            EditText secureModeEdit = mView.findViewById(R.id.smartkey_secure_edit);
            if (secureModeEdit != null) {
                ((SmartKey) mWelnovan).writeModeSecure(Integer.valueOf(secureModeEdit.getText().toString()), mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setSmartKeySecureMode.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.writeModeSecure</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param modeSecure unused value
     */
    public void onSmartKeyWriteSecureMode(boolean isSuccessful, WelnovanDataItem<?> modeSecure) {
        BlkiLog.debug("onSmartKeyWriteSecureMode: success=" + isSuccessful);

        // A successful secure write is shown as 4 (SECURE), not 3 (SECURE PREPARED).
        if (isSuccessful) updateSmartKeyMode(4);
    }

    /**
     * Call request to start an authentication of the SmartKey.
     */
    private void setSmartKeyAuthentication() {
        ((SmartKey) mWelnovan).initiateAuthentication(mResponseListener);
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.initiateAuthentication</code>
     * was called.
     */
    private void onSmartKeyInitiateAuthentification(boolean isSuccessful, WelnovanDataItem<?> paired) {
        BlkiLog.debug("onSmartKeyInitiateAuthentification: success=" + isSuccessful);

        // Shows the outcome, then rereads the button state if the device supports that read.
        setEditText(R.id.smartkey_authenticate_state_value, context.getString(isSuccessful ? R.string.configure_smartkey_authenticate_state_successful: R.string.configure_smartkey_authenticate_state_failed), true);

        if (mWelnovan.check(WelnovanAction.SmartKeyReadButton)) {
            ((SmartKey) mWelnovan).readButton(mResponseListener);
        }
    }

    /**
     * Update the buttons of the pairing and authentication
     */
    private void updateSmartKeyAuthenticationButtons() {
        try {
            Runnable method = new Runnable() {
                public void run() {
                    // Runs 200 ms after posting. While bonding is still in progress the method
                    // posts itself again, so it polls every 200 ms until bonding ends.
                    int bondState = mWelnovan.getBluetoothDevice().getBondState();
                    BlkiLog.debug("updateSmartKeyAuthenticationButtons. bondState=" + bondState);

                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        BlkiLog.warn("updateSmartKeyAuthenticationButtons: is bonding => repeat");
                        updateSmartKeyAuthenticationButtons();
                        return;
                    }

                    // Only BOND_BONDED counts as paired; BOND_NONE leaves the device unpaired.
                    boolean isPaired = bondState == BluetoothDevice.BOND_BONDED;

                    if (mWelnovan.check(WelnovanAction.InitiatePairing)) {
                        // The pairing button ends up following only the bond state, because the
                        // second call sets its final color and listener.
                        setButtonView(R.id.welnovan_initiate_pairing_button, !isPaired && isSmartKeyModeAuth);
                        setButtonView(R.id.welnovan_initiate_pairing_button, !isPaired);
                        setButtonView(R.id.welnovan_initiate_pairing_help, true, true);
                    }

                    if (mWelnovan.check(WelnovanAction.SmartKeyInitiateAuthentication)) {
                        // Authentication needs both a bonded device and a mode that allows it; the
                        // state text names the first missing condition, mode before pairing.
                        setButtonView(R.id.smartkey_authenticate_button, isPaired && isSmartKeyModeAuth);
                        setButtonView(R.id.smartkey_authenticate_help, true, true);
                        setEditText(R.id.smartkey_authenticate_state_value, context.getString(!isSmartKeyModeAuth ? R.string.configure_smartkey_authenticate_state_unsupported_mode : !isPaired ? R.string.configure_smartkey_authenticate_state_unpaired : R.string.configure_smartkey_authenticate_state_ready), true);
                    }
                }
            };
            // The delay gives the bond state time to change after a pairing or mode reply before
            // it is sampled.
            new Handler().postDelayed(method, 200);
        } catch (Exception ex) {
            BlkiLog.error("updateSmartKeyAuthenticationButtons.runnable.error: " + ex.getMessage());
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.readButton</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param state state of the SmartKey button
     */
    private void onSmartKeyReadButton(boolean isSuccessful, WelnovanDataItem<Boolean> state) {
        BlkiLog.debug("onSmartKeyReadButton: success=" + isSuccessful);

        // A null item shows as off.
        boolean isEnabled = state == null ? false : getDataItemValue(state);
        setEditText(R.id.smartkey_button_label, context.getString(isEnabled ? R.string.configure_smartkey_button_on : R.string.configure_smartkey_button_off), isSuccessful);
    }

    /**
     * Call request to set the button state. The value is read out from an edittext.
     */
    private void setSmartKeyButton() {
        try {
            EditText buttonEdit = mView.findViewById(R.id.smartkey_button_edit);
            if (buttonEdit != null) {
                ((SmartKey) mWelnovan).writeButton(Integer.valueOf(buttonEdit.getText().toString()), mResponseListener);
            }
        } catch (Exception ex) {
            BlkiLog.error("setSmartKeyButton.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Callback method which is called every time the method <code>SmartKey.writeButton</code>
     * was called.
     *  @param isSuccessful true if response status was SUCCESS, otherwise false
     * @param buttonState state of the SmartKey button
     */
    private void onSmartKeyWriteButton(boolean isSuccessful, WelnovanDataItem<Integer> buttonState) {
        BlkiLog.debug("onSmartKeyWriteButton: success=" + isSuccessful);

        // The edit is refilled with the value carried by the write reply, or 0 if there is none.
        int buttonStateValue = buttonState == null ? 0 : getDataItemValue(buttonState);

        setEditText(R.id.smartkey_button_edit, String.valueOf(buttonStateValue), isSuccessful);
    }

    /**
     * Get the <code>ConfigureItemAction</code> which is related to the given <code>WelnovanAction</code>.
     * <p>
     * <code>ConfigureItemAction</code> define which method must be called further for any response
     * of a Welnovan action. So it is possible to do data conversion and process the internal task of
     * a Welnovan action.
     *
     * @param welnovanAction Welnovan action for which the ConfigureItemAction is requested
     * @param notifying true if the response was called from a Welnovan notification, otherwise false.
     * @return ConfigureItemAction if available, otherwise null
     */
    private ConfigureItemAction getConfigureItemAction(WelnovanAction welnovanAction, boolean notifying) {
        try {
            // Maps each action to the name of its handler. Read and write of the same setting
            // share one handler, so a write reply refreshes the row the same way a read does.
            switch (welnovanAction) {
                case ReadSecureConnect:
                case WriteSecureConnect:
                    return new ConfigureItemAction(null, "onWelnovanReadSecureConnect");

                case ReadDelayedDisconnect:
                case WriteDelayedDisconnect:
                    return new ConfigureItemAction(null, "onWelnovanReadDelayedDisconnect");

                case ReadCurrentConnectionParameter:
                case WriteCurrentConnectionParameter:
                    return new ConfigureItemAction(null, "onWelnovanReadCurrentConnectionParameter");

                case ReadConnectionParameterDelay:
                case WriteConnectionParameterDelay:
                    return new ConfigureItemAction(null, "onWelnovanReadConnectionParameterDelay");

                case ReadDelayedConnectionParameter:
                case WriteDelayedConnectionParameter:
                    return new ConfigureItemAction(null, "onWelnovanReadDelayedConnectionParameter");

                case ReadAdvertisingChannels:
                case WriteAdvertisingChannels:
                    return new ConfigureItemAction(null, "onWelnovanReadAdvertisingChannels");

                case ReadInitialAdvertisingInterval:
                case WriteInitialAdvertisingInterval:
                    return new ConfigureItemAction(null, "onWelnovanReadInitialAdvertisingInterval");

                case ReadDelayedAdvertisingInterval:
                case WriteDelayedAdvertisingInterval:
                    return new ConfigureItemAction(null, "onWelnovanReadDelayedAdvertisingInterval");

                case ReadAdvertisingUpdateDelay:
                case WriteAdvertisingUpdateDelay:
                    return new ConfigureItemAction(null, "onWelnovanReadAdvertisingUpdateDelay");

                case ReadLimitedAdvertising:
                case WriteLimitedAdvertising:
                    return new ConfigureItemAction(null, "onWelnovanReadLimitedAdvertising");

                case ReadTxPower:
                case WriteTxPower:
                    return new ConfigureItemAction(null, "onWelnovanReadTxPower");

                case SystemReset:
                    // For SystemReset the handler is onWelnovanMakeReset, which only acts when the
                    // request fails. A successful reset shows up as a Reboot or factory-reset
                    // disconnect in onWelnovanDisconnected.
                    return new ConfigureItemAction(null, "onWelnovanMakeReset", true);

                case ReadStateCounter:
                case ResetStateCounter:
                    return new ConfigureItemAction(null, "onWelnovanReadRebootCounter");

                case SyncRTC:
                case ReadRTC:
                    return new ConfigureItemAction(null, "onWelnovanReadRTC");

                case WriteSecureKey:
                case WriteLEDMode:
                    // No handler name is passed for secure key and LED writes; a non-null result
                    // still lets handleResponseListener show the write status.
                    return new ConfigureItemAction();

                case InitiatePairing:
                    // The pairing handler runs only for the notification; the direct reply carries
                    // no handler name and gets the pairing-initiated text as its status.
                    return new ConfigureItemAction(null, notifying ? "onWelnovanNotifyInitiatePairing" : null, true, R.string.configure_pairing_initiated);

                case ReadTemperature:
                case WriteTemperature:
                    return new ConfigureItemAction(null, "onWelnovanReadTemperature");

                case SmartBeaconReadSettings:
                case SmartBeaconWriteSettings:
                    return new ConfigureItemAction(null, "onSmartBeaconReadBeaconSettings");

                case SmartBeaconReadEddystoneTxPowerMeasuredLevels:
                case SmartBeaconWriteEddystoneTxPowerMeasuredLevels:
                    return new ConfigureItemAction(null, "onSmartBeaconReadEddystoneTxPowerLevels");

                case SmartBeaconReadEddystoneTxPowerMode:
                case SmartBeaconWriteEddystoneTxPowerMode:
                    return new ConfigureItemAction(null, "onSmartBeaconReadEddystoneTxPowerMode");

                case SmartBeaconReadEddystoneUID:
                case SmartBeaconWriteEddystoneUID:
                    return new ConfigureItemAction(null, "onSmartBeaconReadEddystoneUID");

                case SmartBeaconWriteEddystoneUrl:
                case SmartBeaconReadEddystoneUrl:
                    return new ConfigureItemAction(null, "onSmartBeaconReadEddystoneUrl");

                case SmartBeaconReadEddystoneLockState:
                    return new ConfigureItemAction(null, "onSmartBeaconReadEddystoneLockState");

                case SmartBeaconWriteEddystoneLock:
                case SmartBeaconWriteEddystoneUnlock:
                    return new ConfigureItemAction(null, "onSmartBeaconWriteEddystoneLock");

                case SmartBeaconResetEddystone:
                    return new ConfigureItemAction(null, "onSmartBeaconSetEddystoneReset");

                case SmartBeaconReadIBeaconAdvertisement:
                case SmartBeaconWriteIBeaconAdvertisement:
                    return new ConfigureItemAction(null, "onSmartBeaconReadIBeaconAdvertisement");

                case SmartKeyReadMode:
                    return new ConfigureItemAction(null, "onSmartKeyReadMode");

                case SmartKeyResetMode:
                    return new ConfigureItemAction(null, "onSmartKeyModeReset");

                case SmartKeyWriteModeConvenience:
                    return new ConfigureItemAction(null, "onSmartKeyWriteConvenienceMode");

                case SmartKeyWriteModePairing:
                    return new ConfigureItemAction(null, "onSmartKeyWritePairingMode");

                case SmartKeyWriteModeSecure:
                    return new ConfigureItemAction(null, "onSmartKeyWriteSecureMode");

                case SmartKeyInitiateAuthentication:
                    return new ConfigureItemAction(null, "onSmartKeyInitiateAuthentification", true, R.string.configure_authentication_successful);

                case SmartKeyWriteButton:
                    return new ConfigureItemAction(null, "onSmartKeyWriteButton");

                case SmartKeyReadButton:
                    return new ConfigureItemAction(null, "onSmartKeyReadButton");
            }
        } catch (Exception ex) {
            BlkiLog.debug("getConfigureItemAction: error=" + ex.getMessage());
        }

        // Actions not listed return null and are ignored by handleResponseListener.
        return null;
    }

    @Override
    protected void handleResponseListener(WelnovanAction welnovanAction, ResponseStatus responseStatus, WelnovanDataItem dataObject, boolean notifying) {
        BlkiLog.debug("handleResponseListener: action=" + welnovanAction + ", notify=" + notifying + ", responseStatus=" + responseStatus.toString());

        // Get the parameters for further processing of this action
        ConfigureItemAction configureItemAction = getConfigureItemAction(welnovanAction, notifying);
        if (configureItemAction == null) {
            // There are actions that have no connection to this view
            BlkiLog.debug("handleResponseListener: action=" + welnovanAction + " not defined");
            return;
        }

        // Success means exactly ResponseStatus.Success; every other status counts as a failure for
        // the handler and the status line.
        boolean success = responseStatus.equals(ResponseStatus.Success);
        boolean writeCallback = welnovanAction.isWriteAction();
        String responseHandlerName = configureItemAction.getResponseHandler();
        boolean forceCallResponseHandler = configureItemAction.isForceCallResponseHandler();

        // For every read response the handler runs, success or not, so a row can grey itself out
        // when a read fails. For a write response it runs only on success, unless the action
        // forces the call. Handlers are looked up by reflection, so each one must keep its exact
        // name and the (boolean, WelnovanDataItem) parameters. A renamed handler only shows up as
        // the error log below.
        if (responseHandlerName != null && (!writeCallback || success || forceCallResponseHandler)) {
            try {
                BlkiLog.debug("handleResponseListener: call " + responseHandlerName);

                // The handler is called by name with exactly the parameter types boolean and
                // WelnovanDataItem; a missing or mismatched method only produces the error log.
                Util.invokeMethod(this, responseHandlerName, new Object[]{success, dataObject}, new Class[]{boolean.class, WelnovanDataItem.class});
            } catch (Exception ex) {
                BlkiLog.error("handleResponseListener: call of " + responseHandlerName + " failed.");
            }
        }

        // Write replies that are not notifications also get the status line, after the handler has
        // run; read replies and notifications never change it here.
        if (writeCallback && !notifying) {
            this.onWelnovanWriteDefault(responseStatus, configureItemAction.getSuccessStatusMsg());
        }
    }



    /**
     * Spinner entry pairing display text with the number sent to the device; ArrayAdapter shows
     * each item through toString, so mText is what the user sees and mValue is what gets written.
     */
    private class SpinnerItem {

        private String mText;
        private int mValue;

        public SpinnerItem(String displayName, int returnValue) {
            mText = displayName;
            mValue = returnValue;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mText;
        }

    }

    //region Menu Handling
    @Override
    public int getTitle() {
        return R.string.fragment_title_configure_item;
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_radar;
    }
    //endregion

}
