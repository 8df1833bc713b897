/*
 * Hosts the system permission dialog for PermissionHelper. On start it requests the single
 * permission named in its intent extras, then relays the first grant result to the caller's
 * ResultReceiver and finishes.
 */
package com.welnovan.configurator.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;

public class PermissionRequestActivity extends Activity {
    public static final String EXTRA_PERMISSION_REQUESTCODE = "EXTRA_PERMISSION_REQUESTCODE";
    public static final String EXTRA_PERMISSION_NAME = "EXTRA_PERMISSION_NAME";
    public static final String EXTRA_RECEIVER = "EXTRA_RECEIVER";
    private static final Logger logger = new Logger(PermissionRequestActivity.class);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a denial, and the
        // name then falls back to the intent extra.
        int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        String name = permissions.length > 0 ? permissions[0] : getIntent().getStringExtra("EXTRA_PERMISSION_NAME");
        if (result == PackageManager.PERMISSION_GRANTED) {
            logger.debug("onRequestPermissionsResult: Permission GRANTED: " + name);
        } else {
            logger.error("onRequestPermissionsResult: Permission DENIED: " + name);
        }
        ((ResultReceiver) getIntent().getParcelableExtra("EXTRA_RECEIVER")).send(result, null);
        finish();
    }

    protected void onStart() {
        super.onStart();
        String permission = getIntent().getStringExtra("EXTRA_PERMISSION_NAME");
        int requestCode = getIntent().getIntExtra("EXTRA_PERMISSION_REQUESTCODE", 0);
        logger.debug("onStart: permission=" + permission + "requestCode=" + requestCode);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }
}
