package com.welnovan.sdk.info;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * performs checks on device, os and network
 */
final public class FeatureValidator {
    /**
     * application/os context
     */
    private final Context context;
    /**
     * timeout for internet connection-attempt in ms
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 4000;
    /**
     * local logger instance
     */
    private final SdkLogger sdkLogger = new SdkLogger(FeatureValidator.class.getSimpleName());

    /** set in isConnectedToInternet() to true if the internet connection check was ok */
    private volatile boolean isConnectedToInternet;

    /**
     * @param context
     *            application/os context
     */
    public FeatureValidator(Context context){
        // Fails fast here, because every check calls getSystemService on this context.
        if( context == null){
            throw new NullPointerException("Context must not be null.");
        }
        this.context = context;
    }



    /**
     * check if any activity of the app is currently on foreground
     * @return true if app is on foreground
     */
    public boolean isAppOnForeground() {
        // Only a process named exactly like the package and marked IMPORTANCE_FOREGROUND counts. A
        // null process list means background.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    sdkLogger.debug("App is on foreground");
                    return true;
                }
            }
        }
        sdkLogger.debug("App is on background");
        return false;
    }

    /**
     * @return true if device screen is on and not locked
     */
    public boolean isScreenOn(){
        boolean isScreenOn = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager.isInteractive exists only from API 20, so older devices fall back to
        // isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            // isScreenOn is deprecated in API 20 and up (android 4.4W and up)
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        // A lit screen behind the keyguard still counts as off.
        if(isScreenOn){ // if screen is on, check if it is unlocked
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            isScreenOn = !km.inKeyguardRestrictedInputMode();
        }
        sdkLogger.debug("isScreenOn=" + isScreenOn);
        return isScreenOn;
    }

    /**
     * check if device is connected to internet
     * @return true if connected to internet
     */
    public boolean isConnectedToInternet() {
        // run request in separate thread and return after timeout at the latest
        sdkLogger.debug("Check Internet Connection");
        // Reset on each call. Only a completed request with the expected reply sets it to true.
        isConnectedToInternet = false;
        final AtomicBoolean connected = new AtomicBoolean(false);
        try{
            // The request runs on its own thread so the caller waits at most
            // CONNECTION_TIMEOUT_MILLIS, and no network call happens on the calling thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    HttpURLConnection urlc = null;
                    try {
                        URL url = new URL("http://clients3.google.com/generate_204"); // 204, no content generated.
                        urlc = (HttpURLConnection) url.openConnection();
                        urlc.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
                        // Needs status 204 and a body length of exactly 0. Any other status, a
                        // body, or an unknown length (-1) gives false.
                        connected.set(urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
                    } catch (SocketTimeoutException e) {
                        sdkLogger.warn("InternetConnectionRequest timeout: " + e.getMessage());
                    } catch (Exception e) {
                        sdkLogger.debug("InternetConnectionRequest.error: " + e.getMessage());
                        sdkLogger.warn("InternetConnectionRequest failed");
                    } finally {
                        if (urlc != null) {
                            // Disconnect on every path, including timeouts and errors.
                            urlc.disconnect();
                        }
                    }
                }
            };
            t.start();
            // Returns after 4000 ms at most, even if the request is still running. This call's
            // result is then read as it stands.
            t.join(CONNECTION_TIMEOUT_MILLIS); // waits for thread to end, max time is the connection timeout
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            sdkLogger.debug("InternetConnectionRequestWait.error: " + e.getMessage());
            sdkLogger.error("InternetConnectionRequestWait failed");
        }
        catch(Exception e) {
            sdkLogger.debug("InternetConnectionRequestWait.error: " + e.getMessage());
            sdkLogger.error("InternetConnectionRequestWait failed");
        }
        final boolean result = connected.get();
        isConnectedToInternet = result;
        sdkLogger.debug("Device has connection: " + result);
        return result;
    }

    /**
     * check if bluetooth is enabled on the device
     * @return true if bluetooth is enabled on the device
     */
    public boolean bluetoothIsEnabled() {
        boolean isEnabled = false;
        try {
            // getDefaultAdapter returns null on devices without Bluetooth hardware.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                throw new Exception(" - C R I T I C A L - No BT module found");
            } else {
                isEnabled = bluetoothAdapter.isEnabled();
                sdkLogger.debug("bluetooth is enabled=" + isEnabled);
            }
        } catch (final Exception e) {
            sdkLogger.error("bluetoothIsEnabled.error: " + e.toString());
            e.printStackTrace();
        }
        return isEnabled;
    }
}
