/*
 * Fills a device-configuration screen from read callbacks and sends the user's edits back to the
 * device. The Eddystone callbacks and the smart-key mode, button and authentication callbacks put
 * device values into edit fields, spinners and labels. The matching set methods parse those views,
 * cast mWelnovan to SmartBeacon or SmartKey, and write the values. Most of them then request a
 * read, so the callback shows what the device actually stored. Parse or cast failures inside a try
 * are logged and shown as an invalid-data status. ActionStatusGroup tracks per-action read and
 * write outcomes for a named group of actions.
 */
package com.welnovan.configurator.general;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConfigureItemFragment extends FragmentWrapper {
    private final static Logger logger = new Logger(ConfigureItemFragment.class);

    private Context mContext;
    private View mView;

    /**
     * Set only by onSmartKeyReadMode, to true for modes 2 and 4. The delayed runnable in
     * updateSmartKeyAuthenticationButtons reads it to choose button states and the authentication
     * state text.
     */
    boolean isSmartKeyModeAuth = false;

    /**
     * Each flag in this instance starts false. The runnable in updateSmartKeyAuthenticationButtons
     * checks two of them before it touches the pairing or authentication controls.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();

    /**
     * Must be set before updateSmartKeyAuthenticationButtons runs, because the posted runnable
     * calls getBondState on it. The try around the posting does not cover the runnable's own
     * execution.
     */
    BluetoothDevice mBluetoothDevice;
    /**
     * Cast per call to SmartBeacon or SmartKey. A wrong runtime type throws ClassCastException,
     * which the try-wrapped setters catch and report as invalid data.
     */
    private Welnovan mWelnovan;

    public void onSmartBeaconReadEddystoneUID(String namespace, String instance, byte requestStatus, byte cloudDataStatus) {
        logger.info("onSmartBeaconReadEddystoneUID: namespace=" + namespace +
                ", instance=" + instance +
                ", status=" + requestStatus +
                ", cloudStatus=" + cloudDataStatus);
        // The third argument is true only for requestStatus 0. The fourth is true for
        // cloudDataStatus 1 or 2. For example, status 0 with cloud status 2 passes (true, true),
        // and status 3 with cloud status 0 passes (false, false).
        updateGroupAction("eddystone_values", "setEddystoneUID",
                requestStatus == 0,
                cloudDataStatus == 1 || cloudDataStatus == 2);
        // requestStatus is handed on unchanged, unlike the lock-state label updates, which always
        // pass 0.
        setEditText(R.id.eddystone_values_uid_namespace_edit, namespace, requestStatus);
        setEditText(R.id.eddystone_values_uid_instance_edit, instance, requestStatus);
    }

    /**
     * Reads both UID fields, writes them, and queues a read so onSmartBeaconReadEddystoneUID
     * refreshes the fields with the stored values. A field missing from the layout throws before
     * any write and ends in the invalid-data status.
     */
    private void setEddystoneUID() {
        try {
            EditText namespaceEdit = (EditText) mView.findViewById(R.id.eddystone_values_uid_namespace_edit);
            if (namespaceEdit != null) {
                String namespace = namespaceEdit.getText().toString();
                EditText instanceEdit = (EditText) mView.findViewById(R.id.eddystone_values_uid_instance_edit);
                if (instanceEdit != null) {
                    // The text goes to the device as typed, even when empty. Any exception from
                    // writeEddystoneUID also lands in the catch below.
                    String instance = instanceEdit.getText().toString();
                    ((SmartBeacon) mWelnovan).writeEddystoneUID(namespace, instance);
                    ((SmartBeacon) mWelnovan).readEddystoneUID();
                } else {
                    throw new Exception("invalid instance value");
                }
            } else {
                throw new Exception("invalid namespace value");
            }
        } catch (Exception e) {
            logger.error("writeEddystoneUID.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    public void onSmartBeaconReadEddystoneUrl(String url, byte requestStatus, byte cloudDataStatus) {
        logger.info("onSmartBeaconReadEddystoneUrl: url=" + url +
                ", status=" + requestStatus +
                ", cloudStatus=" + cloudDataStatus);
        // Uses the same group as the UID callback, so URL and UID results both feed
        // "eddystone_values".
        updateGroupAction("eddystone_values", "setEddystoneUrl",
                requestStatus == 0,
                cloudDataStatus == 1 || cloudDataStatus == 2);
        setEditText(R.id.eddystone_values_url_edit, url, requestStatus);
    }

    /**
     * Same write-then-read pattern as setEddystoneUID, for the single URL field.
     */
    private void setEddystoneUrl() {
        try {
            EditText urlEdit = (EditText) mView.findViewById(R.id.eddystone_values_url_edit);
            if (urlEdit != null) {
                String url = urlEdit.getText().toString();
                ((SmartBeacon) mWelnovan).writeEddystoneUrl(url);
                ((SmartBeacon) mWelnovan).readEddystoneUrl();
            } else {
                throw new Exception("invalid url value");
            }
        } catch (Exception e) {
            logger.error("writeEddystoneUrl.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    public void onSmartBeaconReadEddystoneTxPowerLevels(short lowest, short low, short medium, short high, byte requestStatus) {
        logger.info("onSmartBeaconReadEddystoneTxPowerLevels: lowest=" + lowest +
                ", low=" + low +
                ", medium=" + medium +
                ", high=" + high +
                ", status=" + requestStatus);
        // This callback carries no cloud status, so the fourth argument is always false here.
        updateGroupAction("eddystone_values", "setEddystoneTxPowerLevels",
                requestStatus == 0,
                false);
        // "%d" with the default locale turns a short such as -20 into "-20". Locales with other
        // digit sets may show different digits.
        setEditText(R.id.eddystone_values_txpower_levels_lowest_edit, String.format(Locale.getDefault(), "%d", lowest), requestStatus);
        setEditText(R.id.eddystone_values_txpower_levels_low_edit, String.format(Locale.getDefault(), "%d", low), requestStatus);
        setEditText(R.id.eddystone_values_txpower_levels_medium_edit, String.format(Locale.getDefault(), "%d", medium), requestStatus);
        setEditText(R.id.eddystone_values_txpower_levels_high_edit, String.format(Locale.getDefault(), "%d", high), requestStatus);
    }

    /**
     * Fields are parsed in the order lowest, low, medium, high, and the first failure stops
     * everything before the write. Short.valueOf throws NumberFormatException for empty text,
     * non-digits, or values outside -32768..32767. That exception is caught and shown as invalid
     * data. For example, "-100" parses to -100, but "40000" fails.
     */
    private void setEddystoneTxPowerLevels() {
        try {
            EditText lowestEdit = (EditText) mView.findViewById(R.id.eddystone_values_txpower_levels_lowest_edit);
            if (lowestEdit != null) {
                short lowest = Short.valueOf(lowestEdit.getText().toString());
                EditText lowEdit = (EditText) mView.findViewById(R.id.eddystone_values_txpower_levels_low_edit);
                if (lowEdit != null) {
                    short low = Short.valueOf(lowEdit.getText().toString());
                    EditText mediumEdit = (EditText) mView.findViewById(R.id.eddystone_values_txpower_levels_medium_edit);
                    if (mediumEdit != null) {
                        short medium = Short.valueOf(mediumEdit.getText().toString());
                        EditText highEdit = (EditText) mView.findViewById(R.id.eddystone_values_txpower_levels_high_edit);
                        if (highEdit != null) {
                            short high = Short.valueOf(highEdit.getText().toString());
                            ((SmartBeacon) mWelnovan).writeEddystoneTxPowerLevels(lowest, low, medium, high);
                            ((SmartBeacon) mWelnovan).readEddystoneTxPowerLevels();
                        } else {
                            throw new Exception("invalid lowest value");
                        }
                    } else {
                        throw new Exception("invalid medium value");
                    }
                } else {
                    throw new Exception("invalid low value");
                }
            } else {
                throw new Exception("invalid lowest value");
            }
        } catch (Exception e) {
            logger.error("setEddystoneTxPowerLevels.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * This callback belongs to the "general" group, not "eddystone_values". The spinner must exist
     * in mView, because the result of findViewById is used without a null check.
     */
    public void onSmartBeaconReadEddystoneTxPowerMode(int mode, byte requestStatus, byte cloudDataStatus) {
        logger.info("onSmartBeaconReadEddystoneTxPowerMode: mode=" + mode +
                ", status=" + requestStatus +
                ", cloudStatus=" + cloudDataStatus);
        updateGroupAction("general", "setEddystoneTxPowerMode",
                requestStatus == 0,
                cloudDataStatus == 1 || cloudDataStatus == 2);
        Spinner txPowerModeSpinner = (Spinner) mView.findViewById(R.id.general_txpower_eddystone_spinner);
        // On a failed read the spinner is disabled and keeps its old selection. On success, mode
        // is used directly as the item position.
        if (requestStatus != 0) {
            txPowerModeSpinner.setEnabled(false);
        } else {
            txPowerModeSpinner.setEnabled(true);
            txPowerModeSpinner.setSelection(mode);
        }
    }

    /**
     * The selected item must be a SpinnerItem, and its value, not its position, is written. A null
     * selection throws NullPointerException, which is caught and reported as invalid data.
     */
    private void setEddystoneTxPowerMode() {
        try {
            Spinner txPowerModeSpinner = (Spinner) mView.findViewById(R.id.general_txpower_eddystone_spinner);
            SpinnerItem item = (SpinnerItem) txPowerModeSpinner.getSelectedItem();
            ((SmartBeacon) mWelnovan).writeEddystoneTxPowerMode(item.getValue());
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode();
        } catch (Exception e) {
            logger.error("setEddystoneUrlTxPowerMode.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * The button tag records the lock state for setEddystoneLock: "LOCKED" when locked, null
     * otherwise.
     */
    public void onSmartBeaconReadEddystoneLockState(boolean locked, byte requestStatus) {
        logger.info("onSmartBeaconReadEddystoneLockState: locked=" + locked +
                ", status=" + requestStatus);
        mView.findViewById(R.id.eddystone_actions_lock_button).setTag(locked ? "LOCKED" : null);
        setButtonView(R.id.eddystone_actions_lock_button, requestStatus == 0);
        // When locked, the label and legend offer the unlock action and the section heads switch
        // to their locked texts. When unlocked, they offer locking.
        setEditText(R.id.eddystone_actions_lock_label, mContext.getString(locked ? R.string.configure_eddystone_actions_unlock : R.string.configure_eddystone_actions_lock), 0);
        setEditText(R.id.eddystone_actions_lock_legend, mContext.getString(locked ? R.string.configure_eddystone_actions_unlock_legend : R.string.configure_eddystone_actions_lock_legend), 0);
        setEditText(R.id.eddystone_values_head, mContext.getString(locked ? R.string.configure_eddystone_values_locked : R.string.configure_eddystone_values), 0);
        setEditText(R.id.eddystone_actions_head, mContext.getString(locked ? R.string.configure_eddystone_actions_locked : R.string.configure_eddystone_actions), 0);
    }

    /**
     * Builds a UUID key from five fields joined with hyphens. For example, "12345678", "1234",
     * "1234", "1234" and "123456789abc" give "12345678-1234-1234-1234-123456789abc". A field
     * missing from the layout drops its part and its hyphen. A malformed result makes
     * UUID.fromString throw IllegalArgumentException, which ends in the invalid-data status.
     */
    private void setEddystoneLock(boolean user) {
        try {
            String key = "";
            EditText edit1 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit1);
            if (edit1 != null) {
                key += edit1.getText();
            }
            EditText edit2 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit2);
            if (edit2 != null) {
                key += "-" + edit2.getText();
            }
            EditText edit3 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit3);
            if (edit3 != null) {
                key += "-" + edit3.getText();
            }
            EditText edit4 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit4);
            if (edit4 != null) {
                key += "-" + edit4.getText();
            }
            EditText edit5 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit5);
            if (edit5 != null) {
                key += "-" + edit5.getText();
            }
            UUID keyUUID = UUID.fromString(key);
            // A "LOCKED" tag writes the unlock. Otherwise, user=true only opens a dialog and
            // returns with no write or reads, while user=false writes the lock. After either
            // write, all five Eddystone reads are queued so every Eddystone field and the lock
            // labels refresh.
            if (mView.findViewById(R.id.eddystone_actions_lock_button).getTag() == "LOCKED") {
                ((SmartBeacon) mWelnovan).writeEddystoneUnlock(keyUUID);
            } else {
                if (user) {
                    showDialog(R.id.eddystone_actions_lock_button);
                    return;
                } else {
                    ((SmartBeacon) mWelnovan).writeEddystoneLock(keyUUID);
                }
            }
            ((SmartBeacon) mWelnovan).readEddystoneLockState();
            ((SmartBeacon) mWelnovan).readEddystoneUID();
            ((SmartBeacon) mWelnovan).readEddystoneUrl();
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerLevels();
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode();
        } catch (Exception e) {
            logger.error("writeEddystoneLock.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Not wrapped in a try, so a cast failure propagates to the caller. After the reset write, the
     * same five reads as in setEddystoneLock refresh the screen before switchUpdateData is called.
     */
    private void setEddystoneReset() {
        ((SmartBeacon) mWelnovan).writeEddystoneReset();
        ((SmartBeacon) mWelnovan).readEddystoneLockState();
        ((SmartBeacon) mWelnovan).readEddystoneUID();
        ((SmartBeacon) mWelnovan).readEddystoneUrl();
        ((SmartBeacon) mWelnovan).readEddystoneTxPowerLevels();
        ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode();
        switchUpdateData(false, true);
    }

    public void onSmartKeyReadMode(int mode, byte requestStatus) {
        logger.info("onSmartKeyReadMode: mode=" + mode +
                ", status=" + requestStatus);
        String modeName = "ERROR";
        // A mode outside 0..4 shows "ERROR" and leaves isSmartKeyModeAuth at its previous value.
        switch (mode) {
            case 0: modeName = "OFF"; isSmartKeyModeAuth = false; break;
            case 1: modeName = "CONVENIENCE"; isSmartKeyModeAuth = false; break;
            case 2: modeName = "PAIRING"; isSmartKeyModeAuth = true; break;
            case 3: modeName = "SECURE PREPARED"; isSmartKeyModeAuth = false; break;
            case 4: modeName = "SECURE"; isSmartKeyModeAuth = true; break;
        }
        setEditText(R.id.smartkey_mode_value, modeName, 0);
        // Called after the flag is updated, so the delayed runnable sees the new mode.
        updateSmartKeyAuthenticationButtons();
    }

    /**
     * The write is followed by readMode so onSmartKeyReadMode updates the mode label and the auth
     * flag.
     */
    private void setSmartKeyModeReset() {
        ((SmartKey) mWelnovan).writeModeReset();
        ((SmartKey) mWelnovan).readMode();
    }

    private void setSmartKeyConvenienceMode() {
        ((SmartKey) mWelnovan).writeModeConvenience();
        ((SmartKey) mWelnovan).readMode();
    }

    /**
     * Integer.valueOf turns "30" into 30. Empty or non-numeric text throws and is reported as
     * invalid data. If the field is missing from the layout, nothing is written and no status is
     * set.
     */
    private void setSmartKeyPairingMode() {
        try {
            EditText timeoutEditText = (EditText) mView.findViewById(R.id.smartkey_pairing_edit);
            if (timeoutEditText != null) {
                int timeout = Integer.valueOf(timeoutEditText.getText().toString());
                ((SmartKey) mWelnovan).writeModePairing(timeout);
                ((SmartKey) mWelnovan).readMode();
            }
        } catch (Exception e) {
            logger.error("setSmartKeyPairingMode.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Same parsing and failure rules as setSmartKeyPairingMode, but it writes the secure mode from
     * its own field.
     */
    private void setSmartKeySecureMode() {
        try {
            EditText timeoutEditText = (EditText) mView.findViewById(R.id.smartkey_secure_edit);
            if (timeoutEditText != null) {
                int timeout = Integer.valueOf(timeoutEditText.getText().toString());
                ((SmartKey) mWelnovan).writeModeSecure(timeout);
                ((SmartKey) mWelnovan).readMode();
            }
        } catch (Exception e) {
            logger.error("setSmartKeySecureMode.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Only starts authentication. The outcome arrives through onSmartKeyInitiateAuthentification.
     */
    private void setSmartKeyAuthentication() {
        ((SmartKey) mWelnovan).initiateAuthentication();
    }

    /**
     * On success it sets the success status and state text. On failure, requestStatus selects the
     * status text and the state label shows the failure text.
     */
    private void onSmartKeyInitiateAuthentification(boolean success, byte requestStatus) {
        if (success) {
            MainReceiver.setStatus(R.string.configure_authentication_successful);
            setEditText(R.id.smartkey_authenticate_state_value, mContext.getString(R.string.configure_smartkey_authenticate_state_successful), 0);
        } else {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(requestStatus));
            setEditText(R.id.smartkey_authenticate_state_value, mContext.getString(R.string.configure_smartkey_authenticate_state_failed), 0);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws on a thread without one, which
     * the catch logs. Each run checks the bond state once. While it is BOND_BONDING, the run calls
     * this method again, which posts another runnable, so the check repeats every 200 ms until
     * bonding ends.
     */
    private void updateSmartKeyAuthenticationButtons() {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    logger.debug("updateSmartKeyAuthenticationButtons. bondState=" + mBluetoothDevice.getBondState());
                    int bondState = mBluetoothDevice.getBondState();
                    boolean isBonding = (bondState == BluetoothDevice.BOND_BONDING);
                    if (isBonding) {
                        logger.warn("updateSmartKeyAuthenticationButtons: is bonding => repeat");
                        updateSmartKeyAuthenticationButtons();
                    } else {
                        boolean isBonded = (bondState == BluetoothDevice.BOND_BONDED);
                        if (settingsCommands.welnovanSystemCommandInitiatePairing) {
                            // The pairing button gets 0 only when the device is not bonded and the
                            // mode supports auth; otherwise it gets 1. For example, bonded=false
                            // with mode 2 gives 0, and bonded=true with mode 2 gives 1.
                            setButtonView(R.id.welnovan_initiate_pairing_button, !isBonded && isSmartKeyModeAuth ? 0 : 1);
                            setButtonView(R.id.welnovan_initiate_pairing_help, 0, true);
                        }
                        if (settingsCommands.smartKeyAuthentication) {
                            // This is the mirror of the pairing button: 0 only when the device is
                            // bonded and the mode supports auth.
                            setButtonView(R.id.smartkey_authenticate_button, isBonded && isSmartKeyModeAuth ? 0 : 1);
                            setButtonView(R.id.smartkey_authenticate_help, 0, true);
                            // Priority order: an unsupported mode wins first, then an unpaired
                            // device, then ready. For example, mode 4 while unbonded shows the
                            // unpaired text.
                            int stateText = !isSmartKeyModeAuth ? R.string.configure_smartkey_authenticate_state_unsupported_mode :
                                    (!isBonded ? R.string.configure_smartkey_authenticate_state_unpaired : R.string.configure_smartkey_authenticate_state_ready);
                            setEditText(R.id.smartkey_authenticate_state_value, mContext.getString(stateText), 0);
                        }
                    }
                }
            };
            // check the bond state after a short delay
            Handler handler = new Handler();
            handler.postDelayed(runnable, 200);
        } catch (Exception e) {
            logger.error("updateSmartKeyAuthenticationButtons.runnable.error: " + e.getMessage());
        }
    }

    /**
     * The label changes only on a successful read, so a failed read leaves the previous button
     * text.
     */
    private void onSmartKeyReadButton(boolean pushed, byte requestStatus) {
        logger.info("onSmartKeyReadButton: pushed=" + pushed +
                ", status=" + requestStatus);
        if (requestStatus == 0) {
            setEditText(R.id.smartkey_button_label, mContext.getString(pushed ? R.string.configure_smartkey_button_on : R.string.configure_smartkey_button_off), requestStatus);
        }
    }

    /**
     * Writes the parsed timeout with no read afterwards. An empty field throws and is reported as
     * invalid data, and a missing field does nothing.
     */
    private void setSmartKeyButton() {
        try {
            EditText timeoutEditText = (EditText) mView.findViewById(R.id.smartkey_button_edit);
            if (timeoutEditText != null) {
                int timeout = Integer.valueOf(timeoutEditText.getText().toString());
                ((SmartKey) mWelnovan).writeButton(timeout);
            }
        } catch (Exception e) {
            logger.error("setSmartKeyButton.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Always returns null.
     */
    private String onWelnovanConnectionGetDeviceName() { return null; }

    /**
     * Always returns null.
     */
    private String onWelnovanConnectionGetSecureKey() { return null; }

    /**
     * The empty body means requestStatus is ignored.
     */
    @Deprecated
    private void onWelnovanWriteDefault(byte requestStatus) {}

    //================== SETTING COMMANDS ==================

    private class SettingsCommands
    {
        /**
         * Bluetooth-related flags. The code here does not read these, and they remain at false.
         */
        private boolean bluetoothDelayedDisconnect = false;
        private boolean bluetoothInitialAdvertisingInterval = false;
        private boolean bluetoothDelayedAdvertisingInterval = false;
        private boolean bluetoothAdvertisingUpdateDelay = false;
        private boolean bluetoothAdvertisingChannels = false;
        private boolean bluetoothDelayedConnectionParameter = false;
        private boolean bluetoothConnectionParameterDelay = false;
        private boolean bluetoothCurrentConnectionParameter = false;
        private boolean bluetoothTxPower = false;
        private boolean bluetoothLimitedAdvertising = false;

        /**
         * Of these, the runnable reads welnovanSystemCommandInitiatePairing to decide whether to
         * update the pairing button and its help view.
         */
        private boolean welnovanSystemCommandReboot = false;
        private boolean welnovanSystemCommandFactoryReset = false;
        private boolean welnovanSystemCommandInitiatePairing = false;
        private boolean welnovanResetCounter = false;
        private boolean welnovanRtc = false;
        private boolean welnovanLed = false;
        private boolean welnovanEddystoneUid = false;
        private boolean welnovanSmartBeaconSettings = false;
        private boolean welnovanIBeacon  = false;
        private boolean welnovanSecureConnect  = false;
        private boolean welnovanSecureBeacon = false;
        private boolean welnovanEventBeacon = false;
        private boolean sensorTemperaturSet = false;

        private boolean eddystone = false;

        /**
         * Of these, the runnable reads smartKeyAuthentication before updating the authenticate
         * button, its help view and the state text.
         */
        private boolean smartKeyCommon = false;
        private boolean smartKeyMode = false;
        private boolean smartKeyAuthentication = false;
        private boolean smartKeySecureMode = false;
        private boolean smartKeyPairingMode = false;
        private boolean smartKeyButton = false;
    }

    //================== SPINNER ==================

    private class SpinnerItem {
        private String mText;
        private int mValue;
        /**
         * Pairs a display text with the number that setEddystoneTxPowerMode writes.
         */
        public SpinnerItem(String text, int value) { mText = text; mValue = value; }
        public int getValue() { return mValue; }
        /**
         * Returns the label. The read callback selects by position, not by value, so a read-back
         * mode only shows correctly when each item's position equals its value.
         */
        public String toString() { return mText; }
    }

    //================== ACTION STATUS ==================

    private class ActionStatusGroup {
        /**
         * Keyed by action name. Duplicate names in the constructor list collapse into one entry,
         * and iteration order is not defined.
         */
        Map<String, ActionStatus> actionsMap = new HashMap<>();
        boolean containsCloudData = false;
        /**
         * A null list leaves the map empty. An empty group then reports false from isReadSuccess,
         * isReadDifferent and isWriteSuccess.
         */
        ActionStatusGroup(List<String> actions, boolean containsCloudData) {
            if (actions != null) {
                for (String action : actions) {
                    actionsMap.put(action, new ActionStatus());
                }
            }
            this.containsCloudData = containsCloudData;
        }
        Set<String> getActions() { return actionsMap.keySet(); }
        boolean containsCloudDataActions() { return containsCloudData; }
        /**
         * True only when every action's last read succeeded. For example, with two actions where
         * one read failed, the result is false.
         */
        boolean isReadSuccess() {
            if (actionsMap.isEmpty()) {
                return false;
            }
            for (ActionStatus actionStatus : actionsMap.values()) {
                if (!actionStatus.readSuccess) {
                    return false;
                }
            }
            return true;
        }
        /**
         * True as soon as any action's read was flagged different.
         */
        boolean isReadDifferent() {
            if (actionsMap.isEmpty()) {
                return false;
            }
            for (ActionStatus actionStatus : actionsMap.values()) {
                if (actionStatus.readDifferent) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Names not given at construction are ignored, so no entry is created.
         */
        void setReadStates(String action, boolean readSuccess, boolean readDifferent) {
            ActionStatus actionStatus = actionsMap.get(action);
            if (actionStatus != null) {
                actionStatus.readSuccess = readSuccess;
                actionStatus.readDifferent = readDifferent;
            }
        }
        /**
         * Since writeSuccess starts true, a new group counts as written until some action is set
         * to false.
         */
        boolean isWriteSuccess() {
            if (actionsMap.isEmpty()) {
                return false;
            }
            for (String action : actionsMap.keySet()) {
                ActionStatus actionStatus = actionsMap.get(action);
                if (!actionStatus.writeSuccess) {
                    return false;
                }
            }
            return true;
        }
        /**
         * Like setReadStates, this silently ignores unknown action names.
         */
        void setWriteSuccess(String action, boolean writeSuccess) {
            ActionStatus actionStatus = actionsMap.get(action);
            if (actionStatus != null) {
                actionStatus.writeSuccess = writeSuccess;
            }
        }
        /**
         * Sets writeSuccess to false, unlike the true default at construction. After a reset,
         * isWriteSuccess stays false until every action has setWriteSuccess(name, true).
         */
        void reset() {
            if (actionsMap.isEmpty()) {
                return;
            }
            for (ActionStatus actionStatus : actionsMap.values()) {
                actionStatus.readSuccess = false;
                actionStatus.readDifferent = false;
                actionStatus.writeSuccess = false;
            }
        }
        private class ActionStatus {
            /**
             * Defaults: reads count as not yet successful and not different, and the write counts
             * as successful.
             */
            boolean readSuccess = false, readDifferent = false, writeSuccess = true;
        }
    }
}
