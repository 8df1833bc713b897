package com.welnovan.configurator.general.radar;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.datatype.EddystoneTxPowerLevels;
import com.welnovan.sdk.config.datatype.EddystoneUID;
import com.welnovan.sdk.config.datatype.EventBeaconSettings;
import com.welnovan.sdk.config.datatype.IBeacon;
import com.welnovan.sdk.logging.BlkiLog;
import java.util.Locale;
import java.util.UUID;

public class ConfigureItemFragment extends WelnovanConnectorFragment {

    private View mView;

    private boolean isSecureConnect = false;
    private boolean isSecureBeacon = false;
    private boolean isEventBeacon = false;

    /**
     * Spinner entry pairing display text with the value written to the device. toString supplies
     * the text the spinner shows, and getValue is what gets written back.
     */
    private class SpinnerItem {
        private String mText;
        private int mValue;

        public SpinnerItem(String text, int value) {
            mText = text;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * A null item or a null value yields null settings. Each handler then gets 0 or null, so the
     * UI always gets filled, and success decides whether the fields are enabled.
     */
    private void onSmartBeaconReadEventSettings(boolean success, WelnovanDataItem<EventBeaconSettings> eventBeaconSettings) {
        BlkiLog.info("onSmartBeaconReadEventSettings: success=%b", Boolean.valueOf(success));
        EventBeaconSettings settings = (eventBeaconSettings == null ? null : getDataItemValue(eventBeaconSettings));
        onSmartBeaconReadEventAdvertisingInterval(settings == null ? 0 : settings.getAdvertisingInterval(), success);
        onSmartBeaconReadEventFrames(settings == null ? 0 : settings.getSelectedFrames(), success);
        onSmartBeaconReadEventAdvertisingType(settings == null ? 0 : settings.getAdvertisingType(), success);
        onSmartBeaconReadEventIBeacon(settings, success);
        onSmartBeaconReadEventEddystone(settings, success);
        onSmartBeaconReadEventTrigger(settings, success);
    }

    public void onSmartBeaconReadEventAdvertisingInterval(int eventAdvertisingInterval, boolean success) {
        Spinner spinner = mView.findViewById(R.id.eventbeacon_advertising_interval_spinner);
        // On failure the spinner is only disabled and keeps its previous selection.
        if(!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            setAdvertisingIntervalSpinner(spinner, eventAdvertisingInterval);
        }
    }

    public void onSmartBeaconReadEventFrames(int selectedFrames, boolean success) {
        // frame bits: 0x01..0x04 frames 1-3, 0x10 iBeacon, 0x20 secure beacon
        setCheckBox(R.id.eventbeacon_frames_check_ibeacon, (selectedFrames & 0x30) != 0, success);
        // Frame bits 0x01, 0x02 and 0x04 map one-to-one to the three frame checkboxes. For
        // example, 0x05 checks frames 1 and 3.
        setCheckBox(R.id.eventbeacon_frames_check_frame1, (selectedFrames & 0x01) != 0, success);
        setCheckBox(R.id.eventbeacon_frames_check_frame2, (selectedFrames & 0x02) != 0, success);
        setCheckBox(R.id.eventbeacon_frames_check_frame3, (selectedFrames & 0x04) != 0, success);
        // Only 0x20 marks the secure beacon, while the iBeacon checkbox above accepts either 0x10
        // or 0x20.
        boolean secureBeacon = (selectedFrames & 0x20) != 0;
        setCheckBox(R.id.eventbeacon_securebeacon_check, secureBeacon, success);
        CheckBox check = mView.findViewById(R.id.general_securebeacon_mode_check);
        // Visibility follows the general secure-beacon checkbox as it stands when this runs,
        // combined with isSecureBeacon.
        boolean secureBeaconCheckVisible = (check.isChecked() && isSecureBeacon);
        mView.findViewById(R.id.eventbeacon_securebeacon).setVisibility((secureBeaconCheckVisible ? View.VISIBLE : View.GONE));
        // With a secure beacon frame active, the alternation rows are hidden.
        // setEventBeaconSettings then forces modulo and mode to 0 for the same case.
        mView.findViewById(R.id.eventbeacon_alternation_count).setVisibility(((secureBeacon && isSecureBeacon && check.isChecked()) ? View.GONE : View.VISIBLE));
        mView.findViewById(R.id.eventbeacon_alternation_mode).setVisibility(((secureBeacon && isSecureBeacon && check.isChecked()) ? View.GONE : View.VISIBLE));
    }

    public void onSmartBeaconReadEventAdvertisingType(int advertisingType, boolean success) {
        // The same check gates writing the type in setEventBeaconSettings, so the read and write
        // sides stay symmetric.
        if (!mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            return;
        }
        Spinner spinner = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
        if(!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            // on a secure connection type 0 is shown as spinner value 0x100
            if(isSecureConnect && advertisingType == 0) advertisingType = 0x100;
            setSpinnerSelection(spinner, advertisingType);
        }
    }

    public void onSmartBeaconReadEventIBeacon(EventBeaconSettings settings, boolean success) {
        // Unlike the plain iBeacon reader, missing settings or a null UUID leave the five UUID
        // fields untouched rather than clearing them.
        if ((settings != null) && (settings.getIBeaconUuid() != null)) {
            // UUID.toString always gives five hyphen-separated hex groups of 8-4-4-4-12
            // characters, so indexes 0 to 4 exist.
            String uuid[] = settings.getIBeaconUuid().toString().toUpperCase().split("-");
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit1, uuid[0], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit2, uuid[1], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit3, uuid[2], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit4, uuid[3], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit5, uuid[4], success);
        }
        setEditText(R.id.eventbeacon_ibeacon_major_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getIBeaconMajor())), success);
        setEditText(R.id.eventbeacon_ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getIBeaconMinor())), success);
        setEditText(R.id.eventbeacon_ibeacon_measured_power_edit,
                    String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getIBeaconMeasuredPower())), success);
        int eventAlternationMode = (settings == null ? 0 : settings.getIBeaconAlternationMode());
        BlkiLog.debug("onSmartBeaconReadEventIBeacon eventAlternationMode=%d", Integer.valueOf(eventAlternationMode));
        int eventAlternationModulo = (settings == null ? 0 : settings.getIBeaconAlternationModulo());
        BlkiLog.debug("onSmartBeaconReadEventIBeacon eventAlternationModulo=%d", Integer.valueOf(eventAlternationModulo));
        // The field shows the modulo minus one. A modulo of 3 shows 2, and 0 or less shows 0.
        // setEventBeaconSettings adds the one back.
        setEditText(R.id.eventbeacon_alternation_count_edit, String.format(Locale.getDefault(), "%d", (eventAlternationModulo <= 0 ? 0 : (eventAlternationModulo - 1))), success);
        // -1 hides the mode row. The same -1 is passed as the default to the spinner lookup below.
        if (eventAlternationMode == -1) {
            setVisibility(R.id.eventbeacon_alternation_mode, View.GONE);
        }
        setSpinnerIntegerSelection(R.id.eventbeacon_alternation_mode_spinner, eventAlternationMode, R.array.alternation_mode_values, -1);
    }

    public void onSmartBeaconReadEventEddystone(EventBeaconSettings settings, boolean success) {
        setEditText(R.id.eventbeacon_eddystone_values_uid_namespace_edit, (settings == null ? "" : settings.getEddystoneNamespace()), success);
        setEditText(R.id.eventbeacon_eddystone_values_uid_instance_edit, (settings == null ? "" : settings.getEddystoneInstance()), success);
        setEditText(R.id.eventbeacon_eddystone_values_url_edit, (settings == null ? "" : settings.getEddystoneUrl()), success);
    }

    public void onSmartBeaconReadEventTrigger(EventBeaconSettings settings, boolean success) {
        Spinner spinner;

        spinner = mView.findViewById(R.id.eventbeacon_trigger_spinner);
        if(!success) {
            spinner.setEnabled(false);
            isEventBeacon = false;
        } else {
            spinner.setEnabled(true);
            // A trigger of 0 clears isEventBeacon and also hides the primary-advertising-off row
            // further down.
            setSpinnerSelection(spinner, settings.getTrigger());
            isEventBeacon = (settings.getTrigger() != 0);
        }

        setEditText(R.id.eventbeacon_duration_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getEventDuration())), success);
        setEditText(R.id.eventbeacon_timer_interval_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getTimerInterval())), success);
        // Only trigger value 4 shows the timer interval row. A null settings hides it.
        mView.findViewById(R.id.eventbeacon_timer_interval).setVisibility(((settings == null || settings.getTrigger() != 4) ? View.GONE : View.VISIBLE));
        // True only when settings exist and report primary advertising as disabled.
        setCheckBox(R.id.eventbeacon_primary_advertising_off_check, ((settings == null || !settings.isPrimaryAdvertisingDisabled()) ? false : true), success);
        mView.findViewById(R.id.eventbeacon_primary_advertising_off).setVisibility(((settings == null || settings.getTrigger() == 0) ? View.GONE : View.VISIBLE));
    }

    /**
     * Builds the whole settings object from the UI before anything is sent. The first exception
     * aborts the write, and every failure ends in the same InvalidDataFormatOrRange status.
     * Failures include a missing view, no spinner selection, a non-SpinnerItem entry, an
     * unparsable number and a malformed UUID.
     */
    private void setEventBeaconSettings() {
        BlkiLog.info("setEventBeaconSettings");
        try {
            EventBeaconSettings settings = new EventBeaconSettings();

            Spinner advertisingIntervalSpinner = mView.findViewById(R.id.eventbeacon_advertising_interval_spinner);
            // getSelectedItem returns null when nothing is selected. The cast and call then throw,
            // and the catch below handles it.
            settings.setAdvertisingInterval(((SpinnerItem)advertisingIntervalSpinner.getSelectedItem()).getValue());

            int selectedFrames = 0x00;
            // The iBeacon checkbox writes exactly one of 0x20 (secure) or 0x10 (plain), never
            // both. The secure bit needs the general mode checkbox, isSecureBeacon and the event
            // secure checkbox all set.
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_ibeacon)).isChecked())) {
                CheckBox checkMode = mView.findViewById(R.id.general_securebeacon_mode_check);
                CheckBox securebeaconCheck = mView.findViewById(R.id.eventbeacon_securebeacon_check);
                // 0x20 secure beacon, 0x10 plain iBeacon
                selectedFrames = (checkMode.isChecked() && isSecureBeacon && securebeaconCheck.isChecked() ? 0x20 : 0x10);
            }
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_frame1)).isChecked())) {
                selectedFrames |= 0x01;
            }
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_frame2)).isChecked())) {
                selectedFrames |= 0x02;
            }
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_frame3)).isChecked())) {
                selectedFrames |= 0x04;
            }
            settings.setSelectedFrames(selectedFrames);

            // When the check fails, the advertising type is never set on this settings object.
            if(mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
                Spinner advertisingSelectedTypeSpinner = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
                int eventAdvertisingType = ((SpinnerItem) advertisingSelectedTypeSpinner.getSelectedItem()).getValue();
                // Reverses the read-side mapping, so spinner value 0x100 goes back to type 0.
                if (eventAdvertisingType == 0x100) eventAdvertisingType = 0;
                settings.setAdvertisingType(eventAdvertisingType);
            }

            // Rejoins the five fields with hyphens into the 8-4-4-4-12 form. UUID.fromString
            // throws on a malformed result, and the catch reports it as a format error.
            String uuid = "";
            EditText uuid_edit1 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit1);
            if (uuid_edit1 != null) uuid += uuid_edit1.getText();
            EditText uuid_edit2 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit2);
            if (uuid_edit2 != null) uuid += "-" + uuid_edit2.getText();
            EditText uuid_edit3 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit3);
            if (uuid_edit3 != null) uuid += "-" + uuid_edit3.getText();
            EditText uuid_edit4 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit4);
            if (uuid_edit4 != null) uuid += "-" + uuid_edit4.getText();
            EditText uuid_edit5 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit5);
            if (uuid_edit5 != null) uuid += "-" + uuid_edit5.getText();
            settings.setIBeaconUuid(UUID.fromString(uuid));

            EditText major = mView.findViewById(R.id.eventbeacon_ibeacon_major_edit);
            if(major == null) throw new Exception("invalid major value");
            settings.setIBeaconMajor(Integer.valueOf(major.getText().toString()));

            EditText minor = mView.findViewById(R.id.eventbeacon_ibeacon_minor_edit);
            if(minor == null) throw new Exception("invalid minor value");
            settings.setIBeaconMinor(Integer.valueOf(minor.getText().toString()));

            EditText eventAlternationModulo_edit = mView.findViewById(R.id.eventbeacon_alternation_count_edit);
            if(eventAlternationModulo_edit == null) throw new Exception("invalid minor alternation value");
            // With the secure beacon frame selected, the count field is ignored and the modulo is
            // 0. Otherwise empty or non-numeric text throws NumberFormatException.
            int eventAlternationModulo = ((selectedFrames & 0x20) == 0 ? Integer.valueOf(eventAlternationModulo_edit.getText().toString()) : 0);
            // Inverse of the read side: a count of 2 writes modulo 3, and a count of 0 or less
            // writes 0. A stored modulo of 1 therefore shows as 0 and is written back as 0.
            settings.setIBeaconAlternationModulo((eventAlternationModulo <= 0 ? 0 : eventAlternationModulo + 1));

            int eventAlternationMode;
            // The mode is read only when no secure beacon frame is set, and 0 is the fallback
            // default here. The read side uses -1.
            if((mView.findViewById(R.id.eventbeacon_alternation_mode_spinner) != null) && (selectedFrames & 0x20) == 0) {
                eventAlternationMode = getSpinnerIntegerSelection(R.id.eventbeacon_alternation_mode_spinner, R.array.alternation_mode_values, 0);
            } else {
                eventAlternationMode = 0;
            }
            BlkiLog.debug("setIBeaconAlternationMode: eventAlternationMode=%d", Integer.valueOf(eventAlternationMode));
            settings.setIBeaconAlternationMode(eventAlternationMode);

            EditText measuredPower = mView.findViewById(R.id.eventbeacon_ibeacon_measured_power_edit);
            if(measuredPower == null) throw new Exception("invalid measuredPower value");
            // Short.valueOf throws for text outside -32768..32767 or for non-numeric text.
            settings.setIBeaconMeasuredPower(Short.valueOf(measuredPower.getText().toString()));

            EditText namespace = mView.findViewById(R.id.eventbeacon_eddystone_values_uid_namespace_edit);
            if(namespace == null) throw new Exception("invalid namespace value");
            settings.setEddystoneNamespace(namespace.getText().toString());

            EditText instance = mView.findViewById(R.id.eventbeacon_eddystone_values_uid_instance_edit);
            if(instance == null) throw new Exception("invalid instance value");
            settings.setEddystoneInstance(instance.getText().toString());

            EditText url = mView.findViewById(R.id.eventbeacon_eddystone_values_url_edit);
            if(url == null) throw new Exception("invalid url value");
            settings.setEddystoneUrl(url.getText().toString());

            Spinner triggerSpinner = mView.findViewById(R.id.eventbeacon_trigger_spinner);
            settings.setTrigger(((SpinnerItem)triggerSpinner.getSelectedItem()).getValue());

            EditText duration = mView.findViewById(R.id.eventbeacon_duration_edit);
            if(duration == null) throw new Exception("invalid duration value");
            settings.setEventDuration(Integer.valueOf(duration.getText().toString()));

            EditText timerInterval = mView.findViewById(R.id.eventbeacon_timer_interval_edit);
            if(timerInterval == null) throw new Exception("invalid timerInterval value");
            settings.setTimerInterval(Integer.valueOf(timerInterval.getText().toString()));

            CheckBox primaryAdvertisingOff = mView.findViewById(R.id.eventbeacon_primary_advertising_off_check);
            if(primaryAdvertisingOff == null) throw new Exception("invalid primaryAdvertisingOff value");
            settings.setPrimaryAdvertisingDisabled(primaryAdvertisingOff.isChecked());

            ((SmartBeacon) mWelnovan).writeEventBeaconSettings(settings, mResponseListener);
        } catch (Exception ex) {
            // Only the message is logged here, while the other writers log the exception itself.
            BlkiLog.error("setEventBeaconSettings.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * A null item, value or UUID passes null to all five UUID fields instead of leaving them
     * untouched.
     */
    public void onSmartBeaconReadIBeaconAdvertisement(boolean success, WelnovanDataItem<IBeacon> iBeaconAdvertisement) {
        BlkiLog.debug("onSmartBeaconReadIBeaconAdvertisement: success=%b", Boolean.valueOf(success));
        IBeacon eventBeaconIBeacon = (iBeaconAdvertisement == null ? null : getDataItemValue(iBeaconAdvertisement));
        UUID uuid = (eventBeaconIBeacon == null ? null : eventBeaconIBeacon.getUuid());
        // chunks is built only for a non-null UUID, and each index below is guarded by the same
        // test.
        String[] chunks = (uuid == null ? null : uuid.toString().toUpperCase().split("-"));
        setEditText(R.id.ibeacon_uuid_edit1, (uuid == null ? null : chunks[0]), success);
        setEditText(R.id.ibeacon_uuid_edit2, (uuid == null ? null : chunks[1]), success);
        setEditText(R.id.ibeacon_uuid_edit3, (uuid == null ? null : chunks[2]), success);
        setEditText(R.id.ibeacon_uuid_edit4, (uuid == null ? null : chunks[3]), success);
        setEditText(R.id.ibeacon_uuid_edit5, (uuid == null ? null : chunks[4]), success);
        setEditText(R.id.ibeacon_major_edit, String.format(Locale.getDefault(), "%d", (eventBeaconIBeacon == null ? 0 : eventBeaconIBeacon.getMajor())), success);
        setEditText(R.id.ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", (eventBeaconIBeacon == null ? 0 : eventBeaconIBeacon.getMinor())), success);
        setEditText(R.id.ibeacon_measured_power_edit, String.format(Locale.getDefault(), "%d", (eventBeaconIBeacon == null ? 0 : eventBeaconIBeacon.getMeasuredPower())), success);
    }

    /**
     * Same all-or-nothing pattern as setEventBeaconSettings. Any parse or lookup failure sends
     * nothing and reports InvalidDataFormatOrRange.
     */
    private void setIBeaconAdvertisement() {
        try {
            IBeacon eventBeaconIBeacon = new IBeacon();

            String uuid = "";
            EditText uuid_edit1 = mView.findViewById(R.id.ibeacon_uuid_edit1);
            if (uuid_edit1 != null) uuid += uuid_edit1.getText();
            EditText uuid_edit2 = mView.findViewById(R.id.ibeacon_uuid_edit2);
            if (uuid_edit2 != null) uuid += "-" + uuid_edit2.getText();
            EditText uuid_edit3 = mView.findViewById(R.id.ibeacon_uuid_edit3);
            if (uuid_edit3 != null) uuid += "-" + uuid_edit3.getText();
            EditText uuid_edit4 = mView.findViewById(R.id.ibeacon_uuid_edit4);
            if (uuid_edit4 != null) uuid += "-" + uuid_edit4.getText();
            EditText uuid_edit5 = mView.findViewById(R.id.ibeacon_uuid_edit5);
            if (uuid_edit5 != null) uuid += "-" + uuid_edit5.getText();
            // The five parts must form the 8-4-4-4-12 layout, or UUID.fromString throws and the
            // write is abandoned.
            eventBeaconIBeacon.setUuid(UUID.fromString(uuid));

            EditText major = mView.findViewById(R.id.ibeacon_major_edit);
            if(major == null) throw new Exception("invalid major value");
            // Empty or non-numeric text throws NumberFormatException before anything is written.
            eventBeaconIBeacon.setMajor(Integer.valueOf(major.getText().toString()));

            EditText minor = mView.findViewById(R.id.ibeacon_minor_edit);
            if(minor == null) throw new Exception("invalid minor value");
            eventBeaconIBeacon.setMinor(Integer.valueOf(minor.getText().toString()));

            EditText measuredPower = mView.findViewById(R.id.ibeacon_measured_power_edit);
            if(measuredPower == null) throw new Exception("invalid measuredPower value");
            eventBeaconIBeacon.setMeasuredPower(Short.valueOf(measuredPower.getText().toString()));

            ((SmartBeacon)mWelnovan).writeIBeaconAdvertisement(eventBeaconIBeacon, mResponseListener);
        } catch(Exception ex) {
            BlkiLog.error("writeIBeaconAdvertisement.error", ex);
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onSmartBeaconReadEddystoneUID(boolean success, WelnovanDataItem<EddystoneUID> eddystoneUID) {
        BlkiLog.info("onSmartBeaconReadEddystoneUID: success=%b", Boolean.valueOf(success));
        EddystoneUID eventBeaconEddystone = (eddystoneUID == null ? null : getDataItemValue(eddystoneUID));
        setEditText(R.id.eddystone_values_uid_namespace_edit, (eventBeaconEddystone == null ? null : eventBeaconEddystone.getNamespace()), success);
        setEditText(R.id.eddystone_values_uid_instance_edit, (eventBeaconEddystone == null ? null : eventBeaconEddystone.getInstance()), success);
    }

    /**
     * Namespace and instance strings are passed through as typed, and any format check is left to
     * the receiving side.
     */
    private void setEddystoneUID() {
        try {
            EddystoneUID eddystoneUID = new EddystoneUID();

            EditText namespace = mView.findViewById(R.id.eddystone_values_uid_namespace_edit);
            if(namespace == null) throw new Exception("invalid namespace value");
            eddystoneUID.setNamespace(namespace.getText().toString());

            EditText instance = mView.findViewById(R.id.eddystone_values_uid_instance_edit);
            if(instance == null) throw new Exception("invalid instance value");
            eddystoneUID.setInstance(instance.getText().toString());

            ((SmartBeacon)mWelnovan).writeEddystoneUID(eddystoneUID, mResponseListener);
        } catch(Exception ex) {
            BlkiLog.error("writeEddystoneUID.error", ex);
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onSmartBeaconReadEddystoneUrl(boolean success, WelnovanDataItem<String> url) {
        BlkiLog.info("onSmartBeaconReadEddystoneUrl: success=%b", Boolean.valueOf(success));
        // A null item clears the field by passing null.
        setEditText(R.id.eddystone_values_url_edit, (url == null ? null : getDataItemValue(url)), success);
    }

    private void setEddystoneUrl() {
        try {
            EditText url = mView.findViewById(R.id.eddystone_values_url_edit);
            if(url == null) throw new Exception("invalid url value");

            ((SmartBeacon)mWelnovan).writeEddystoneUrl(url.getText().toString(), mResponseListener);
        } catch(Exception ex) {
            BlkiLog.error("writeEddystoneUrl.error", ex);
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onSmartBeaconReadEddystoneTxPowerPhysicalLevels(boolean success, WelnovanDataItem<EddystoneTxPowerLevels> eddystoneTxPowerLevels) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerPhysicalLevels: success=%b", Boolean.valueOf(success));
        // With no levels item, the spinner is left as it was, whatever the value of success.
        if(eddystoneTxPowerLevels != null) {
            setEddystoneTxPowerModeSpinner(getDataItemValue(eddystoneTxPowerLevels));
        }
    }
}
