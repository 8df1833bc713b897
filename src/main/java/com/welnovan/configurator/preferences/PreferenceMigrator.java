/*
 * Applies one-time preference changes when the app starts after an upgrade. The constructor
 * captures the current version code from the app and the last code recorded in Preferences.
 * migrate runs each step whose threshold lies between the two, in ascending order, and then
 * records the current version.
 */
package com.welnovan.configurator.preferences;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;

public class PreferenceMigrator {
    private final ConfiguratorApp application;
    private final Preferences preferences;

    private final int versionCode;
    private final int lastVersionCode;

    public PreferenceMigrator(ConfiguratorApp application, Preferences preferences) {
        this.application = application;
        this.preferences = preferences;

        String version = application.getAppVersionProvider().getAppVersion();
        versionCode = application.getAppVersionProvider().getVersionCode();

        lastVersionCode = preferences.getLastVersionCode();

        BlkiLog.info("ConfiguratorApp VersionCode: %d", versionCode);
        BlkiLog.info("ConfiguratorApp VersionName: %s", version);
    }

    public void migrate() {
        try {
            migrateWithoutHandlingExceptions();
        } catch (Exception e) {
            BlkiLog.error("updatePreferences.error", e);
        }
    }

    private void migrateWithoutHandlingExceptions() {
        // A lastVersionCode of 0, or a current version that is the same or lower, skips every
        // step. Example: 10 to 13 runs only migrateTo12, while 7 to 9 runs only migrateTo8.
        if (lastVersionCode != 0 && versionCode > lastVersionCode) {
            // Runs on every upgrade that gets this far, regardless of any threshold.
            resetLogLevelToError();
            migrateTo8();
            migrateTo12();
        }
        // Reached only if no step threw; otherwise the old version stays recorded and the steps
        // run again on the next start.
        preferences.setLastVersionCode(versionCode);
    }

    private void migrateTo12() {
        if (versionCode >= 12 && lastVersionCode < 12) {
            // Logs out of the cloud and wipes stored login data, so the user must sign in again
            // after this upgrade.
            WelnovanController.getInstance().getCloud().logout();
            application.getMainReceiver().setStatus(R.string.blukiicloud_logout);
            preferences.setLoginState(false);                // bin NICHT eingeloggt
            preferences.clearLoginConfigData();                // Login-Config-Daten löschen
            preferences.setLoginUser(null);                    // Welnovan-Login-Username löschen
            preferences.setLoginPassword(null);                // Welnovan-Login-Password löschen
        }
    }

    private void migrateTo8() {
        if (versionCode >= 8 && lastVersionCode < 8) {
            // Carries the old test-server switch over to the environment setting; when the switch
            // is off, the environment is left unchanged.
            if (preferences.getBooleanValueByKey("pref_key_connect_testserver")) {
                preferences.setEnvironment("dev");
            }
        }
    }

    private void resetLogLevelToError() {
        preferences.setLogLevel("Error");
    }
}
