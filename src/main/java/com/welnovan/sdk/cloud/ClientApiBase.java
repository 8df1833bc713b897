/*
 * Shared base for cloud API clients: it picks the backend root URL from SdkEnv.STAGE, builds a
 * user-agent string from the host app's package and the device, supplies the HTTP transport and
 * JSON factory that endpoint builders need, and turns auth failures into typed exceptions whose
 * cause message names the error kind. The base URL and user agent are static, so every subclass
 * instance shares them, and each constructor call recomputes the URL from the current stage.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welnovan.sdk.internal.SdkEnv;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

/**
 * ClientApiBase - Base for the clients calling the cloud backend.
 */
abstract class ClientApiBase {
    /**
     * Detail message the server sends with a 401 when the token has expired; subclasses compare
     * against it to decide whether a token reset and retry is worth trying.
     */
    protected static final String UNAUTHORIZED_STATUS_TOKEN_EXPIRED = "TOKEN_EXPIRED";
    /**
     * Each exception carries its WelnovanCloudError name as the message of its cause, so callers can
     * read the error kind from getCause().getMessage().
     */
    static class BadRequestException extends Exception {
        /**
         * The server's detail message becomes the exception message, while the cause always
         * reports NODATA.
         */
        BadRequestException(String message) {
            super(message, new Throwable(WelnovanCloudError.NODATA.toString()));
        }
    }
    static class UnauthorizedException extends Exception {
        /**
         * Built from a cause only, so getMessage() returns the cause's toString() rather than
         * null.
         */
        UnauthorizedException() {
            super(new Throwable(WelnovanCloudError.UNAUTHORIZED.toString()));
        }
    }
    static class TimeoutException extends Exception {
        TimeoutException() {
            super(new Throwable(WelnovanCloudError.TIMEOUT.toString()));
        }
    }

    private static final String API_BASE_SUFFIX = "_ah/api/";
    private static final String API_BASE_PROD =  "https://api.example/";
    private static final String API_BASE_DEV = "https://api-dev.example/";
    private static final String API_BASE_TEST = "https://api-test.example/";

    private static final String STAGE_DEV = "dev";
    private static final String STAGE_TEST = "test";
    /**
     * Created on first use and then reused for every later request of this instance.
     */
    private HttpTransport httpTransport;

    /**
     * Static, so a stage switch made through any client instance is seen by all of them.
     */
    private static String apiBaseUrl = API_BASE_PROD + API_BASE_SUFFIX;
    private static String userAgent;

    ClientApiBase(Context context) {
        setApiBaseUrl(SdkEnv.STAGE);
        // initUserAgent returns the stored value once one exists, so only the first Context ever
        // shapes the user agent.
        userAgent = initUserAgent(context);
    }

    protected void onChangedServerEnvironment() {
        setApiBaseUrl(SdkEnv.STAGE);
    }

    protected HttpTransport getHttpTransport() {
        if (httpTransport == null) {
            httpTransport = new NetHttpTransport();
        }

        return httpTransport;
    }

    protected JsonFactory getJsonFactory() {
        // Returns a new factory on every call; nothing is cached here.
        return new GsonFactory();
    }

    protected String getUserAgent() {
        return userAgent;
    }

    protected String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * Checks if user is authorized.
     * @throws UnauthorizedException
     */
    protected void checkTokenAuth(AuthClientApi authClientApi) throws UnauthorizedException {
        if (authClientApi == null || !authClientApi.isAuthenticated()) {
            throw new UnauthorizedException();
        }
    }

    /**
     * Checks if an API key is available.
     * @throws UnauthorizedException
     */
    protected void checkApiKeyAuth(AuthClientApi authClientApi) throws UnauthorizedException {
        if (authClientApi == null || authClientApi.getApiKey() == null) {
            throw new UnauthorizedException();
        }
    }

    /**
     * A null stage would throw NullPointerException, because a switch on a String calls hashCode.
     * Any value other than the dev or test stage names falls back to production, so an
     * unrecognized stage targets the live backend.
     */
    private void setApiBaseUrl(String env) {
        switch (env) {
            case STAGE_DEV:
                apiBaseUrl = API_BASE_DEV + API_BASE_SUFFIX;
                break;
            case STAGE_TEST:
                apiBaseUrl = API_BASE_TEST + API_BASE_SUFFIX;
                break;
            default:
                apiBaseUrl = API_BASE_PROD + API_BASE_SUFFIX;
        }
    }

    /**
     * Example result: "com.welnovan.sdk/3.2.0 com.example.app/1.4 (Android 13; Maker Model)".
     */
    private String initUserAgent(Context context) {
        if (userAgent != null) {
            return userAgent;
        }

        String packageName = context.getPackageName();
        String appVersion = "0.0.0";
        try {
            // If the package cannot be found, the version keeps its placeholder default. A null
            // versionName is printed as "null" by String.format.
            appVersion = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        String manuModel = Build.MANUFACTURER + " " + Build.MODEL;

        return String.format("com.welnovan.sdk/%s %s/%s (Android %s; %s)",
                "3.2.0", packageName, appVersion,
                Build.VERSION.RELEASE, manuModel);
    }
}
