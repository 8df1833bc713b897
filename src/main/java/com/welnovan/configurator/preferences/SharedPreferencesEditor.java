/*
 * Wraps the app's default SharedPreferences in typed getters and setters for settings, login data
 * and cached configuration JSON. Reads fall back to a hard-coded value or to a resource default,
 * and most of them log what they read. Each setter opens a fresh editor and commits synchronously,
 * and some also broadcast the changed key through Notify. The login user and password are stored
 * encrypted via KeyChain. The config JSON keeps its text form, and only the values of three secure
 * fields are encrypted on write and decrypted on read, using regex replacement.
 */
package com.welnovan.configurator.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.util.Logger;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedPreferencesEditor {
	private static final Logger logger = new Logger(SharedPreferencesEditor.class);
	
	private static final String		PREF_STRING_LASTVERSION			= "lastversion";
	private static final String		PREF_STRING_SHOW_SERVICECENTER	= "showServiceCenter";

	public static final String		PREF_KEY_PRIVACY_POLICY			= "pref_key_privacy_policy";
	public static final String		PREF_KEY_LOGLEVEL				= "pref_key_loglevel";
	public static final String		PREF_KEY_CLIENT_NAME			= "pref_key_client_name";
	public static final String		PREF_KEY_SERVICE_EMAIL			= "pref_key_service_email";
	public static final String		PREF_KEY_SCAN_DURATION			= "pref_key_scan_duration";
	public static final String		PREF_KEY_SCAN_DURATION_MAX_COUNT= "pref_key_scan_duration_max_count";
	public static final String		PREF_KEY_SCANMODE				= "pref_key_scanmode";
	public static final String		PREF_KEY_CHECK_BACKGROUND_SCAN	= "pref_key_check_background_scan";
	public static final String		PREF_KEY_LOGIN_USER_ROLE		= "pref_key_login_user_role";
	public static final String		PREF_KEY_JOB_SERVICE_SDK_VERSION= "pref_key_job_service_sdk_version";
	public static final String		PREF_STRING_FILTERWORD			= "pref_string_filterword";
	public static final String		PREF_KEY_FILTERUSER				= "pref_string_filteruser";
	public static final String		PREF_KEY_INFOMANAGER			= "pref_key_infomanager";
	public static final String		PREF_KEY_SENSITIVITY			= "pref_key_sensitivity";
	public static final String		PREF_KEY_SORTBYRSSI				= "pref_key_sortbyrssi";
	public static final String		PREF_KEY_CALCULATE_RSSI_AVERAGE	= "pref_key_calculate_rssi_average";
	public static final String		PREF_KEY_LOGIN_SYNC_OFFLINE		= "pref_key_login_sync_offline";
	public static final String		PREF_KEY_ADVANCED_MODE     	= "pref_key_advanced_mode";
	public static final String		PREF_KEY_LOGIN_STATE     		= "pref_key_login_state";
	public static final String		PREF_KEY_LOGIN_SAVE     		= "pref_key_login_save";
	public static final String		PREF_KEY_LOGIN_USER     		= "pref_key_login_user";
	public static final String		PREF_KEY_LOGIN_PASSWORD 		= "pref_key_login_password";
	public static final String		PREF_KEY_LOGIN_LAST_SYNC		= "pref_key_login_last_sync";
	public static final String		PREF_KEY_LOGIN_CONFIGDATA		= "pref_key_login_configdata";
	public static final String		PREF_KEY_LOGIN_CONFIGDATA_MODIFIED		= "pref_key_login_configdata_modified";
	public static final String		PREF_KEY_DATA_MONITORING		= "pref_key_data_monitoring";
	public static final String		PREF_KEY_OLD_CONFIG_VIEW		= "pref_key_old_config_view";

	/**
	 * Raw values for the scan mode setting; getScanMode returns the stored string unchanged and
	 * does not check it against these.
	 */
	public static final String		PREF_KEY_SCANMODE_BALANCED		= "balanced";
	public static final String		PREF_KEY_SCANMODE_LOWPOWER		= "lowpower";
	public static final String		PREF_KEY_SCANMODE_LOWLATENCY	= "lowlatency";

	/**
	 * Default preferences of the application context, so every instance of this class reads and
	 * writes the same store.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Each setter reassigns this to a new Editor from edit(), so pending changes from one call do
	 * not carry into the next.
	 */
	private SharedPreferences.Editor editor;
	private Context mContext = null;
	/**
	 * Backs encryptString and decryptString, which are used for the login user, the login password
	 * and the secure config fields.
	 */
	private final KeyChain mKeyChain;
	
	/**
	 * Takes its context from ConfiguratorApp rather than from a caller; that context also serves
	 * resource defaults and KeyChain.
	 */
	public SharedPreferencesEditor() {
		mContext = ConfiguratorApp.getApp();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mKeyChain = new KeyChain(mContext);
	}

	public void setLastVersion(int version) {
		editor = sharedPreferences.edit();
		editor.putInt(PREF_STRING_LASTVERSION, version);
		// commit() writes synchronously and returns only after the value is persisted.
		editor.commit();
	}

	public int getLastVersion() {
		// Returns 0 when the key has never been written.
		int i = sharedPreferences.getInt(PREF_STRING_LASTVERSION, 0);
		logger.info("Last version: " + i);
		return i;
	}

	public void setPrivacyPolicyRevision(int privacyPolicyRev) {
		editor = sharedPreferences.edit();
		editor.putInt(PREF_KEY_PRIVACY_POLICY, privacyPolicyRev);
		editor.commit();
	}

	public int getPrivacyPolicyRevision() {
		int i = sharedPreferences.getInt(PREF_KEY_PRIVACY_POLICY, 0);
		logger.info("Privacy Policy read: " + i);
		return i;
	}

	public String getLogLevel() {
		// The default comes from a string resource; if that lookup throws, getDefaultValueString
		// yields an empty string.
		String s = sharedPreferences.getString(PREF_KEY_LOGLEVEL, getDefaultValueString(R.string.default_loglevel));
		logger.info("LogLevel: " + s);
		return s;
	}

	public void setLogLevel(String loglevel) {
		editor = sharedPreferences.edit();
		editor.putString(PREF_KEY_LOGLEVEL, loglevel);
		logger.debug("Setting Loglevel to " + loglevel);
		editor.commit();
	}

	public void setSendLogFilesClientName(String ClientName) {
		editor = sharedPreferences.edit();
		editor.putString(PREF_KEY_CLIENT_NAME, ClientName);
		editor.commit();
	}

	public String getSendLogFilesClientName() {
		// Returns an empty string, not null, when unset.
		return sharedPreferences.getString(PREF_KEY_CLIENT_NAME, "");
	}

	public void setSendLogFilesEmail(String email) {
		editor = sharedPreferences.edit();
		editor.putString(PREF_KEY_SERVICE_EMAIL, email);
		editor.commit();
	}

	public String getSendLogFilesEmail() {
		return sharedPreferences.getString(PREF_KEY_SERVICE_EMAIL, getDefaultValueString(R.string.default_service_email));
	}

	public int getDiscoveryIntervalDuration() {
		// The default is an integer resource, falling back to 0 if the lookup throws.
		int i = sharedPreferences.getInt(PREF_KEY_SCAN_DURATION, getDefaultValueInt(R.integer.default_bt_scan_duration));
		logger.info("DiscoveryIntervalDuration: " + i);
		return i;
	}

	public int getDiscoveryIntervalDurationMaxCount() {
		int i = sharedPreferences.getInt(PREF_KEY_SCAN_DURATION_MAX_COUNT, getDefaultValueInt(R.integer.default_bt_scan_duration_max_count));
		logger.info("discoveryIntervalDurationMaxCount: " + i);
		return i;
	}

	public String getScanMode() {
		String s = sharedPreferences.getString(PREF_KEY_SCANMODE, getDefaultValueString(R.string.default_scan_mode));
		logger.info("ScanMode: " + s);
		return s;
	}

	public boolean isCalculatingRssiAverage() {
		// Defaults to true when unset, whereas most flags here default to false.
		boolean b = sharedPreferences.getBoolean(PREF_KEY_CALCULATE_RSSI_AVERAGE, true);
		logger.info("isCalculatingRssiAverage state: " + b);
		return b;
	}

	public void setLoginUserRole(String userRole) {
		editor = sharedPreferences.edit();
		editor.putString(PREF_KEY_LOGIN_USER_ROLE, userRole);
		logger.debug("setLoginUserRole to " + userRole);
		editor.commit();
	}

	public String getLoginUserRole() {
		// Returns null when no role has been stored, so callers must handle null.
		String s = sharedPreferences.getString(PREF_KEY_LOGIN_USER_ROLE, null);
		logger.info("getLoginUserRole state: " + s);
		return s;
	}

	public boolean isDataMonitoring() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_DATA_MONITORING, false);
		logger.info("DataMonitoring state: " + b);
		return b;
	}

	public boolean isCheckBackgroundScan() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_CHECK_BACKGROUND_SCAN, false);
		logger.info("CheckBackgroundScan state: " + b);
		return b;
	}

	public boolean isOldConfigView() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_OLD_CONFIG_VIEW, false);
		logger.info("OldConfigView state: " + b);
		return b;
	}
	
	public int getJobServiceSdkVersion() {
		int i = sharedPreferences.getInt(PREF_KEY_JOB_SERVICE_SDK_VERSION, getDefaultValueInt(R.integer.default_job_service_sdk_version));
		logger.info("getJobServiceSdkVersion: " + i);
		return i;
	}	

	public String getInfoManager() {
		String s = sharedPreferences.getString(PREF_KEY_INFOMANAGER, getDefaultValueString(R.string.default_infomanager));
		logger.info("InfoManager: " + s);
		return s;
	}

	public void setInfoManager(String mgr) {
		editor = sharedPreferences.edit();
		editor.putString(PREF_KEY_INFOMANAGER, mgr);
		logger.debug("Setting InfoManager to " + mgr);
		editor.commit();
	}

	public void setInfoCloudSensitivity(int rssi) {
		editor = sharedPreferences.edit();
		// Stored as a string rather than an int, so getInfoCloudSensitivity has to parse it back.
		editor.putString(PREF_KEY_SENSITIVITY, Integer.toString(rssi));
		logger.debug("Setting InfoCloudSensitivity to " + rssi);
		// Broadcasts the key so listeners can react. Only the setters for sensitivity, filter
		// word, filter user, sort order, advanced mode, login state and config data do this.
		Notify(PREF_KEY_SENSITIVITY);
		editor.commit();
	}

	public int getInfoCloudSensitivity() {
		// The default resource int is turned into a string and then parsed, so set and unset paths
		// share one parse. For example, setInfoCloudSensitivity(-70) stores "-70", which returns
		// -70. A non-numeric stored string would throw NumberFormatException.
		int i = Integer.parseInt(sharedPreferences.getString(PREF_KEY_SENSITIVITY, Integer.toString(getDefaultValueInt(R.integer.default_rssi))));
		logger.info("InfoCloudSensitivity: " + i);
		return i;
	}

	public boolean isShowServiceCenter() {
		boolean b = sharedPreferences.getBoolean(PREF_STRING_SHOW_SERVICECENTER, false);
		logger.info("ShowServiceCenter state: " + b);
		return b;
	}

	public void setShowServiceCenter(boolean show) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_STRING_SHOW_SERVICECENTER, show);
		logger.debug("Setting ShowServiceCenter state to " + show);
		editor.commit();
	}

	public void setRadarFilterWord(String filter) {
		editor = sharedPreferences.edit();
		editor.putString(PREF_STRING_FILTERWORD, filter);
		logger.debug("Setting Filterword set to " + filter);
		Notify(PREF_STRING_FILTERWORD);
		editor.commit();
	}

	public String getRadarFilterWord() {
		// Returns null when no filter word has been stored.
		return sharedPreferences.getString(PREF_STRING_FILTERWORD, null);
	}

	public void setRadarFilterUser(boolean filter) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_FILTERUSER, filter);
		logger.debug("Setting RadarFilterUser set to " + filter);
		Notify(PREF_KEY_FILTERUSER);
		editor.commit();
	}

	public boolean isRadarFilterUser() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_FILTERUSER, false);
		logger.info("isRadarFilterUser: " + b);
		return b;
	}

	public void setSortByRssi(boolean sort) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_SORTBYRSSI, sort);
		Notify(PREF_KEY_SORTBYRSSI);
		editor.commit();
	}

	public boolean isSortByRssi() {
		// Defaults to true when unset.
		return sharedPreferences.getBoolean(PREF_KEY_SORTBYRSSI, true);
	}

	public void setLoginSyncOffline(boolean syncOffline) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_LOGIN_SYNC_OFFLINE, syncOffline);
		logger.debug("setLoginSyncOffline to " + syncOffline);
		editor.commit();
	}

	public boolean isLoginSyncOffline() {
		// Defaults to true when unset.
		boolean b = sharedPreferences.getBoolean(PREF_KEY_LOGIN_SYNC_OFFLINE, true);
		logger.info("isLoginSyncOffline: " + b);
		return b;
	}
	
	public void setAdvancedMode(boolean advanced) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_ADVANCED_MODE, advanced);
		logger.debug("Setting AdvancedMode set to " + advanced);
		Notify(PREF_KEY_ADVANCED_MODE);
		editor.commit();
	}

	public boolean isAdvancedMode() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_ADVANCED_MODE, false);
		logger.info("isAdvancedMode: " + b);
		return b;
	}	
	
	public void setLoginState(boolean loginState) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_LOGIN_STATE, loginState);
		logger.debug("Setting LoginState set to " + loginState);
		Notify(PREF_KEY_LOGIN_STATE);
		editor.commit();
	}

	public boolean isLoginState() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_LOGIN_STATE, false);
		logger.info("isLoginState: " + b);
		return b;
	}	
	
	public void setLoginSave(boolean SetLoginSave) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_LOGIN_SAVE, SetLoginSave);
		logger.debug("setLoginSave to " + SetLoginSave);
		editor.commit();
	}

	public boolean isLoginSave() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_LOGIN_SAVE, false);
		logger.info("isLoginSave: " + b);
		return b;
	}	
	
	public void setLoginUser(String user) {
		editor = sharedPreferences.edit();
		// Stored encrypted through KeyChain; getLoginUser decrypts it on read.
		editor.putString(PREF_KEY_LOGIN_USER, encryptString(user));
		logger.debug("Setting LoginUser to " + user);
		editor.commit();
	}

	public String getLoginUser() {
		String s_user = sharedPreferences.getString(PREF_KEY_LOGIN_USER, null);
		s_user = decryptString(s_user);
		logger.info("getLoginUser: " + s_user);
		return s_user;
	}	

	public void setLoginPassword(String password) {
		editor = sharedPreferences.edit();
		editor.putString(PREF_KEY_LOGIN_PASSWORD, encryptString(password));
		// The password is masked in the log while the stored value is encrypted.
		logger.debug("Setting LoginPassword to ***");
		editor.commit();
	}

	public String getLoginPassword() {
		String s_pw = sharedPreferences.getString(PREF_KEY_LOGIN_PASSWORD, null);
		s_pw = decryptString(s_pw);
		logger.info("getLoginPassword: ***");
		return s_pw;
	}	

	public void setLoginLastSync(long timestamp) {
		editor = sharedPreferences.edit();
		editor.putLong(PREF_KEY_LOGIN_LAST_SYNC, timestamp);
		// The timestamp is read as milliseconds since the epoch, which is the unit Date(long)
		// expects.
		logger.debug("setLoginLastSync to:" + new Date(timestamp).toString());
		editor.commit();
	}

	public long getLoginLastSync() {
		// Returns 0 when unset, which logs as the epoch date.
		long l = sharedPreferences.getLong(PREF_KEY_LOGIN_LAST_SYNC, 0);
		logger.info("getLoginLastSync: " + new Date(l).toString());
		return l;
	}	
	
	public void setLoginConfigData(String jsonData) {
		// Logs only whether the input is null, not its content.
		logger.debug("setLoginConfigData: configData is " + (jsonData == null ? " null" : " not null"));
		
		editor = sharedPreferences.edit();

		// A null input stays null, and putString with null removes the key, so the next
		// getLoginConfigData returns null.
		String encryptedJsonData = encryptConfigData(jsonData);
		editor.putString(PREF_KEY_LOGIN_CONFIGDATA, encryptedJsonData); 
		
		logger.debug("setLoginConfigData done: " + encryptedJsonData);
		Notify(PREF_KEY_LOGIN_CONFIGDATA);
		editor.commit();
	}

	public String getLoginConfigData() {
		
		// Returns null when absent, and decryptConfigData passes that null straight through.
		String jsonValue = sharedPreferences.getString(PREF_KEY_LOGIN_CONFIGDATA, null); 
		
		String decryptedJsonValue = decryptConfigData(jsonValue);
		
		logger.debug("getLoginConfigData: jsonValue is " + (jsonValue == null ? " null" : " not null"));
		// the decrypted data holds the secure fields in plain text, so it is not logged
		logger.debug("getLoginConfigData done");
		return decryptedJsonValue;
	}
	
	/**
	 * Runs the JSON through three independent field passes. The JSON is not parsed, so the rest of
	 * the text, including non-secure fields, comes out exactly as it went in.
	 */
	private String encryptConfigData(String jsonData) {
		
		if (jsonData == null) { return null; }

		String dataSet = jsonData;
		dataSet = encryptConfigDataField(dataSet, "secure_key");
		dataSet = encryptConfigDataField(dataSet, "secure_beacon_result");
		dataSet = encryptConfigDataField(dataSet, "secure_eventbeacon_result");
		
		return dataSet; 
	}
	
	/**
	 * Encrypts the value of every occurrence of one string field. For example, with jsonField
	 * "secure_key", the input {"secure_key":"abc","n":1} becomes {"secure_key":"E","n":1}, where E
	 * is encryptString("abc").
	 */
	private String encryptConfigDataField(String jsonData, String jsonField) {
		if (jsonData == null) { return null; }
		// Search and replace reg ex :  \"jsonField\":\"([^\"]+)\" with jsonField = match group 
		String regEx = "\"" + jsonField + "\":\"([^\"]+)\"";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(jsonData);
		StringBuffer sb = new StringBuffer();
		// Loops over all matches, so a field that appears several times, such as in an array of
		// objects, has every value encrypted.
		while (matcher.find()) {
			String replacement = "\"" + jsonField + "\":\"" + encryptString(matcher.group(1)) + "\"";
			matcher.appendReplacement(sb, replacement);
		}
		// Copies the text after the last match. With no match at all, the whole input is returned
		// unchanged.
		matcher.appendTail(sb);
		return sb.toString(); 
	}
	
	/**
	 * Mirror of encryptConfigData over the same three fields. The passes touch disjoint keys, so
	 * their order does not matter.
	 */
	private String decryptConfigData(String jsonData) {
		
		if (jsonData == null) { return null; }
		
		String dataSet = jsonData;
		dataSet = decryptConfigDataField(dataSet, "secure_key");
		dataSet = decryptConfigDataField(dataSet, "secure_beacon_result");
		dataSet = decryptConfigDataField(dataSet, "secure_eventbeacon_result");
		
		return dataSet; 
	}
	
	private String decryptConfigDataField(String jsonData, String jsonField) {
		if (jsonData == null) { return null; }
		// Search and replace reg ex :  \"jsonField\":\"([^\"]+)\" with jsonField = match group 
		String regEx = "\"" + jsonField + "\":\"([^\"]+)\"";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(jsonData);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Each matched value is taken to be ciphertext written by encryptConfigDataField for
			// the same field name.
			String replacement = "\"" + jsonField + "\":\"" + decryptString(matcher.group(1)) + "\"";
			matcher.appendReplacement(sb, replacement);
		}
		matcher.appendTail(sb);
		return sb.toString(); 
	}
	
	public void setLoginConfigDataModified(boolean isModifed) {
		editor = sharedPreferences.edit();
		editor.putBoolean(PREF_KEY_LOGIN_CONFIGDATA_MODIFIED, isModifed);
		logger.debug("setLoginConfigDataModified to " + isModifed);
		editor.commit();
	}

	public boolean isLoginConfigDataModified() {
		boolean b = sharedPreferences.getBoolean(PREF_KEY_LOGIN_CONFIGDATA_MODIFIED, false);
		logger.info("isLoginConfigDataModified: " + b);
		return b;
	}	
	
	public boolean getBooleanValueByKey(String key) {
		// Works for any key and returns false when the key is absent. If the key holds a
		// non-boolean value, SharedPreferences throws ClassCastException.
		boolean b = sharedPreferences.getBoolean(key, false);
		logger.info("getBooleanValueByKey: " + key + "=" + b);
		return b;
	}

	private int getDefaultValueInt(int rid) {
		// Stays 0 if the resource is missing or the lookup throws.
		int defValue = 0;
		try
		{
			defValue = mContext.getResources().getInteger(rid);
		}
		catch (Exception e) 
		{
			logger.error("getDefaultValueInt.error: " + e.getMessage());
		}
		return defValue;
	}

	private String getDefaultValueString(int rid) {
		// Stays an empty string if the resource is missing or the lookup throws.
		String defValue = "";
		try
		{
			defValue = mContext.getResources().getString(rid);
		}
		catch (Exception e) 
		{
			logger.error("getDefaultValueInt.error: " + e.getMessage());
		}
		return defValue;
	}

	/**
	 * Packs the changed key into a Bundle and hands it to ConfiguratorApp.sendInfoBroadcast under
	 * a preference-changed action.
	 */
	private void Notify(String key) {
		Bundle bundle = new Bundle();
		bundle.putString("com.welnovan.configurator.EXTRA_PREFERENCE_KEY", key);
		ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_PREFERENCE_CHANGED", bundle);
	}

	private String encryptString(String plainText) {
		// Thin wrapper so that all encryption in this class goes through the one KeyChain
		// instance.
		return mKeyChain.encryptString(plainText);
	}

	private String decryptString(String cipherText) {
		return mKeyChain.decryptString(cipherText);
	}
}
