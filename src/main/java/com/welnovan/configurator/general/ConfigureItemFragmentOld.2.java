/*
 * Turns the callbacks of two SDK device listeners, one for SmartBeacon and one for SmartKey, into
 * calls on the fragment's handler methods, so a single set of handlers serves both device types.
 * Connection events go to onWelnovanConnected and onWelnovanDisconnected. Read results go to
 * per-setting read handlers, with their values and status bytes unchanged. Most write results are
 * logged at debug level and then passed to onWelnovanWriteDefault, some with a string key that
 * names the setting written. Factory reset and reboot go to onWelnovanWriteReset, and pairing
 * writes go to their own handler. The listeners share the static logger and the isFirstConnect
 * flag, and they are called by the SDK rather than by this class.
 */
package com.welnovan.configurator.general;

import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import java.util.Calendar;
import java.util.UUID;

// Connection listeners for the SmartBeacon and SmartKey devices; they forward the device
// callbacks to the handler methods of this fragment.
@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {
    /**
     * Static, so one logger serves every instance and both listeners. Its only uses are the debug
     * lines written before or after each write handler, plus the single read callback that logs
     * its values.
     */
    private static final Logger logger = new Logger(ConfigureItemFragmentOld.class);
    /**
     * Starts false and is package-visible. In this class the only assignments are in the two
     * onConnectionFailed callbacks, which set it back to false, so a failed attempt leaves it
     * false whatever it held before.
     */
    boolean isFirstConnect = false;
    /**
     * Listener for SmartBeacon devices. Each read callback goes to the matching handler of this
     * fragment, with its status bytes passed on unchanged. Each write callback logs its status and
     * then passes it to onWelnovanWriteDefault, adding a field key where the write belongs to one
     * named field.
     */
    private final SmartBeacon.OnConnectionListener onSmartBeaconConnectionListener = new SmartBeacon.OnConnectionListener() {
        // The SmartKey listener calls this same handler on connect, so its arguments give no sign
        // of which device type connected.
        @Override
        public void onConnected() {
            onWelnovanConnected();
        }

        // Reached only when the SDK reports a disconnect. A failed attempt goes to
        // onConnectionFailed instead and never reaches this handler.
        @Override
        public void onDisconnected() {
            onWelnovanDisconnected();
        }

        @Override
        public void onConnectionFailed() {
            // A failed attempt has no handler of its own. Clearing the flag is its only effect
            // here, so onWelnovanDisconnected is not called.
            isFirstConnect = false;
        }

        // Command-set reads carry one status byte and forward the number as given. The SmartKey
        // listener routes the same three reads to the same handlers.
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
            onWelnovanReadSensorCommandSet(commandSet, status);
        }

        @Override
        public void onReadDeviceFirmware(String firmware, byte status) {
            onWelnovanReadFirmware(firmware, status);
        }

        // Reads that report a second status byte forward both bytes in order, status first and
        // then extraStatus. Reads with one byte forward only that byte.
        @Override
        public void onReadBluetoothInitialAdvertisingInterval(int interval, byte status, byte extraStatus) {
            onWelnovanReadInitialAdvertisingInterval(interval, status, extraStatus);
        }

        // The key "adv_int" is the same string the SmartKey listener passes for this write, so the
        // write handler cannot tell from the key which device type answered.
        @Override
        public void onWriteBluetoothInitialAdvertisingInterval(byte status) {
            logger.debug("onWriteBluetoothInitialAdvertisingInterval: status=" + status);
            onWelnovanWriteDefault(status, "adv_int");
        }

        @Override
        public void onReadBluetoothAdvertisingChannels(boolean channel37, boolean channel38, boolean channel39, byte status, byte extraStatus) {
            onWelnovanReadAdvertisingChannels(channel37, channel38, channel39, status, extraStatus);
        }

        @Override
        public void onWriteBluetoothAdvertisingChannels(byte status) {
            logger.debug("onWriteBluetoothAdvertisingChannels: status=" + status);
            onWelnovanWriteDefault(status, "adv_channel");
        }

        @Override
        public void onReadBluetoothCurrentConnectionParameter(int connectionInterval, int slaveLatency, int supervisionTimeout, byte status) {
            onWelnovanReadCurrentConnectionParameter(connectionInterval, slaveLatency, supervisionTimeout, status);
        }

        // No field key is passed here, unlike the interval, channel and transmit-power writes. The
        // default handler receives only the status for this write.
        @Override
        public void onWriteBluetoothCurrentConnectionParameter(byte status) {
            logger.debug("onWriteBluetoothCurrentConnectionParameter: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothTxPower(short txPower, byte status, byte extraStatus) {
            onWelnovanReadTxPower(txPower, status, extraStatus);
        }

        @Override
        public void onWriteBluetoothTxPower(byte status) {
            logger.debug("onWriteBluetoothTxPower: status=" + status);
            onWelnovanWriteDefault(status, "tx_power");
        }

        @Override
        public void onWriteWelnovanFactoryReset(byte status) {
            logger.debug("onWriteWelnovanFactoryReset: status=" + status);
            // Factory reset and reboot both go to onWelnovanWriteReset rather than
            // onWelnovanWriteDefault. They are handled alike and apart from every other write.
            onWelnovanWriteReset(status);
        }

        @Override
        public void onWriteWelnovanReboot(byte status) {
            logger.debug("onWriteWelnovanReboot: status=" + status);
            onWelnovanWriteReset(status);
        }

        // The reboot counter read forwards the counter with its status, but the matching reset
        // write passes no key to the default handler.
        @Override
        public void onReadWelnovanRebootCounter(int counter, byte status) {
            onWelnovanReadRebootCounter(counter, status);
        }

        @Override
        public void onWriteWelnovanRebootCounterReset(byte status) {
            logger.debug("onWriteWelnovanRebootCounterReset: status=" + status);
            onWelnovanWriteDefault(status);
        }

        // The Calendar built by the SDK goes straight to the handler. This listener neither reads
        // nor changes it.
        @Override
        public void onReadWelnovanRTC(Calendar time, byte status) {
            onWelnovanReadRTC(time, status);
        }

        @Override
        public void onWriteWelnovanRTCSync(byte status) {
            logger.debug("onWriteWelnovanRTCSync: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadWelnovanSecureConnect(boolean enabled, byte status, byte extraStatus) {
            onWelnovanReadSecureConnect(enabled, status, extraStatus);
        }

        @Override
        public void onWriteWelnovanSecureConnect(byte status) {
            logger.debug("onWriteWelnovanSecureConnect: status=" + status);
            onWelnovanWriteDefault(status, "secure_connect");
        }

        @Override
        public void onWriteWelnovanSecureKey(byte status) {
            logger.debug("onWriteWelnovanSecureKey: status=" + status);
            onWelnovanWriteDefault(status, "secure_key");

            // Runs only when the write status is zero. onWelnovanWriteDefault has already received
            // the same "secure_key" key, so this call comes second for a zero status and is
            // skipped for any other value.
            if (status == 0)
                checkUpdatedField("secure_key", false);
        }

        @Override
        public void onReadSensorTemperature(float temperature, byte status) {
            onWelnovanReadTemperature(temperature, status);
        }

        @Override
        public void onWriteSensorTemperature(byte status) {
            logger.debug("onWriteSensorTemperature: status=" + status);
            onWelnovanWriteDefault(status);
        }

        // This is the only read callback in either listener that writes a log line. The line
        // prints every value except status, and cloudStatus goes to the handler as the last
        // argument after status.
        @Override
        public void onReadSmartBeaconSettings(int selectedFrames, int selectedAdvertisingType, int dayTimeStartHour, int dayTimeStartMinute, int dayTimeStopHour, int dayTimeStopMinute, byte status, byte cloudStatus) {
            logger.debug("onReadSmartBeaconSettings: selectedFrames=" + selectedFrames + ", selectedAdvertisingType=" + selectedAdvertisingType + ", dayTimeStartHour=" + dayTimeStartHour + ", dayTimeStartMinute=" + dayTimeStartMinute + ", dayTimeStopHour=" + dayTimeStopHour + ", dayTimeStopMinute=" + dayTimeStopMinute + ", cloudStatus=" + cloudStatus);
            onSmartBeaconReadBeaconSettings(selectedFrames, selectedAdvertisingType, dayTimeStartHour, dayTimeStartMinute, dayTimeStopHour, dayTimeStopMinute, status, cloudStatus);
        }

        @Override
        public void onWriteSmartBeaconSettings(byte status) {
            logger.debug("onWriteSmartBeaconSettings: status=" + status);
            onWelnovanWriteDefault(status, "beacon_settings");
        }

        // The UUID, major, minor and transmission power are forwarded as received, followed by
        // both status bytes.
        @Override
        public void onReadIBeaconAdvertisement(UUID uuid, int major, int minor, short transmissionPower, byte status, byte extraStatus) {
            onSmartBeaconReadIBeaconAdvertisement(uuid, major, minor, transmissionPower, status, extraStatus);
        }

        @Override
        public void onWriteIBeaconAdvertisement(byte status) {
            logger.debug("onWriteIBeaconAdvertisement: status=" + status);
            onWelnovanWriteDefault(status, "ibeacon");
        }

        @Override
        public void onReadEddystoneUID(String namespace, String instance, byte status, byte extraStatus) {
            onSmartBeaconReadEddystoneUID(namespace, instance, status, extraStatus);
        }

        @Override
        public void onWriteEddystoneUID(byte status) {
            logger.debug("onWriteEddystoneUID: status=" + status);
            onWelnovanWriteDefault(status, "eddystone_uid");
        }

        @Override
        public void onReadEddystoneUrl(String url, byte status, byte extraStatus) {
            onSmartBeaconReadEddystoneUrl(url, status, extraStatus);
        }

        @Override
        public void onWriteEddystoneUrl(byte status) {
            logger.debug("onWriteEddystoneUrl: status=" + status);
            onWelnovanWriteDefault(status, "eddystone_url");
        }

        // All four battery-level transmit powers are forwarded in the order low, mid, high,
        // critical, with a single status byte. The matching write passes no field key.
        @Override
        public void onReadEddystoneTxPowerLevels(short loBatt, short midBatt, short hiBatt, short critBatt, byte status) {
            onSmartBeaconReadEddystoneTxPowerLevels(loBatt, midBatt, hiBatt, critBatt, status);
        }

        @Override
        public void onWriteEddystoneTxPowerLevels(byte status) {
            logger.debug("onWriteEddystoneTxPowerLevels: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadEddystoneTxPowerMode(int powerMode, byte status, byte extraStatus) {
            onSmartBeaconReadEddystoneTxPowerMode(powerMode, status, extraStatus);
        }

        @Override
        public void onWriteEddystoneTxPowerMode(byte status) {
            logger.debug("onWriteEddystoneTxPowerMode: status=" + status);
            onWelnovanWriteDefault(status, "eddystone_tx_power");
        }

        @Override
        public void onReadEddystoneLockState(boolean locked, byte status) {
            onSmartBeaconReadEddystoneLockState(locked, status);
        }

        // Lock, unlock and Eddystone reset writes all reach the default handler with no key, so
        // that handler gets only the status byte from each.
        @Override
        public void onWriteEddystoneLock(byte status) {
            logger.debug("onWriteEddystoneLock: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onWriteEddystoneUnlock(byte status) {
            logger.debug("onWriteEddystoneUnlock: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onWriteEddystoneReset(byte status) {
            logger.debug("onWriteEddystoneReset: status=" + status);
            onWelnovanWriteDefault(status);
        }
    };
    /**
     * Package-visible and not final, unlike the SmartBeacon listener. It handles more callbacks
     * than that listener does, but only the interval, channel and transmit-power writes pass a
     * field key.
     */
    SmartKey.OnConnectionListener onSmartKeyConnectionListener = new SmartKey.OnConnectionListener() {
        @Override
        public void onConnected() {
            onWelnovanConnected();
        }

        @Override
        public void onDisconnected() {
            onWelnovanDisconnected();
        }

        // Same effect as the SmartBeacon failure callback: the flag is cleared and no disconnect
        // handler runs.
        @Override
        public void onConnectionFailed() {
            isFirstConnect = false;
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
            onWelnovanReadSensorCommandSet(commandSet, status);
        }

        @Override
        public void onReadSmartKeyCommandSet(int commandSet, byte status) {
            // The SmartKey command set has its own handler. The Bluetooth, welnovan and sensor
            // command sets above share their handlers with the SmartBeacon listener.
            onSmartKeyReadCommandSet(commandSet, status);
        }

        // Firmware reads from either device type go to the same handler, with the version string
        // and status unchanged.
        @Override
        public void onReadDeviceFirmware(String firmware, byte status) {
            onWelnovanReadFirmware(firmware, status);
        }

        // Delayed-disconnect, delayed-interval and update-delay callbacks exist only in this
        // listener. Each read forwards its single value and status, and each write passes no field
        // key.
        @Override
        public void onReadBluetoothDelayedDisconnect(int delay, byte status) {
            onWelnovanReadDelayedDisconnect(delay, status);
        }

        @Override
        public void onWriteBluetoothDelayedDisconnect(byte status) {
            logger.debug("onWriteBluetoothDelayedDisconnect: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothInitialAdvertisingInterval(int interval, byte status, byte extraStatus) {
            onWelnovanReadInitialAdvertisingInterval(interval, status, extraStatus);
        }

        @Override
        public void onWriteBluetoothInitialAdvertisingInterval(byte status) {
            logger.debug("onWriteBluetoothInitialAdvertisingInterval: status=" + status);
            onWelnovanWriteDefault(status, "adv_int");
        }

        @Override
        public void onReadBluetoothDelayedAdvertisingInterval(int interval, byte status) {
            onWelnovanReadDelayedAdvertisingInterval(interval, status);
        }

        @Override
        public void onWriteBluetoothDelayedAdvertisingInterval(byte status) {
            logger.debug("onWriteBluetoothDelayedAdvertisingInterval: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothAdvertisingUpdateDelay(int delay, byte status) {
            onWelnovanReadAdvertisingUpdateDelay(delay, status);
        }

        @Override
        public void onWriteBluetoothAdvertisingUpdateDelay(byte status) {
            logger.debug("onWriteBluetoothAdvertisingUpdateDelay: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothAdvertisingChannels(boolean channel37, boolean channel38, boolean channel39, byte status, byte extraStatus) {
            onWelnovanReadAdvertisingChannels(channel37, channel38, channel39, status, extraStatus);
        }

        @Override
        public void onWriteBluetoothAdvertisingChannels(byte status) {
            logger.debug("onWriteBluetoothAdvertisingChannels: status=" + status);
            onWelnovanWriteDefault(status, "adv_channel");
        }

        // Forwards the three connection parameters plus the delay, in the order the SDK gives
        // them, with one status byte.
        @Override
        public void onReadBluetoothDelayedConnectionParameter(int connectionInterval, int slaveLatency, int supervisionTimeout, int delay, byte status) {
            onWelnovanReadDelayedConnectionParameter(connectionInterval, slaveLatency, supervisionTimeout, delay, status);
        }

        @Override
        public void onWriteBluetoothDelayedConnectionParameter(byte status) {
            logger.debug("onWriteBluetoothDelayedConnectionParameter: status=" + status);
            onWelnovanWriteDefault(status);
        }

        // This delay has a read callback only. The listener has no matching write for it, so its
        // status reaches a handler only through this read.
        @Override
        public void onReadBluetoothConnectionParameterDelay(int delay, byte status) {
            onWelnovanReadConnectionParameterDelay(delay, status);
        }

        @Override
        public void onReadBluetoothCurrentConnectionParameter(int connectionInterval, int slaveLatency, int supervisionTimeout, byte status) {
            onWelnovanReadCurrentConnectionParameter(connectionInterval, slaveLatency, supervisionTimeout, status);
        }

        @Override
        public void onWriteBluetoothCurrentConnectionParameter(byte status) {
            logger.debug("onWriteBluetoothCurrentConnectionParameter: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadBluetoothTxPower(short txPower, byte status, byte extraStatus) {
            onWelnovanReadTxPower(txPower, status, extraStatus);
        }

        @Override
        public void onWriteBluetoothTxPower(byte status) {
            logger.debug("onWriteBluetoothTxPower: status=" + status);
            onWelnovanWriteDefault(status, "tx_power");
        }

        // The limited-advertising duration is forwarded with its status. The write that follows
        // gives the default handler no key.
        @Override
        public void onReadBluetoothLimitedAdvertising(int duration, byte status) {
            onWelnovanReadLimitedAdvertising(duration, status);
        }

        @Override
        public void onWriteBluetoothLimitedAdvertising(byte status) {
            logger.debug("onWriteBluetoothLimitedAdvertising: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onWriteWelnovanFactoryReset(byte status) {
            logger.debug("onWriteWelnovanFactoryReset: status=" + status);
            onWelnovanWriteReset(status);
        }

        @Override
        public void onWriteWelnovanReboot(byte status) {
            logger.debug("onWriteWelnovanReboot: status=" + status);
            onWelnovanWriteReset(status);
        }

        @Override
        public void onWriteWelnovanInitiatePairing(byte status) {
            logger.debug("onWriteWelnovanInitiatePairing: status=" + status);
            // The pairing write has its own handler instead of the default one. The device also
            // reports a pairing flag through onNotifyWelnovanInitiatePairing below.
            onWelnovanWriteInitiatePairing(status);
        }

        // The pairing flag and status are forwarded without logging, whereas the pairing write
        // above logs its status first.
        @Override
        public void onNotifyWelnovanInitiatePairing(boolean pairing, byte status) {
            onWelnovanNotifyInitiatePairing(pairing, status);
        }

        @Override
        public void onReadWelnovanRebootCounter(int counter, byte status) {
            onWelnovanReadRebootCounter(counter, status);
        }

        @Override
        public void onWriteWelnovanRebootCounterReset(byte status) {
            logger.debug("onWriteWelnovanRebootCounterReset: status=" + status);
            onWelnovanWriteDefault(status);
        }

        @Override
        public void onReadWelnovanRTC(Calendar time, byte status) {
            onWelnovanReadRTC(time, status);
        }

        @Override
        public void onWriteWelnovanRTCSync(byte status) {
            logger.debug("onWriteWelnovanRTCSync: status=" + status);
            onWelnovanWriteDefault(status);
        }

        // The LED mode has a write callback only and no read in this listener. Its status goes to
        // the default handler without a key.
        @Override
        public void onWriteWelnovanLEDMode(byte status) {
            logger.debug("onWriteWelnovanLEDMode: status=" + status);
            onWelnovanWriteDefault(status);
        }

        // The mode value is forwarded as an int, with no check against the four mode writes below.
        @Override
        public void onReadSmartKeyMode(int mode, byte status) {
            onSmartKeyReadMode(mode, status);
        }

        // The reset, convenience, pairing and secure mode writes all call the default handler with
        // only the status. That handler cannot tell from its arguments which of the four writes
        // finished.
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

        // Here the handler is called before the debug line, so the log entry for this write
        // appears after whatever the handler itself logs.
        @Override
        public void onWriteSmartKeyModeSecure(byte status) {
            onWelnovanWriteDefault(status);
            logger.debug("onWriteSmartKeyModeSecure: status=" + status);
        }

        // The encryption flag and status are handed on to onSmartKeyInitiateAuthentification as
        // received, with no logging.
        @Override
        public void onInitiateSmartKeyAuthentification(boolean encryption, byte status) {
            onSmartKeyInitiateAuthentification(encryption, status);
        }

        // Button reads forward the pressed flag, and the button write reports through the default
        // handler without a key.
        @Override
        public void onReadSmartKeyButton(boolean pressed, byte status) {
            onSmartKeyReadButton(pressed, status);
        }

        @Override
        public void onWriteSmartKeyButton(byte status) {
            logger.debug("onWriteSmartKeyButton: status=" + status);
            onWelnovanWriteDefault(status);
        }
    };
}
