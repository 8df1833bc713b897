/*
 * Makes sure the API key declared in the app's manifest meta-data has been verified before the SDK
 * goes on. requireApiKey reads that key and compares it with the copy cached through
 * CloudPreferences. Only when the two differ does it call verifyApiKey, which checks connectivity
 * and then calls the cloud auth client by reflection on a worker thread. A successful verification
 * caches the key, so a later call with the same key returns at the comparison. Problems surface as
 * exceptions thrown to the caller.
 */
package com.welnovan.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.common.FeatureValidator;
import com.welnovan.sdk.common.MissingApiKeyException;
import com.welnovan.sdk.common.UnverifiedApiKeyException;
import com.welnovan.sdk.logging.BlkiLog;

public class ApiKeyValidator {
    private static final boolean IS_VERIFIED = true;
    private static final boolean IS_NOT_VERIFIED = false;
    /**
     * True while a verification task is running. A timed-out await can leave that task running, so
     * a later verifyApiKey call may still find the flag set and return early.
     */
    private static boolean isVerifying;

    /**
     * When verification is needed, this blocks the calling thread for up to 30000 ms
     * (Async.TIMEOUT_LONG).
     */
    public static void requireApiKey(Context context) {
        String fromMetaData = getApiKeyFromMetaData(context);

        if(fromMetaData == null || fromMetaData.isEmpty()) {
            throw new MissingApiKeyException();
        }

        String fromPreferences = getApiKeyFromPreferences(context);

        // A failed preferences read yields null, which never equals the non-empty manifest key, so
        // verification runs.
        if(fromMetaData.equals(fromPreferences)) { // same ok
            return;
        }

        verifyApiKey(context, fromMetaData);
        // The key is cached only after verifyApiKey returns without throwing. The next call with
        // the same manifest key then takes the early return above.
        setApiKeyToPreferences(context, fromMetaData);

        BlkiLog.debug("API key verified.");
    }

    private static String getApiKeyFromPreferences(Context context) {
        try {
            // CloudPreferences is reached by reflection, first through its static getInstance and
            // then through getApiKey(Context). Any failure is logged and treated as no cached key.
            return Mirror.call(Mirror.instance("com.welnovan.sdk.cloud.CloudPreferences"), "getApiKey",
                    Arg.from(context).as(Context.class));
        } catch (Exception e) {
            BlkiLog.error(e.toString());
        }

        return null;
    }

    private static void setApiKeyToPreferences(Context context, String apiKey) {
        try {
            Mirror.call(Mirror.instance("com.welnovan.sdk.cloud.CloudPreferences"), "setApiKey",
                    Arg.from(context).as(Context.class),
                    Arg.from(apiKey));
        } catch (Exception e) {
            BlkiLog.error(e.toString());
        }
    }

    private static String getApiKeyFromMetaData(Context context) {
        try {
            // A missing meta-data bundle and an unknown package both become
            // MissingApiKeyException. An absent key entry returns null, which requireApiKey then
            // rejects.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                throw new MissingApiKeyException();
            }
            String apiKey = ai.metaData.getString("com.welnovan.sdk.API_KEY");
            return apiKey;
        } catch (PackageManager.NameNotFoundException e) {
            throw new MissingApiKeyException();
        }
    }

    private static synchronized void verifyApiKey(Context context, String apiKey) {
        if(isVerifying) {
            BlkiLog.debug("There is already a verification process running");
            return;
        }

        BlkiLog.debug("Verify API key");

        FeatureValidator validator = new FeatureValidator(context);

        // With no connection, this throws its own nested exception type before any worker thread
        // starts.
        if(!validator.hasNetworkConnection()
                || !validator.isConnectedToInternet()) {
            throw new UnverifiedApiKeyException.NoInternetConnectionException();
        }

        // await yields null on timeout or interruption, and the catch inside turns any call
        // failure into false. Both outcomes reach the throw at the end.
        Boolean response = Async.await(() -> {
            try {
                isVerifying = true;
                // The constructor is matched on an exact Context parameter type, hence
                // as(Context.class) rather than the context's runtime subclass.
                Object welnovanCloud = (WelnovanCloud) Mirror.construct(WelnovanCloud.class.getName(), Arg.from(context).as(Context.class));
                Object authClientApi = Mirror.call(welnovanCloud, "getAuthClientApi");

                // initAuthClient runs before verifyApiKey on the same auth client. verifyApiKey
                // counts as success if it returns without throwing, whatever it returns.
                Mirror.call(authClientApi, "initAuthClient");
                Mirror.call(authClientApi, "verifyApiKey", Arg.from(apiKey));

                return IS_VERIFIED;
            } catch (Exception e) {
                BlkiLog.error("Cannot Verify Api Key", e);
                return IS_NOT_VERIFIED;
            } finally {
                isVerifying = false;
            }
        }, Async.TIMEOUT_LONG);


        if(response == null || !response) // if timeout or response is IS_NOT_VERIFIED
            throw new UnverifiedApiKeyException();
    }
}
