/*
 * Builds an admin settings screen from preferences_admin_tools and wires three of its entries each
 * time the fragment resumes: one shows and resets the stored privacy policy revision, one deletes
 * firmware files through a storage object created by class name, and one shows a summary read from
 * cloud preferences. The application and Preferences are captured in onAttach, before onResume
 * uses them. While the fragment is resumed, every shared preference change is rebroadcast as
 * ACTION_PREFERENCE_CHANGED with the key as an extra, and LogHelper listens for that action.
 */
package com.welnovan.configurator.general.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.WelnovanFragment;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.sdk.internal.Arg;
import com.welnovan.sdk.internal.Mirror;
import com.welnovan.sdk.logging.BlkiLog;

public class AdminToolsPreferences extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, WelnovanFragment {

    public static AdminToolsPreferences newInstance() {
        Bundle args = new Bundle();
        AdminToolsPreferences fragment = new AdminToolsPreferences();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Set in onAttach from the application context and null before that, so the init methods rely
     * on attach having run.
     */
    private ConfiguratorApp application;
    private Preferences preferences;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.application = (ConfiguratorApp) context.getApplicationContext();
        this.preferences = application.getPreferences();
    }


    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferences_admin_tools);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits the listener to the resumed state.
        // The init calls also repeat on every resume, so the summaries are read again each time
        // the screen comes back.
        PreferenceScreen psc = getPreferenceScreen();
        psc.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        initResetPrivacyPolicyRevision();
        initDeleteFirmwareFiles();
        initLastMonitoringPushSummary();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }








    // ### PREFERENCE CHANGE LISTENER ###

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences == null || key == null) return;
        // Only the key is sent. Receivers read the new value from storage themselves, as LogHelper
        // does through getStoredLogLevel.
        Bundle b = new Bundle();
        b.putString("com.welnovan.configurator.release.EXTRA_PREFERENCE_KEY", key);
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_PREFERENCE_CHANGED", b);
    }














    private void initResetPrivacyPolicyRevision() {
        final Preference button = getPreferenceScreen().findPreference("pref_key_privacy_policy");
        button.setSummary(String.valueOf(preferences.getPrivacyPolicyRevision()));
        button.setOnPreferenceClickListener(preference -> {
            BlkiLog.info("resetPrivacyPolicyRevision");
            preferences.setPrivacyPolicyRevision(0);
            // The summary is read back after the write, so it shows what the store now holds; for
            // example, a shown 3 becomes 0.
            button.setSummary(String.valueOf(preferences.getPrivacyPolicyRevision()));
            return true;
        });
    }


    private void initDeleteFirmwareFiles() {
        final Preference button = getPreferenceScreen().findPreference("pref_key_delete_firmware_files");
        button.setOnPreferenceClickListener(preference -> {
            BlkiLog.info("reset Firmware Files");
            try {
                // The storage class is created by its name with this fragment's Context as the
                // constructor argument, and then deleteAllFiles is called on it. An exception from
                // either step reaches the catch block and sets the failure status instead.
                Object fs = Mirror.construct("com.welnovan.sdk.config.FirmwareStorage", Arg.from(getContext()).as(Context.class));
                Mirror.call(fs, "deleteAllFiles");
                application.getMainReceiver().setStatus(R.string.admin_tools_delete_firmware_files_done);
            } catch (Exception e) {
                BlkiLog.error("Can not reset firmware files.", e);
                application.getMainReceiver().setStatus(R.string.admin_tools_delete_firmware_files_failed);
            }
            return true;
        });
    }


    private void initLastMonitoringPushSummary() {
        final Preference button = getPreferenceScreen().findPreference("com.welnovan.sdk.cloud.CloudPreferences.LAST_MONITORING_PUSH");
        Object cloudPrefs = Mirror.instanceSilent("com.welnovan.sdk.cloud.CloudPreferences");
        // Calls getLastMonitoringPush with the Context on the CloudPreferences instance and sets
        // the result, cast to CharSequence, as the summary.
        CharSequence summary = (CharSequence) Mirror.callSilent(cloudPrefs, "getLastMonitoringPush", Arg.from(getContext()).as(Context.class));
        button.setSummary(summary);
    }














    // ### WELNOVAN FRAGMENT INTERACTION ###

    @Override
    public @StringRes
    int getTitle() {
        return R.string.fragment_title_admin_tools;
    }

    @Override
    public @IdRes
    int setNavItem() {
        return R.id.nav_admin_tools;
    }

}
