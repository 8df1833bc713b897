/*
 * Drives the configuration screen for one connected device. Two listener objects, one for SmartKey
 * and one for SmartSensor, turn each connection event and each read or write result into a call on
 * one shared set of handler methods, so both kinds of device go through the same UI path.
 * onCreateView inflates the layout, sets isFirstConnect, clears actionStatusGroupMap and starts
 * the connection. It also wires the activity's save button to refresh all values when the device
 * is ready, or to reconnect when it is not. update re-reads values under the same readiness rule.
 * onDestroyView broadcasts a synchronize action, resets the scanner item, disconnects and hides
 * the button.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartKey;
import com.welnovan.sdk.config.SmartSensor;
import java.util.Calendar;

/**
 * Configuration view for the selected welnovan device
 */
public class ConfigureItemFragment extends FragmentWrapper {

    /**
     * Shared by both listeners; most write acknowledgements log their status byte through it
     * before forwarding.
     */
    private static final Logger logger = new Logger(ConfigureItemFragment.class);

    /**
     * Filled only through setContext, not by the fragment lifecycle, so it stays null until the
     * host calls that method.
     */
    private Context mContext;
    /**
     * Root view inflated in onCreateView and returned to the framework from there.
     */
    private View mView;
    /**
     * The button lives in the hosting activity's layout, not in mView, so it is looked up through
     * getActivity() and hidden again in onDestroyView.
     */
    private FloatingActionButton mFloatingActionButton;

    /**
     * Scanner entry for the device; onDestroyView hands it to
     * ObjectBuilder.resetInfoScannerItemByReflection.
     */
    private InfoScannerItem mInfoScannerItem;
    /**
     * Device handle; its isReady result decides whether the save button refreshes or reconnects,
     * and whether update reads values.
     */
    private Welnovan mWelnovan;
    /**
     * Set true in onCreateView and in the button's reconnect branch; while it is true and the
     * device is not ready, update reads nothing.
     */
    boolean isFirstConnect = false;

    /**
     * Keyed by int; emptied in onCreateView, so a newly created view starts with no groups from an
     * earlier one.
     */
    SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();

    /**
     * Thin adapter: each callback forwards its arguments unchanged to a fragment-level handler and
     * interprets nothing itself. Most write acknowledgements end in the one-argument
     * onWelnovanWriteDefault.
     */
    SmartKey.OnConnectionListener onSmartKeyConnectionListener = new SmartKey.OnConnectionListener() {
        @Override
        public void onConnected() {
            // Connect, disconnect and failure events go to the same three handlers that the
            // SmartSensor listener uses.
            onWelnovanConnected();
        }

        @Override
        public void onDisconnected() {
            onWelnovanDisconnected();
        }

        @Override
        public void onConnectionFailed() {
            onWelnovanConnectionFailed();
        }

        @Override
        public void onReadBluetoothCommandSet(int commandSet, byte status) {
            // Bluetooth, Welnovan and sensor command sets each keep their own handler, so the int
            // value is never decoded in this listener.
            onWelnovanReadBluetoothCommandSet(commandSet, status);
        }

        @Override
        public void onReadWelnovanCommandSet(int commandSet, byte status) {
            onWelnovanReadWelnovanCommandSet(commandSet, status);
        }

        @Override
        public void onReadSensorCommandSet(int commandSet, byte status) {
            onWelnovanReadSensorCommandSet(commandSet, status);
        }

        @Override
        public void onReadSmartKeyCommandSet(int commandSet, byte status) {
            // Only this listener reports a SmartKey command set; the SmartSensor listener has no
            // such callback.
            onSmartKeyReadCommandSet(commandSet, status);
        }

        @Override
        public void onReadDeviceFirmware(String firmware, byte status) {
            onWelnovanReadFirmware(firmware, status);
        }

        @Override
        public void onReadBluetoothDelayedDisconnect(int delayedDisconnect, byte status) {
            onWelnovanReadDelayedDisconnect(delayedDisconnect, status);
        }

        @Override
        public void onWriteBluetoothDelayedDisconnect(byte status) {
            logger.debug("onWriteBluetoothDelayedDisconnect: status=" + status);
            // A write acknowledgement carries only a status byte; the value that was written is
            // not echoed back, so the handler sees the status alone.
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothInitialAdvertisingInterval(int initialAdvertisingInterval, byte status, byte beaconType) {
            // beaconType is passed on only by the initial advertising interval, advertising
            // channel and TX power reads; the other reads have no such argument.
            onWelnovanReadInitialAdvertisingInterval(initialAdvertisingInterval, status, beaconType);
        }

        @Override
        public void onWriteBluetoothInitialAdvertisingInterval(byte status) {
            logger.debug("onWriteBluetoothInitialAdvertisingInterval: status=" + status);
            // Unlike most writes, this one passes two extra strings with the status to the
            // three-argument onWelnovanWriteDefault. The advertising-channel and TX power writes do
            // the same with their own strings.
            onWelnovanWriteDefault(status, "smartbeacon",
                    "setInitialAdvertisingInterval");
        }

        @Override
        public void onReadBluetoothDelayedAdvertisingInterval(int delayedAdvertisingInterval, byte status) {
            onWelnovanReadDelayedAdvertisingInterval(delayedAdvertisingInterval, status);
        }

        @Override
        public void onWriteBluetoothDelayedAdvertisingInterval(byte status) {
            logger.debug("onWriteBluetoothDelayedAdvertisingInterval: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothAdvertisingUpdateDelay(int advertisingUpdateDelay, byte status) {
            onWelnovanReadAdvertisingUpdateDelay(advertisingUpdateDelay, status);
        }

        @Override
        public void onWriteBluetoothAdvertisingUpdateDelay(byte status) {
            logger.debug("onWriteBluetoothAdvertisingUpdateDelay: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothAdvertisingChannels(boolean ch37, boolean ch38, boolean ch39, byte status, byte beaconType) {
            // The three channel flags arrive and are forwarded as separate booleans rather than as
            // one mask.
            onWelnovanReadAdvertisingChannels(ch37, ch38, ch39, status, beaconType);
        }

        @Override
        public void onWriteBluetoothAdvertisingChannels(byte status) {
            logger.debug("onWriteBluetoothAdvertisingChannels: status=" + status);
            onWelnovanWriteDefault(status, "general",
                    "setAdvertisingChannels");
        }

        @Override
        public void onReadBluetoothDelayedConnectionParameter(int minInterval, int maxInterval, int latency, int timeout, byte status) {
            // This read brings four values including timeout; the current connection parameter
            // read brings three, with no timeout.
            onWelnovanReadDelayedConnectionParameter(minInterval, maxInterval, latency, timeout, status);
        }

        @Override
        public void onWriteBluetoothDelayedConnectionParameter(byte status) {
            logger.debug("onWriteBluetoothDelayedConnectionParameter: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothConnectionParameterDelay(int connectionParameterDelay, byte status) {
            onWelnovanReadConnectionParameterDelay(connectionParameterDelay, status);
        }

        @Override
        public void onReadBluetoothCurrentConnectionParameter(int minInterval, int maxInterval, int latency, byte status) {
            // Same min, max and latency as the delayed read, but without a timeout, so it goes to
            // a separate handler.
            onWelnovanReadCurrentConnectionParameter(minInterval, maxInterval, latency, status);
        }

        @Override
        public void onWriteBluetoothCurrentConnectionParameter(byte status) {
            logger.debug("onWriteBluetoothCurrentConnectionParameter: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothTxPower(short txPower, byte status, byte beaconType) {
            onWelnovanReadTxPower(txPower, status, beaconType);
        }

        @Override
        public void onWriteBluetoothTxPower(byte status) {
            logger.debug("onWriteBluetoothTxPower: status=" + status);
            // Same three-argument form as the advertising-channel write, with the same "general"
            // string and its own method name.
            onWelnovanWriteDefault(status, "general", "setTxPower");
        }

        @Override
        public void onReadBluetoothLimitedAdvertising(int limitedAdvertising, byte status) {
            onWelnovanReadLimitedAdvertising(limitedAdvertising, status);
        }

        @Override
        public void onWriteBluetoothLimitedAdvertising(byte status) {
            logger.debug("onWriteBluetoothLimitedAdvertising: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onWriteWelnovanFactoryReset(byte status) {
            logger.debug("onWriteWelnovanFactoryReset: status=" + status);
            // Factory reset and reboot both finish in onWelnovanWriteReset, not
            // onWelnovanWriteDefault.
            onWelnovanWriteReset(status);
        }

        @Override
        public void onReadWelnovanRebootCounter(int rebootCounter, byte status) {
            // The counter value is forwarded as an int; resetting it is acknowledged through
            // onWelnovanWriteAction, not through this read handler.
            onWelnovanReadRebootCounter(rebootCounter, status);
        }

        @Override
        public void onWriteWelnovanRebootCounterReset(byte status) {
            // Reboot counter reset and RTC sync go to onWelnovanWriteAction, apart from the ordinary
            // setting writes.
            onWelnovanWriteAction(status);
        }

        @Override
        public void onWriteWelnovanReboot(byte status) {
            logger.debug("onWriteWelnovanReboot: status=" + status);
            onWelnovanWriteReset(status);
        }

        @Override
        public void onWriteWelnovanInitiatePairing(byte status) {
            logger.debug("onWriteWelnovanInitiatePairing: status=" + status);
            // The write acknowledgement and the later pairing result arrive as separate callbacks.
            // onNotifyWelnovanInitiatePairing carries isPaired.
            onWelnovanWriteInitiatePairing(status);
        }

        @Override
        public void onNotifyWelnovanInitiatePairing(boolean isPaired, byte status) {
            // Second half of pairing: isPaired arrives here, after the acknowledgement from
            // onWriteWelnovanInitiatePairing.
            onWelnovanNotifyInitiatePairing(isPaired, status);
        }

        @Override
        public void onReadWelnovanRTC(Calendar rtc, byte status) {
            // The device clock arrives already as a Calendar and is passed on as received.
            onWelnovanReadRTC(rtc, status);
        }

        @Override
        public void onWriteWelnovanRTCSync(byte status) {
            logger.debug("onWriteWelnovanRTCSync: status=" + status);
            onWelnovanWriteAction(status);
        }

        @Override
        public void onWriteWelnovanLEDMode(byte status) {
            logger.debug("onWriteWelnovanLEDMode: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadSmartKeyMode(int mode, byte status) {
            // The mode is forwarded as a raw int; the four mode writes (reset, convenience,
            // pairing, secure) each acknowledge through onWelnovanWriteDefault.
            onSmartKeyReadMode(mode, status);
        }

        @Override
        public void onWriteSmartKeyModeReset(byte status) {
            logger.debug("onWriteSmartKeyModeReset: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onWriteSmartKeyModeConvenience(byte status) {
            logger.debug("onWriteSmartKeyModeConvenience: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onWriteSmartKeyModePairing(byte status) {
            logger.debug("onWriteSmartKeyModePairing: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onWriteSmartKeyModeSecure(byte status) {
            // Here the handler runs before the debug line, so this log entry appears after
            // whatever the handler does, the reverse of the other writes.
            onWelnovanWriteDefault(status);
            logger.debug("onWriteSmartKeyModeSecure: status=" + status);
        }

        @Override
        public void onInitiateSmartKeyAuthentification(boolean isCorrectMac, byte status) {
            // isCorrectMac is forwarded unchanged; the handler decides what a mismatch means.
            onSmartKeyInitiateAuthentification(isCorrectMac, status);
        }

        @Override
        public void onReadSmartKeyButton(boolean isPressed, byte status) {
            // Button state read as a boolean; the matching write is acknowledged only by status.
            onSmartKeyReadButton(isPressed, status);
        }

        @Override
        public void onWriteSmartKeyButton(byte status) {
            logger.debug("onWriteSmartKeyButton: status=" + status);
            onWelnovanWriteDefault(status);
        }
    };

    /**
     * Routes each callback it shares with the SmartKey listener to the same handler. It has no
     * SmartKey command set, mode, authentication or button callbacks. Because both listeners call
     * the same handlers, a change to a handler changes behaviour for both device kinds.
     */
    SmartSensor.OnConnectionListener onSmartSensorConnectionListener = new SmartSensor.OnConnectionListener() {

        @Override
        public void onConnected() {
            // Same shared connection handlers as the SmartKey listener, so the UI path does not
            // depend on the device kind.
            onWelnovanConnected();
        }

        @Override
        public void onDisconnected() {
            onWelnovanDisconnected();
        }

        @Override
        public void onConnectionFailed() {
            onWelnovanConnectionFailed();
        }

        @Override
        public void onReadBluetoothCommandSet(int commandSet, byte status) {
            onWelnovanReadBluetoothCommandSet(commandSet, status);
        }

        @Override
        public void onReadWelnovanCommandSet(int commandSet, byte status) {
            onWelnovanReadWelnovanCommandSet(commandSet, status);
        }

        @Override
        public void onReadSensorCommandSet(int commandSet, byte status) {
            // The sensor command set is reported by both listeners and handled alike.
            onWelnovanReadSensorCommandSet(commandSet, status);
        }

        @Override
        public void onReadDeviceFirmware(String firmware, byte status) {
            onWelnovanReadFirmware(firmware, status);
        }

        @Override
        public void onReadBluetoothDelayedDisconnect(int delayedDisconnect, byte status) {
            onWelnovanReadDelayedDisconnect(delayedDisconnect, status);
        }

        @Override
        public void onWriteBluetoothDelayedDisconnect(byte status) {
            logger.debug("onWriteBluetoothDelayedDisconnect: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothInitialAdvertisingInterval(int initialAdvertisingInterval, byte status, byte beaconType) {
            onWelnovanReadInitialAdvertisingInterval(initialAdvertisingInterval, status, beaconType);
        }

        @Override
        public void onWriteBluetoothInitialAdvertisingInterval(byte status) {
            logger.debug("onWriteBluetoothInitialAdvertisingInterval: status=" + status);
            // Same extra strings as the SmartKey listener passes for this write.
            onWelnovanWriteDefault(status, "smartbeacon",
                    "setInitialAdvertisingInterval");
        }

        @Override
        public void onReadBluetoothDelayedAdvertisingInterval(int delayedAdvertisingInterval, byte status) {
            onWelnovanReadDelayedAdvertisingInterval(delayedAdvertisingInterval, status);
        }

        @Override
        public void onWriteBluetoothDelayedAdvertisingInterval(byte status) {
            logger.debug("onWriteBluetoothDelayedAdvertisingInterval: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothAdvertisingUpdateDelay(int advertisingUpdateDelay, byte status) {
            onWelnovanReadAdvertisingUpdateDelay(advertisingUpdateDelay, status);
        }

        @Override
        public void onWriteBluetoothAdvertisingUpdateDelay(byte status) {
            logger.debug("onWriteBluetoothAdvertisingUpdateDelay: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothAdvertisingChannels(boolean ch37, boolean ch38, boolean ch39, byte status, byte beaconType) {
            onWelnovanReadAdvertisingChannels(ch37, ch38, ch39, status, beaconType);
        }

        @Override
        public void onWriteBluetoothAdvertisingChannels(byte status) {
            logger.debug("onWriteBluetoothAdvertisingChannels: status=" + status);
            // Same "general" and "setAdvertisingChannels" pair as in the SmartKey listener.
            onWelnovanWriteDefault(status, "general",
                    "setAdvertisingChannels");
        }

        @Override
        public void onReadBluetoothDelayedConnectionParameter(int minInterval, int maxInterval, int latency, int timeout, byte status) {
            onWelnovanReadDelayedConnectionParameter(minInterval, maxInterval, latency, timeout, status);
        }

        @Override
        public void onWriteBluetoothDelayedConnectionParameter(byte status) {
            logger.debug("onWriteBluetoothDelayedConnectionParameter: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothConnectionParameterDelay(int connectionParameterDelay, byte status) {
            onWelnovanReadConnectionParameterDelay(connectionParameterDelay, status);
        }

        @Override
        public void onReadBluetoothCurrentConnectionParameter(int minInterval, int maxInterval, int latency, byte status) {
            onWelnovanReadCurrentConnectionParameter(minInterval, maxInterval, latency, status);
        }

        @Override
        public void onWriteBluetoothCurrentConnectionParameter(byte status) {
            logger.debug("onWriteBluetoothCurrentConnectionParameter: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothTxPower(short txPower, byte status, byte beaconType) {
            onWelnovanReadTxPower(txPower, status, beaconType);
        }

        @Override
        public void onWriteBluetoothTxPower(byte status) {
            logger.debug("onWriteBluetoothTxPower: status=" + status);
            // Matches the SmartKey TX power acknowledgement string for string.
            onWelnovanWriteDefault(status, "general", "setTxPower");
        }

        @Override
        public void onReadBluetoothLimitedAdvertising(int limitedAdvertising, byte status) {
            onWelnovanReadLimitedAdvertising(limitedAdvertising, status);
        }

        @Override
        public void onWriteBluetoothLimitedAdvertising(byte status) {
            logger.debug("onWriteBluetoothLimitedAdvertising: status=" + status);
            onWelnovanWriteDefault(status);
        }


        @Override
        public void onWriteWelnovanFactoryReset(byte status) {
            // Logged before forwarding, like the other reset-style writes.
            logger.debug("onWriteWelnovanFactoryReset: status=" + status);
            // Factory reset and reboot share onWelnovanWriteReset here too.
            onWelnovanWriteReset(status);
        }

        @Override
        public void onReadWelnovanRebootCounter(int rebootCounter, byte status) {
            onWelnovanReadRebootCounter(rebootCounter, status);
        }

        @Override
        public void onWriteWelnovanRebootCounterReset(byte status) {
            // As in the SmartKey listener, the counter reset and RTC sync go to
            // onWelnovanWriteAction.
            onWelnovanWriteAction(status);
        }

        @Override
        public void onWriteWelnovanReboot(byte status) {
            logger.debug("onWriteWelnovanReboot: status=" + status);
            // Reboot ends in the same handler as factory reset, as in the SmartKey listener.
            onWelnovanWriteReset(status);
        }

        @Override
        public void onWriteWelnovanInitiatePairing(byte status) {
            logger.debug("onWriteWelnovanInitiatePairing: status=" + status);
            onWelnovanWriteInitiatePairing(status);
        }

        @Override
        public void onNotifyWelnovanInitiatePairing(boolean isPaired, byte status) {
            // Pairing result forwarded with its isPaired flag, as in the SmartKey listener.
            onWelnovanNotifyInitiatePairing(isPaired, status);
        }

        @Override
        public void onReadWelnovanRTC(Calendar rtc, byte status) {
            onWelnovanReadRTC(rtc, status);
        }

        @Override
        public void onWriteWelnovanRTCSync(byte status) {
            logger.debug("onWriteWelnovanRTCSync: status=" + status);
            // RTC sync shares onWelnovanWriteAction with the reboot counter reset.
            onWelnovanWriteAction(status);
        }

        @Override
        public void onWriteWelnovanLEDMode(byte status) {
            logger.debug("onWriteWelnovanLEDMode: status=" + status);
            onWelnovanWriteDefault(status);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        logger.debug("onCreateView");
        // attachToRoot is false because the framework adds the returned view to group itself.
        mView = inflater.inflate(R.layout.fragment_configure_item, group, false);
        // Set before connectDevice, so the connection started just below is treated as a first
        // connect and update waits for readiness.
        isFirstConnect = true;
        // Emptied before connectDevice and initView, so nothing from a previous view is present
        // when the new connection's callbacks arrive.
        actionStatusGroupMap.clear();
        connectDevice();
        initView();
        // Looked up again on each view creation, because the button belongs to the activity, which
        // outlives this view.
        mFloatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.fab_save);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mWelnovan is dereferenced without a check, so it must be set before the button can
                // be clicked.
                boolean ready = mWelnovan.isReady();
                // The readiness result is captured once and used for both the log and the branch.
                logger.debug("mFloatingActionButton.onClick: isWelnovanReady=" + ready);
                if (ready) {
                    // refresh all values from the connected device
                    MainReceiver.setStatus(R.string.configure_refresh);
                    // resetButtons runs before readAllValues, so the reads start from reset
                    // buttons.
                    resetButtons();
                    // Same readAllValues(true) call as in update, triggered here by the user.
                    readAllValues(true);
                } else {
                    // not connected: reconnect first
                    mFloatingActionButton.hide();
                    // Restores the first-connect rule, so update skips reading until the device
                    // reports ready.
                    isFirstConnect = true;
                    connectDevice();
                }
            }
        });
        return mView;
    }

    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView");
        // Broadcast with a null second argument before the scanner item is reset and the device
        // disconnected.
        ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SYNCHRONIZE", null);
        // Reset before disconnectDevice, while mInfoScannerItem still refers to the same entry.
        ObjectBuilder.resetInfoScannerItemByReflection(mInfoScannerItem);
        // Disconnect happens before super.onDestroyView, so the connection ends while this
        // fragment's fields are still set.
        disconnectDevice();
        // The button belongs to the activity and would otherwise stay visible, with its listener
        // still pointing at this fragment.
        mFloatingActionButton.hide();
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // Only logs and defers to the superclass; all setup happens in onCreateView.
        logger.debug("onCreate");
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        logger.debug("onResume");
        // Only logs; nothing is re-read on resume.
        super.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        // Only logs; the connection is kept while paused and closed only in onDestroyView.
        super.onPause();
    }

    @Override
    public void update() {
        // Values are read when the device is ready, or once a first connect is no longer pending,
        // even if the device is not ready. mWelnovan must be non-null here as well.
        if (mWelnovan.isReady() || !isFirstConnect) {
            // Example: ready false with isFirstConnect true skips the read; ready false with
            // isFirstConnect false still reads; ready true reads in either case.
            readAllValues(true);
        }
    }

    @Override
    public String getTitle() {
        // The title comes from the application object, not from mContext, so it does not depend on
        // setContext having been called.
        return ConfiguratorApp.getApp().getString(R.string.fragment_title_configure_item);
    }

    @Override
    public void setContext(Context mContext) {
        // Stored only; the parameter shadows the field, hence the explicit this.
        this.mContext = mContext;
    }
}
