/*
 * Singleton store for the cloud client's settings in a private SharedPreferences file: an API key
 * kept only in encrypted form, and the timestamp of the last monitoring push. Encryption and
 * decryption go through a KeyChain class that Mirror creates by name on each call. A failure there
 * shows up as a logged error and a null result rather than an exception.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnovan.sdk.internal.Arg;
import com.welnovan.sdk.internal.Mirror;
import com.welnovan.sdk.logging.BlkiLog;

class CloudPreferences {
    private static final String PREFERENCES_NAME = "com.welnovan.sdk.cloud.CloudPreferences";
    private static final String PREFERENCE_API_KEY = "com.welnovan.sdk.cloud.CloudPreferences.API_KEY";
    private static final String PREFERENCE_LAST_MONITORING_PUSH = "com.welnovan.sdk.cloud.CloudPreferences.LAST_MONITORING_PUSH";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile CloudPreferences instance;

    static CloudPreferences getInstance() {
        if (instance == null) {
            synchronized (CloudPreferences.class) {
                if (instance == null) {
                    instance = new CloudPreferences();
                }
            }
        }

        return instance;
    }

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private CloudPreferences() {
        // Rejects a second construction, for example by reflection, once the singleton exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * The preferences handle from the first Context passed in is kept for all later calls,
     * whatever Context they pass.
     */
    private SharedPreferences sharedPrefs(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        return mSharedPreferences;
    }

    void setApiKey(Context context, String apiKey) {
        mEditor = sharedPrefs(context).edit();

        String enc = encrypt(context, apiKey);

        // On encryption failure nothing is written, so any previously stored key stays in place.
        if (enc == null) {
            BlkiLog.error("Can not encrypt value.");
            return;
        }

        mEditor.putString(PREFERENCE_API_KEY, enc);
        // apply() updates the in-memory values at once and writes them to disk in the background.
        mEditor.apply();
    }

    String getApiKey(final Context context) {
        String enc = sharedPrefs(context).getString(PREFERENCE_API_KEY, null);

        if (enc == null) {
            return null;
        }

        // A missing key and a failed decryption both return null; only the latter is logged.
        String dec = decrypt(context, enc);

        if (dec == null) {
            BlkiLog.error("Can not decrypt value.");
        }

        return dec;
    }

    void setLastMonitoringPush(Context context, String timeStamp) {
        mEditor = sharedPrefs(context).edit();
        mEditor.putString(PREFERENCE_LAST_MONITORING_PUSH, timeStamp);
        mEditor.apply();
    }

    String getLastMonitoringPush(Context context) {
        // Returns "--" when no push has been recorded yet.
        return sharedPrefs(context).getString(PREFERENCE_LAST_MONITORING_PUSH, "--");
    }

    private String encrypt(Context context, String value) {
        try {
            Object keyChain = Mirror.construct("com.welnovan.sdk.config.KeyChain", Arg.from(context).as(Context.class));
            return (String) Mirror.call(keyChain, "encryptString", Arg.from(value));
        } catch (Exception e) {
            BlkiLog.error("CloudPreferences.error: " + e.toString());
            return null;
        }
    }

    private String decrypt(Context context, String encrypted) {

        try {
            Object keyChain = Mirror.construct("com.welnovan.sdk.config.KeyChain", Arg.from(context).as(Context.class));
            return (String) Mirror.call(keyChain, "decryptString", Arg.from(encrypted));
        } catch (Exception e) {
            BlkiLog.error("CloudPreferences.error: " + e.toString());
            return null;
        }
    }
}
