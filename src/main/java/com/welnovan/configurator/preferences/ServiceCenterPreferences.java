/*
 * Shows the service-center preference screen from an XML resource and keeps its list and seek-bar
 * summaries in step with their current values. onCreate loads the screen and wires a
 * privacy-policy entry that resets the stored revision to 0 when tapped. onResume registers this
 * fragment as a shared-preference listener and refreshes six summaries, and onPause unregisters
 * it. Each change with a non-null key is rebroadcast through ConfiguratorApp with the key as an
 * extra.
 */
package com.welnovan.configurator.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.util.Logger;

public class ServiceCenterPreferences extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final Logger logger = new Logger(ServiceCenterPreferences.class);

    private Context context;
    private PreferenceScreen preferenceScreen = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_service_center);

        // This cached screen is what both summary helpers search, so they must not run before
        // onCreate.
        preferenceScreen = getPreferenceScreen();

        final SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();

        // The resource must define pref_key_privacy_policy, or the next line fails with a null
        // reference.
        final Preference resetPrivacyPolicyRevision = preferenceScreen.findPreference("pref_key_privacy_policy");
        resetPrivacyPolicyRevision.setSummary(String.valueOf(sharedPreferencesEditor.getPrivacyPolicyRevision()));
        resetPrivacyPolicyRevision.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                logger.error("resetPrivacyPolicyRevision");
                sharedPreferencesEditor.setPrivacyPolicyRevision(0);
                // The summary is set directly to "0" here rather than waiting for a change
                // callback.
                resetPrivacyPolicyRevision.setSummary(String.valueOf(0));
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A null preference set or key skips both the summary update and the broadcast.
        if(sharedPreferences != null && key != null)
        {
            switch(key)
            {
                case "pref_key_loglevel":
                case "pref_key_scanmode":
                case "pref_key_infomanager":
                // List-type keys show their selected entry label as the summary.
                setListSummaryToValue(key);
                break;

                case "pref_key_scan_duration":
                case "pref_key_scan_duration_max_count":
                case "pref_key_job_service_sdk_version":
                    // Seek-bar keys show their progress plus optional units.
                    setSeekBarSummaryToValue(key);
                    break;
            }

            // Broadcast that a preference has been changed.
            Bundle extras = new Bundle();
            extras.putString("com.welnovan.configurator.EXTRA_PREFERENCE_KEY",  key);
            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_PREFERENCE_CHANGED", extras);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Because the listener is registered only between onResume and onPause, changes made while
        // paused are picked up by the full refresh below.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        setListSummaryToValue("pref_key_loglevel");
        setListSummaryToValue("pref_key_scanmode");
        setListSummaryToValue("pref_key_infomanager");
        setSeekBarSummaryToValue("pref_key_scan_duration");
        setSeekBarSummaryToValue("pref_key_scan_duration_max_count");
        setSeekBarSummaryToValue("pref_key_job_service_sdk_version");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Helper function to set the summary of List preferences to their value.
     *
     * @param listPreferenceKey The key of the preference.
     */
    public void setListSummaryToValue(final String listPreferenceKey)
    {
        try
        {
            // A key of another preference type throws ClassCastException, which is caught and
            // logged. A missing key yields null and leaves everything unchanged.
            ListPreference listPref = (ListPreference) preferenceScreen.findPreference(listPreferenceKey);

            if(listPref != null)
            {
                // getEntry gives the human-readable label of the current value, not the stored
                // value itself.
                listPref.setSummary(listPref.getEntry());
            }
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
    }

    /**
     * Helper function to set the summary of SeekBar preferences to their value.
     *
     * @param seekBarPreferenceKey The key of the preference.
     */
    public void setSeekBarSummaryToValue(final String seekBarPreferenceKey)
    {
        try
        {
            SeekBarDialogPreference seekBarPref = (SeekBarDialogPreference) preferenceScreen.findPreference(seekBarPreferenceKey);

            if(seekBarPref != null)
            {
                // Progress 30 with units "s" gives the summary "30 s". With null units it gives
                // "30".
                String units = seekBarPref.getUnits() != null ? " " + seekBarPref.getUnits() : "";
                seekBarPref.setSummary(Integer.toString(seekBarPref.getProgress()) + units);
            }
        }
        catch(Exception e)
        {
            logger.error(e.getMessage());
        }
    }
}
