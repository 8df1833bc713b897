/*
 * Obtains one of two runtime permissions for a caller and reports the outcome through
 * OnPermissionRequestListener. checkPermission answers at once when the code is unknown, the
 * platform is below API 23, or the permission is already held. Otherwise startRequestDelayed
 * launches PermissionRequestActivity, which asks the user and sends the grant result back through
 * a ResultReceiver. A static flag on ConfiguratorApp keeps these launches to one open permission
 * request at a time.
 */
package com.welnovan.configurator.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.welnovan.configurator.general.ConfiguratorApp;

public class PermissionHelper {
    /**
     * Request codes accepted by checkPermission; getPermission maps each to its permission, and
     * the code is passed back unchanged to the listener.
     */
    public static final int REQUESTCODE_INITLOGGING = 1;
    public static final int REQUESTCODE_INITDISCOVERY = 2;

    private static final Logger logger = new Logger(PermissionHelper.class);

    public void checkPermission(final Context context, final int requestCode, final OnPermissionRequestListener onPermissionRequestListener) {
        final String permission = getPermission(requestCode);
        if (permission == null) {
            logger.error("checkPermission: invalid requestCode");
            // The listener is still called, with a null permission and granted false, so an
            // unknown code also gets an answer.
            onPermissionRequestListener.onRequestPermissionsResult(requestCode, permission, false);
            return;
        }
        // Runtime permissions begin at API 23; below it the permission is reported as granted
        // without checking.
        if (Build.VERSION.SDK_INT < 23) {
            Log.i("PermissionHelper", "checkPermission: SDK < 23");
            logger.debug("checkPermission: SDK < 23: GRANTED");
            onPermissionRequestListener.onRequestPermissionsResult(requestCode, permission, true);
        } else {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionHelper", "checkPermission: GRANTED");
                logger.debug("checkPermission: GRANTED");
                onPermissionRequestListener.onRequestPermissionsResult(requestCode, permission, true);
            } else {
                Log.i("PermissionHelper", "checkPermission: NOT GRANTED => REQUEST");
                logger.debug("checkPermission: NOT GRANTED => REQUEST");
                startRequestDelayed(context, requestCode, permission, onPermissionRequestListener);
            }
        }
    }

    private static void startRequestDelayed(final Context context, final int requestCode, final String permission, final OnPermissionRequestListener onPermissionRequestListener) {
        Log.i("PermissionHelper", "startRequestDelayed");
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread. Each attempt fires after 500 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (ConfiguratorApp.isPermissionRequestWaiting) {
                    // Another request is still open, so this one re-schedules itself and polls
                    // again every 500 ms until the flag clears.
                    PermissionHelper.startRequestDelayed(context, requestCode, permission, onPermissionRequestListener);
                    Log.i("PermissionHelper", "startRequestDelayed: wait for finishing last request");
                    return;
                }
                // Set before launching; it is cleared only in onReceiveResult below, after the
                // listener has run.
                ConfiguratorApp.isPermissionRequestWaiting = true;
                Log.i("PermissionHelper", "startRequestDelayed: start activity");
                Intent permissionRequestIntent = new Intent(context, PermissionRequestActivity.class);
                permissionRequestIntent.setFlags(268435456);
                permissionRequestIntent.addFlags(67108864);
                permissionRequestIntent.putExtra("EXTRA_PERMISSION_REQUESTCODE", requestCode);
                permissionRequestIntent.putExtra("EXTRA_PERMISSION_NAME", permission);
                // With a null Handler, onReceiveResult runs on whichever thread calls send in
                // PermissionRequestActivity, and the listener runs there too.
                permissionRequestIntent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        PermissionHelper.logger.debug("checkPermission: REQUEST RESULT: " + resultCode);
                        // resultCode carries the raw grant value, so 0 (PERMISSION_GRANTED) means
                        // granted and anything else means denied.
                        onPermissionRequestListener.onRequestPermissionsResult(requestCode, permission, resultCode == 0);
                        ConfiguratorApp.isPermissionRequestWaiting = false;
                    }
                });
                context.startActivity(permissionRequestIntent);
            }
        }, 500);
    }

    private String getPermission(int requestCode) {
        switch (requestCode) {
            case REQUESTCODE_INITDISCOVERY:
                return "android.permission.ACCESS_COARSE_LOCATION";
            case REQUESTCODE_INITLOGGING:
                return "android.permission.WRITE_EXTERNAL_STORAGE";
            default:
                return null;
        }
    }

    public interface OnPermissionRequestListener {
        void onRequestPermissionsResult(int requestCode, String permission, boolean granted);
    }
}
