/*
 * Answers device-state questions for the SDK from a stored application context: foreground status,
 * screen interactivity, network and internet reachability, and the Bluetooth and location
 * switches. Most checks branch on Build.VERSION.SDK_INT between an older and a newer platform API.
 * isConnectedToInternet first calls hasNetworkConnection and only then starts a worker thread that
 * probes a public endpoint. The worker writes its answer into an instance field that the calling
 * thread reads after a bounded join.
 */
package com.welnovan.sdk.common;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.welnovan.sdk.logging.BlkiLog;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

public final class FeatureValidator {

    /**
     * Serves both as the HTTP connect timeout and as the cap on how long the caller waits in join
     * for the probe thread.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 3000;
    private final Context context;
    /**
     * Written by the probe thread and read by the caller, and reset to false at the start of every
     * isConnectedToInternet call.
     */
    private boolean isConnectedToInternet;

    public FeatureValidator(Context aContext) {
        // Keeping the application context rather than the passed one means this object holds no
        // reference to an Activity.
        context = aContext.getApplicationContext();
    }

    /*
    -------------------------------------------------------------------------------
        C C L A S S  M E T H O D S
    -------------------------------------------------------------------------------
     */

    public boolean isAppOnForeground() {

        boolean pvResult = false;
        ActivityManager pvActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (pvActivityManager != null) {

            if (Build.VERSION.SDK_INT < 21) {

                // Below API 21 the top activity of the single most recent task is compared with
                // this package.
                ComponentName pvComponentInfo = pvActivityManager.getRunningTasks(1).get(0).topActivity;
                pvResult = pvComponentInfo.getPackageName().equals(context.getPackageName());

            } else {

                List<ActivityManager.RunningAppProcessInfo> pvRunningAppProcesses = pvActivityManager.getRunningAppProcesses();

                if (pvRunningAppProcesses != null) {

                    String pvCurrentProcessPackageName = context.getPackageName();

                    for (ActivityManager.RunningAppProcessInfo iProcessInfo : pvRunningAppProcesses) {

                        // Only a process named exactly like the package counts, and only at
                        // IMPORTANCE_FOREGROUND; visible or service importance gives false.
                        if (iProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && iProcessInfo.processName.equals(pvCurrentProcessPackageName)) {

                            pvResult = true;

                            BlkiLog.debug("App is on foreground: " + iProcessInfo.processName);
                            break;

                        }

                    }

                }

            }

        }

        return  pvResult;

    }

    public boolean isScreenOn() {

        PowerManager pvPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean pvRet;

        // From KITKAT_WATCH on, isInteractive replaces isScreenOn.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            pvRet = pvPowerManager.isInteractive();

        }else{

            pvRet = pvPowerManager.isScreenOn();

        }

        BlkiLog.debug("isScreenOn=" + pvRet);

        return pvRet;

    }

    public boolean isConnectedToInternet() {

        BlkiLog.debug("Check Internet Connection");
        isConnectedToInternet = false;

        // Without a network as judged by hasNetworkConnection, the probe is skipped and no thread
        // is started.
        if (!hasNetworkConnection()) {

            BlkiLog.debug("Device has no network");
            return false;

        }

        try {

            Thread thread = new Thread() {

                @Override
                public void run() {

                    HttpURLConnection urlc = null;

                    try {

                        urlc = (HttpURLConnection) (new URL("https://clients3.google.com/generate_204").openConnection());
                        urlc.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
                        // Connected only for a 204 status with an empty body; any other status or
                        // a non-empty body leaves the field false.
                        isConnectedToInternet = urlc.getResponseCode() == 204 && urlc.getContentLength() == 0;

                    } catch (SocketTimeoutException te) {

                        BlkiLog.warn("InternetConnectionRequest timeout: " + te.getMessage());

                    } catch (Exception e) {

                        BlkiLog.debug("InternetConnectionRequest.error: " + e.getMessage());
                        BlkiLog.warn("InternetConnectionRequest failed");

                    }

                    finally {

                        if (urlc != null) {

                            urlc.disconnect();

                        }

                    }

                }

            };

            thread.start();
            // Waits at most CONNECTION_TIMEOUT_MILLIS; if the probe has not finished by then, the
            // method returns what the field holds at that moment, which is false unless the thread
            // already set it.
            thread.join(CONNECTION_TIMEOUT_MILLIS);

        } catch (Exception e) {

            BlkiLog.debug("InternetConnectionRequestWait.error: " + e.getMessage());
            BlkiLog.error("InternetConnectionRequestWait failed");

        }

        BlkiLog.debug("Device has connection: " + isConnectedToInternet);

        return isConnectedToInternet;

    }

    public boolean hasNetworkConnection() {

        BlkiLog.verbose("hasNetworkConnection");
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean hasNetwork = false;

        if (connectivityMgr != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Network[] allNetworks = connectivityMgr.getAllNetworks();

                for (Network network : allNetworks) {

                    NetworkCapabilities capabilities = connectivityMgr.getNetworkCapabilities(network);

                    if (capabilities != null) {

                        // Any network with cellular or Wi-Fi transport sets the flag; networks
                        // with only other transports, such as Ethernet, do not count.
                        hasNetwork |= capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                | capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

                    }

                }

            }else{

                NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
                // Before API 21 only the active network is checked, and a connecting state already
                // counts.
                hasNetwork = (networkInfo != null && networkInfo.isConnectedOrConnecting());

            }

        }

        BlkiLog.verbose("hasNetworkConnection: " + hasNetwork);

        return hasNetwork;

    }

    public boolean bluetoothIsEnabled() {

        try {

            BluetoothAdapter pvBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (pvBluetoothAdapter == null) {

                // A device without a Bluetooth adapter reaches the catch below, and the method
                // returns false just as for a disabled adapter.
                throw new Exception(" - C R I T I C A L - No BT module found");

            }

            boolean m_bluetoothIsEnabled = pvBluetoothAdapter.isEnabled();
            BlkiLog.debug("bluetooth is enabled=" + m_bluetoothIsEnabled);

            return m_bluetoothIsEnabled;

        } catch (Exception e) {

            BlkiLog.error("bluetoothIsEnabled.error: "+ e.toString());

            e.printStackTrace();

        }

        return false;

    }

    /*-------------------------------- Location--------------------------------------*/
    public boolean locationIsEnabled() {

        // Above Android P the LocationManager answers directly, and a null manager gives false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            LocationManager pvLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return pvLocationManager != null && pvLocationManager.isLocationEnabled();

        } else {

            // On older versions the secure LOCATION_MODE setting is read, defaulting to off when
            // unset, and any mode other than off counts as enabled.
            int pvLocationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return pvLocationMode != Settings.Secure.LOCATION_MODE_OFF;

        }

    }

}
