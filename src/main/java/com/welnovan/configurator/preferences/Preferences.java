/*
 * Stores the app's settings and login data in two SharedPreferences files and offers typed getters
 * and setters over them. Most values live in the default preferences file, while per-item
 * configuration strings live in a separate private file that is read and written as a map. When a
 * key is unset, getters fall back to literal defaults or to app resources, and most of them log
 * what they return. Every setter commits at once through a shared editor, and several also
 * broadcast the changed key so listeners learn of the change. The login user and password pass
 * through a KeyChain when they are stored and when they are read.
 */
package com.welnovan.configurator.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Preferences {
    /**
     * These are the scan-mode values. getScanMode returns the stored string unchecked, so nothing
     * here limits it to these three.
     */
    public static final String PREF_VALUE_SCANMODE_LOWLATENCY = "lowlatency";
    public static final String PREF_VALUE_SCANMODE_BALANCED = "balanced";
    public static final String PREF_VALUE_SCANMODE_LOWPOWER = "lowpower";
    public static final String PREF_KEY_LAST_SEEN_CACHE = "pref_key_last_seen_cache";
    public static final String PREF_KEY_CALCULATE_RSSI_AVERAGE = "pref_key_calculate_rssi_average";
    public static final String PREF_KEY_DATA_UPDATE_SKIP_UPTODATE = "pref_key_data_update_skip_uptodate";
    public static final String PREF_KEY_DELETE_FIRMWARE_FILES = "pref_key_delete_firmware_files";
    public static final String PREF_KEY_DATA_MONITORING = "pref_key_data_monitoring";
    public static final String PREF_KEY_CHECK_BACKGROUND_SCAN = "pref_key_check_background_scan";
    public static final String PREF_KEY_OLD_CONFIG_VIEW = "pref_key_old_config_view";
    public static final String PREF_KEY_JOB_SERVICE_SDK_VERSION = "pref_key_job_service_sdk_version";
    public static final String PREF_KEY_SCANMODE = "pref_key_scanmode";
    public static final String PREF_KEY_PRIVACY_POLICY = "pref_key_privacy_policy";
    public static final String PREF_KEY_LOGLEVEL = "pref_key_loglevel";
    public static final String PREF_KEY_ENVIRONMENT = "pref_key_infomanager";
    public static final String PREF_KEY_SENSITIVITY = "pref_key_sensitivity";
    public static final String PREF_KEY_SORTBYRSSI = "pref_key_sortbyrssi";
    public static final String PREF_KEY_ADVANCED_MODE = "pref_key_advanced_mode";
    public static final String PREF_KEY_LOGIN_STATE = "pref_key_login_state";
    public static final String PREF_KEY_LOGIN_SAVE = "pref_key_login_save";
    public static final String PREF_KEY_LOGIN_USER = "pref_key_login_user";
    public static final String PREF_KEY_LOGIN_PASSWORD = "pref_key_login_password";
    public static final String PREF_KEY_LOGIN_ENCRYPTION_KEY = "pref_key_login_encryption_key";
    public static final String PREF_KEY_LOGIN_SYNC_LIST = "PREF_KEY_LOGIN_SYNC_LIST";
    public static final String PREF_KEY_LOGIN_LAST_SYNC = "pref_key_login_last_sync";
    public static final String PREF_KEY_LOGIN_LAST_STATUS_SYNC = "pref_key_login_last_status_sync";
    public static final String PREF_KEY_LOGIN_CONFIGDATA = "pref_key_login_configdata";
    public static final String PREF_STRING_FILTERWORD = "pref_string_filterword";
    public static final String PREF_KEY_CLIENT_NAME = "pref_key_client_name";
    public static final String PREF_KEY_SERVICE_EMAIL = "pref_key_service_email";
    public static final String PREF_KEY_SCAN_DURATION = "pref_key_scan_duration";
    /**
     * These keys are private, so only this class reads or writes the version code and the
     * admin-tools flag.
     */
    private static final String PREF_KEY_LAST_VERSION_CODE = "lastversion";
    private static final String PREF_KEY_SHOW_ADMIN_TOOLS = "showServiceCenter";
    /**
     * This is the file name of the second preferences store, which holds only per-item
     * configuration strings written by setLoginConfigData.
     */
    private static final String PREF_NAME_CONFIG_DATA = "sharedpref_configdata";
    /**
     * Gson turns the last-seen map into a JSON string and back, because SharedPreferences has no
     * map type.
     */
    private final Gson gson = new Gson();
    private final ConfiguratorApp application;
    private final SharedPreferences defaultPreferences;
    private final SharedPreferences configDataPreferences;
    /**
     * This editor is created once and reused. Every method that changes the config-data file ends
     * with a commit on it.
     */
    private final SharedPreferences.Editor configDataPreferencesEditor;
    private final KeyChain keyChain;
    /**
     * This field is not final because setRadarLastSeenCache swaps in a fresh editor. Every setter
     * commits right after its put, so no edits are left pending when the editor is replaced.
     */
    private SharedPreferences.Editor defaultPreferencesEditor;

    public Preferences(ConfiguratorApp application) {
        Context context = application.getApplicationContext();
        this.application = application;
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPreferencesEditor = defaultPreferences.edit();
        configDataPreferences = context.getSharedPreferences(PREF_NAME_CONFIG_DATA, Context.MODE_PRIVATE);
        configDataPreferencesEditor = configDataPreferences.edit();
        // The KeyChain is built last, after both stores and editors exist, and it receives this
        // instance.
        keyChain = new KeyChain(application, this);
    }

    public void setLastVersionCode(int versionCode) {
        defaultPreferencesEditor.putInt(PREF_KEY_LAST_VERSION_CODE, versionCode);
        defaultPreferencesEditor.commit();
    }

    public int getLastVersionCode() {
        // Returns 0 when no version code has ever been stored.
        int code = defaultPreferences.getInt(PREF_KEY_LAST_VERSION_CODE, 0);
        BlkiLog.info("Last Version Code: %d", code);
        return code;
    }

    public void setPrivacyPolicyRevision(int version) {
        defaultPreferencesEditor.putInt(PREF_KEY_PRIVACY_POLICY, version);
        defaultPreferencesEditor.commit();
    }

    public int getPrivacyPolicyRevision() {
        int version = defaultPreferences.getInt(PREF_KEY_PRIVACY_POLICY, 0);
        BlkiLog.info("Privacy Policy read: %d", version);
        return version;
    }

    public String getLogLevel() {
        // The default comes from a string resource. If that lookup fails, getDefaultValueString
        // yields "" instead.
        String logLevel = defaultPreferences.getString(PREF_KEY_LOGLEVEL, getDefaultValueString(R.string.default_loglevel));
        BlkiLog.debug("Current log level: '%s'", logLevel);
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        defaultPreferencesEditor.putString(PREF_KEY_LOGLEVEL, logLevel);
        BlkiLog.debug("New log level: '%s'", logLevel);
        defaultPreferencesEditor.commit();
    }

    public void setFeedbackClientName(String clientName) {
        defaultPreferencesEditor.putString(PREF_KEY_CLIENT_NAME, clientName);
        defaultPreferencesEditor.commit();
    }

    public String getFeedbackClientName() {
        // Returns an empty string when unset, whereas the email getter falls back to a resource.
        return defaultPreferences.getString(PREF_KEY_CLIENT_NAME, "");
    }

    public void setFeedbackEmail(String email) {
        defaultPreferencesEditor.putString(PREF_KEY_SERVICE_EMAIL, email);
        defaultPreferencesEditor.commit();
    }

    public String getFeedbackEmail() {
        return defaultPreferences.getString(PREF_KEY_SERVICE_EMAIL, getDefaultValueString(R.string.default_service_email));
    }

    public int getDiscoveryIntervalDuration() {
        // The value is read with getInt, so the stored value under this key must be an int.
        // Otherwise SharedPreferences throws ClassCastException.
        int discoveryIntervalDuration = defaultPreferences.getInt(PREF_KEY_SCAN_DURATION, getDefaultValueInt(R.integer.default_bt_scan_duration));
        BlkiLog.info("DiscoveryIntervalDuration: %d", discoveryIntervalDuration);
        return discoveryIntervalDuration;
    }

    public String getScanMode() {
        String value = defaultPreferences.getString(PREF_KEY_SCANMODE, getDefaultValueString(R.string.default_scan_mode));
        BlkiLog.info("ScanMode: %s", value);
        return value;
    }

    public boolean isCalculatingRssiAverage() {
        // This flag defaults to true when unset, unlike most of the other boolean flags here.
        boolean result = defaultPreferences.getBoolean(PREF_KEY_CALCULATE_RSSI_AVERAGE, true);
        BlkiLog.info("isCalculatingRssiAverage state: %b", result);
        return result;
    }

    public boolean isDataUpdateSkippingUptodateItems() {
        boolean result = defaultPreferences.getBoolean(PREF_KEY_DATA_UPDATE_SKIP_UPTODATE, true);
        BlkiLog.info("DataUpdateSkippingUptodateItems state: %b", result);
        return result;
    }

    public boolean isDataMonitoring() {
        boolean result = defaultPreferences.getBoolean(PREF_KEY_DATA_MONITORING, false);
        BlkiLog.info("DataMonitoring state: %b", result);
        return result;
    }

    public boolean isCheckBackgroundScan() {
        boolean result = defaultPreferences.getBoolean(PREF_KEY_CHECK_BACKGROUND_SCAN, false);
        BlkiLog.info("CheckBackgroundScan state: %b", result);
        return result;
    }

    public boolean isOldConfigView() {
        boolean result = defaultPreferences.getBoolean(PREF_KEY_OLD_CONFIG_VIEW, false);
        BlkiLog.info("OldConfigView state: %b", result);
        return result;
    }

    public int getJobServiceSdkVersion() {
        int result = defaultPreferences.getInt(PREF_KEY_JOB_SERVICE_SDK_VERSION, getDefaultValueInt(R.integer.default_job_service_sdk_version));
        BlkiLog.info("getJobServiceSdkVersion: %d", result);
        return result;
    }

    public String getEnvironment() {
        // A null default marks the key as unset, which lets the resource default be told apart
        // from a stored value.
        String environment = defaultPreferences.getString(PREF_KEY_ENVIRONMENT, null);
        if (environment == null) {
            environment = getDefaultValueString(R.string.default_manager);
            // The default is written back on the first read, so later reads return this persisted
            // value even if the resource default changes.
            setEnvironment(environment);
        }
        BlkiLog.info("Environment: %s", environment);
        return environment;
    }

    public void setEnvironment(String environment) {
        defaultPreferencesEditor.putString(PREF_KEY_ENVIRONMENT, environment);
        BlkiLog.debug("Setting Environment to %s", environment);
        defaultPreferencesEditor.commit();
    }

    public void setInfoCloudSensitivity(int sensitivity) {
        // The sensitivity is stored as a decimal string, so 75 becomes "75".
        // getInfoCloudSensitivity parses it back into an int.
        defaultPreferencesEditor.putString(PREF_KEY_SENSITIVITY, Integer.toString(sensitivity));
        BlkiLog.debug("Setting InfoCloudSensitivity to %d", sensitivity);
        defaultPreferencesEditor.commit();
        // The broadcast comes after commit, so a listener that reads the key on receipt already
        // sees the new value.
        publishPreferenceChanged(PREF_KEY_SENSITIVITY);
    }

    public int getInfoCloudSensitivity() {
        // The int resource default is turned into a string first, so the stored path and the
        // default path both go through parseInt. A stored string that is not a decimal integer
        // makes parseInt throw NumberFormatException.
        int rssi = Integer.parseInt(defaultPreferences.getString(PREF_KEY_SENSITIVITY, Integer.toString(getDefaultValueInt(R.integer.default_rssi))));
        BlkiLog.info("InfoCloudSensitivity: %d", rssi);
        return rssi;
    }

    public boolean isShowAdminTools() {
        boolean showAdminTools = defaultPreferences.getBoolean(PREF_KEY_SHOW_ADMIN_TOOLS, false);
        BlkiLog.info("ShowServiceCenter state: %b", showAdminTools);
        return showAdminTools;
    }

    public void setShowAdminTools(boolean showAdminTools) {
        defaultPreferencesEditor.putBoolean(PREF_KEY_SHOW_ADMIN_TOOLS, showAdminTools);
        BlkiLog.debug("Setting ShowServiceCenter state to %b", showAdminTools);
        defaultPreferencesEditor.commit();
    }

    public void setRadarFilterWord(String filterWord) {
        defaultPreferencesEditor.putString(PREF_STRING_FILTERWORD, filterWord);
        BlkiLog.debug("Setting Filterword set to %s", filterWord);
        defaultPreferencesEditor.commit();
        publishPreferenceChanged(PREF_STRING_FILTERWORD);
    }

    public String getRadarFilterWord() {
        // Returns null when no filter word has been set.
        return defaultPreferences.getString(PREF_STRING_FILTERWORD, null);
    }

    public void setRadarLastSeenCache(Map<String, Long> radarLastSeenCache) {
        // This replaces the shared editor with a new one; the setters that follow reuse it.
        defaultPreferencesEditor = defaultPreferences.edit();
        // A map such as {x=42} is stored as the JSON text {"x":42}.
        String json = gson.toJson(radarLastSeenCache);
        defaultPreferencesEditor.putString(PREF_KEY_LAST_SEEN_CACHE, json);
        BlkiLog.verbose("setRadarLastSeenCache to: %s", json);
        defaultPreferencesEditor.commit();
    }

    public Map<String, Long> getRadarLastSeenCache() {
        String json = defaultPreferences.getString(PREF_KEY_LAST_SEEN_CACHE, null);
        BlkiLog.verbose("getRadarLastSeenCache: %s", json);
        Map<String, Long> radarLastSeenCache = new HashMap<>();
        // When the key is absent, the method returns an empty HashMap rather than null.
        if (json != null) {
            Type type = new TypeToken<Map<String, Long>>() {
            }.getType();
            radarLastSeenCache = gson.fromJson(json, type);
        }
        return radarLastSeenCache;
    }

    public void setSortByRssi(boolean sortByRssi) {
        defaultPreferencesEditor.putBoolean(PREF_KEY_SORTBYRSSI, sortByRssi);
        defaultPreferencesEditor.commit();
        publishPreferenceChanged(PREF_KEY_SORTBYRSSI);
    }

    public boolean isSortByRssi() {
        // Sorting by RSSI defaults to true when unset.
        return defaultPreferences.getBoolean(PREF_KEY_SORTBYRSSI, true);
    }

    public void setAdvancedMode(boolean advancedMode) {
        defaultPreferencesEditor.putBoolean(PREF_KEY_ADVANCED_MODE, advancedMode);
        BlkiLog.debug("Setting AdvancedMode set to %b", advancedMode);
        defaultPreferencesEditor.commit();
        publishPreferenceChanged(PREF_KEY_ADVANCED_MODE);
    }

    public boolean isAdvancedMode() {
        boolean result = defaultPreferences.getBoolean(PREF_KEY_ADVANCED_MODE, false);
        BlkiLog.info("isAdvancedMode: %b", result);
        return result;
    }

    public void setLoginState(boolean loginState) {
        defaultPreferencesEditor.putBoolean(PREF_KEY_LOGIN_STATE, loginState);
        BlkiLog.debug("Setting LoginState set to %b", loginState);
        defaultPreferencesEditor.commit();
        publishPreferenceChanged(PREF_KEY_LOGIN_STATE);
    }

    public boolean isLoginState() {
        boolean result = defaultPreferences.getBoolean(PREF_KEY_LOGIN_STATE, false);
        BlkiLog.info("isLoginState: %b", result);
        return result;
    }

    public void setLoginSave(boolean loginSave) {
        defaultPreferencesEditor.putBoolean(PREF_KEY_LOGIN_SAVE, loginSave);
        BlkiLog.debug("setLoginSave to %b", loginSave);
        defaultPreferencesEditor.commit();
    }

    public boolean isLoginSave() {
        boolean result = defaultPreferences.getBoolean(PREF_KEY_LOGIN_SAVE, false);
        BlkiLog.info("isLoginSave: %b", result);
        return result;
    }

    public void setLoginUser(String loginUser) {
        // The plain user name goes through keyChain before it is stored, and getLoginUser reverses
        // this.
        defaultPreferencesEditor.putString(PREF_KEY_LOGIN_USER, encryptString(loginUser));
        BlkiLog.debug("Setting LoginUser to %s", loginUser);
        defaultPreferencesEditor.commit();
    }

    public String getLoginUser() {
        String value = defaultPreferences.getString(PREF_KEY_LOGIN_USER, null);
        // The stored cipher text, or null when none was saved, is handed to the KeyChain for
        // decryption.
        value = decryptString(value);
        BlkiLog.info("getLoginUser: %s", value);
        return value;
    }

    public void setLoginPassword(String loginPassword) {
        // The password is stored encrypted, and only a mask is logged.
        defaultPreferencesEditor.putString(PREF_KEY_LOGIN_PASSWORD, encryptString(loginPassword));
        BlkiLog.debug("Setting LoginPassword to ***");
        defaultPreferencesEditor.commit();
    }

    public String getLoginPassword() {
        String value = defaultPreferences.getString(PREF_KEY_LOGIN_PASSWORD, null);
        value = decryptString(value);
        BlkiLog.info("getLoginPassword: ***");
        return value;
    }

    public void setLoginSyncList(List<String> managerIds) {
        // The HashSet drops duplicates and order, so ["a","b","a"] is stored as {"a","b"}.
        defaultPreferencesEditor.putStringSet(PREF_KEY_LOGIN_SYNC_LIST, new HashSet<>(managerIds));
        BlkiLog.debug("setLoginSyncList to: %s", managerIds);
        defaultPreferencesEditor.commit();
    }

    public List<String> getLoginSyncList() {
        // The stored set is copied into a new ArrayList, so callers get a separate, mutable list;
        // its order is arbitrary. When the key is unset, the empty HashSet default yields an empty
        // list.
        List<String> result = new ArrayList<>(defaultPreferences.getStringSet(PREF_KEY_LOGIN_SYNC_LIST, new HashSet<String>()));
        BlkiLog.info("getLoginSyncList: %s", result);
        return result;
    }

    public void setLoginLastSync(long lastSync) {
        defaultPreferencesEditor.putLong(PREF_KEY_LOGIN_LAST_SYNC, lastSync);
        // The Date is built only for the log text; the raw long in milliseconds is what gets
        // stored.
        BlkiLog.debug("setLoginLastSync to: %s", new Date(lastSync).toString());
        defaultPreferencesEditor.commit();
    }

    public long getLoginLastSync() {
        // Returns 0 when there has never been a sync, and that 0 is logged as the epoch date.
        long result = defaultPreferences.getLong(PREF_KEY_LOGIN_LAST_SYNC, 0);
        BlkiLog.info("getLoginLastSync: %s", new Date(result).toString());
        return result;
    }

    public void setLoginLastStatusSync(long lastStatusSync) {
        defaultPreferencesEditor.putLong(PREF_KEY_LOGIN_LAST_STATUS_SYNC, lastStatusSync);
        BlkiLog.debug("setLoginLastStatusSync to: %s", new Date(lastStatusSync).toString());
        defaultPreferencesEditor.commit();
    }

    public long getLoginLastStatusSync() {
        long result = defaultPreferences.getLong(PREF_KEY_LOGIN_LAST_STATUS_SYNC, 0);
        BlkiLog.info("getLoginLastStatusSync: %s", new Date(result).toString());
        return result;
    }

    public void setLoginEncryptionKey(String encryptionKey) {
        // Unlike the user and password, the key is stored as given, without going through the
        // KeyChain.
        defaultPreferencesEditor.putString(PREF_KEY_LOGIN_ENCRYPTION_KEY, encryptionKey);
        BlkiLog.debug("setLoginEncryptionKey to: ***");
        defaultPreferencesEditor.commit();
    }

    public String getLoginEncryptionKey() {
        String encryptionKey = defaultPreferences.getString(PREF_KEY_LOGIN_ENCRYPTION_KEY, null);
        // Only "null" or a mask is logged, never the key itself.
        BlkiLog.info("getLoginEncryptionKey: %s", encryptionKey == null ? "null" : "***");
        return encryptionKey;
    }

    /**
     * This empties the whole config-data file and leaves the default preferences alone. No change
     * broadcast is sent.
     */
    public void clearLoginConfigData() {
        configDataPreferencesEditor.clear();
        configDataPreferencesEditor.commit();
    }

    /**
     * Only the listed keys are removed, and keys that are not present are ignored. Like the
     * no-argument form, it sends no broadcast.
     */
    public void clearLoginConfigData(List<String> blukiis) {
        for (String key : blukiis) {
            configDataPreferencesEditor.remove(key);
        }
        configDataPreferencesEditor.commit();
    }

    /**
     * The map is merged in: keys it contains are added or overwritten, and other stored keys stay.
     * To replace the whole set, call clearLoginConfigData first.
     */
    public void setLoginConfigData(Map<String, String> configDataMap) {
        BlkiLog.debug("setLoginConfigData blukiis=%d", configDataMap.size());
        for (String key : configDataMap.keySet()) {
            configDataPreferencesEditor.putString(key, configDataMap.get(key));
        }
        BlkiLog.debug("setLoginConfigData done");
        configDataPreferencesEditor.commit();
        // PREF_KEY_LOGIN_CONFIGDATA serves only as the change signal here, because the data itself
        // sits under per-item keys in the other file. An empty map still triggers the broadcast.
        publishPreferenceChanged(PREF_KEY_LOGIN_CONFIGDATA);
    }

    public Map<String, String> getLoginConfigData() {
        Map<String, String> result = new HashMap<>();
        BlkiLog.debug("getLoginConfigData");
        // Every key in the config-data file is copied with getString. Within this class only
        // setLoginConfigData writes to this file, and it stores only strings.
        for (String key : configDataPreferences.getAll().keySet()) {
            result.put(key, configDataPreferences.getString(key, null));
        }
        BlkiLog.debug("getLoginConfigData done: blukiis=%d", result.size());
        return result;
    }

    /**
     * A lookup by any key in the default file, defaulting to false. A key that holds a non-boolean
     * makes getBoolean throw ClassCastException.
     */
    public boolean getBooleanValueByKey(String key) {
        boolean result = defaultPreferences.getBoolean(key, false);
        BlkiLog.info("getBooleanValueByKey: %s=%b", key, result);
        return result;
    }

    /**
     * Returns 0 if the resource lookup throws, for example for an unknown id, so callers always
     * get a number.
     */
    private int getDefaultValueInt(int resource) {
        try {
            return this.application.getResources().getInteger(resource);
        } catch (Exception e) {
            BlkiLog.error("getDefaultValueInt.error", e);
            return 0;
        }
    }

    /**
     * Returns "" if the resource lookup throws, so the string getters never receive null from this
     * fallback.
     */
    private String getDefaultValueString(int resource) {
        try {
            return this.application.getResources().getString(resource);
        } catch (Exception e) {
            BlkiLog.error("getDefaultValueInt.error", e);
            return "";
        }
    }

    /**
     * The changed key goes in a Bundle under a fixed extra name and is sent with a fixed action
     * through the application's broadcaster. The setters for sensitivity, filter word, sort order,
     * advanced mode, login state and config data call this after their commit.
     */
    private void publishPreferenceChanged(String preferenceKey) {
        Bundle args = new Bundle();
        args.putString("com.welnovan.configurator.release.EXTRA_PREFERENCE_KEY", preferenceKey);
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_PREFERENCE_CHANGED", args);
    }

    /**
     * Encryption is delegated entirely to the KeyChain created in the constructor.
     */
    private String encryptString(String value) {
        return keyChain.encryptString(value);
    }

    /**
     * Decryption is delegated to the same KeyChain, so values stored by setLoginUser and
     * setLoginPassword are decoded with the matching instance.
     */
    private String decryptString(String value) {
        return keyChain.decryptString(value);
    }
}
