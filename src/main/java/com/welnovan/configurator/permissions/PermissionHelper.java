/*
 * Maps a request code to one runtime permission, reports to an OnPermissionRequestListener whether
 * it is held, and asks the user when it is not. checkPermission answers at once for unknown codes,
 * for devices below API 23 and for permissions already granted. Otherwise it retries every 500 ms
 * on the caller's Looper until the app-wide ConfiguratorApp.isPermissionRequestWaiting flag is
 * clear. It then sets the flag and launches PermissionRequestActivity, whose ResultReceiver
 * reports the grant and clears the flag, so requests made through this helper run one after
 * another.
 */
package com.welnovan.configurator.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.content.ContextCompat;

import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.logging.BlkiLog;

public class PermissionHelper {

	/**
	 * These codes select the permission in getPermission; any other value is answered as not
	 * granted, with a null permission.
	 */
	public static final int REQUESTCODE_INITLOGGING = 1;
	public static final int REQUESTCODE_INITDISCOVERY = 2;

	public void checkPermission(
			Context context,
			int requestCode,
			OnPermissionRequestListener onPermissionRequestListener) {
		String permission = getPermission(requestCode);
		if (permission == null) {
			BlkiLog.error("Invalid request code");
			onPermissionRequestListener
					.onRequestPermissionsResult(requestCode, null, false);
			return;
		}

		// Below API 23 there are no runtime permissions and manifest permissions are granted at
		// install, so no check or dialog is needed.
		if (Build.VERSION.SDK_INT < 23) {
			BlkiLog.info("Permission GRANTED because SDK < 23");
			onPermissionRequestListener
					.onRequestPermissionsResult(requestCode, permission, true);
			return;
		}

		int grantResult = ContextCompat.checkSelfPermission(context, permission);
		if (isGranted(grantResult)) {
			BlkiLog.info("Permission GRANTED");
			onPermissionRequestListener
					.onRequestPermissionsResult(requestCode, permission, true);
		} else {
			BlkiLog.info("Permission NOT GRANTED => REQUEST Permission (%s)", permission);
			startRequestDelayed(context, requestCode, permission, onPermissionRequestListener);
		}
	}

	private void startRequestDelayed(
			final Context context,
			final int requestCode,
			final String permission,
			final OnPermissionRequestListener onPermissionRequestListener) {
		// new Handler() binds to the calling thread's Looper, so checkPermission must be called
		// from a thread that has one, such as the main thread; the delayed request and all retries
		// run there.
		Handler handler = new Handler();
		handler.postDelayed(() ->
				handleDelayedRequest(context, requestCode, permission, onPermissionRequestListener), 500);
	}

	private void handleDelayedRequest(
			Context context,
			int requestCode,
			String permission,
			OnPermissionRequestListener onPermissionRequestListener) {
		// While the shared flag is set, this re-posts itself every 500 ms, so a second request
		// waits until the first one's receiver clears the flag.
		if (ConfiguratorApp.isPermissionRequestWaiting) {
			// a permission request is already in progress, try again later
			startRequestDelayed(context, requestCode, permission, onPermissionRequestListener);
		} else {
			// ok, start a permission request activity
			startPermissionRequestActivity(
					context, requestCode, permission, onPermissionRequestListener);
		}
	}

	private void startPermissionRequestActivity(
			final Context context,
			final int requestCode,
			final String permission,
			final OnPermissionRequestListener onPermissionRequestListener) {
		// Set before launching so that any request arriving meanwhile is held back by
		// handleDelayedRequest; only onReceiveResult below clears it.
		ConfiguratorApp.isPermissionRequestWaiting = true;

		Intent intent = new Intent(context, PermissionRequestActivity.class);
		// NEW_TASK is required when context is not an Activity, for example the application
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(PermissionRequestActivity.EXTRA_PERMISSION_REQUESTCODE, requestCode);
		intent.putExtra(PermissionRequestActivity.EXTRA_PERMISSION_NAME, permission);
		// PermissionRequestActivity sends the raw grant result as resultCode: PERMISSION_GRANTED
		// maps to true, and its fallback of -1 maps to false. With a null Handler, onReceiveResult
		// runs on the thread that calls send.
		intent.putExtra(PermissionRequestActivity.EXTRA_RECEIVER, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				boolean permissionGranted = isGranted(resultCode);
				BlkiLog.info(
						"Permission %s (%s)",
						permissionGranted ? "GRANTED" : "DENIED",
						permission);
				onPermissionRequestListener
						.onRequestPermissionsResult(requestCode, permission, permissionGranted);
				// Clearing the flag lets the next waiting request start on its next 500 ms retry.
				ConfiguratorApp.isPermissionRequestWaiting = false;
			}
		});
		context.startActivity(intent);
	}

	private String getPermission(int requestCode) {
		switch (requestCode) {
			case REQUESTCODE_INITLOGGING:
				return Manifest.permission.WRITE_EXTERNAL_STORAGE;
			case REQUESTCODE_INITDISCOVERY:
				return Manifest.permission.ACCESS_FINE_LOCATION;
			default:
				return null;
		}
	}

	/**
	 * Package-private so that PermissionRequestActivity applies the same test; any value other
	 * than PERMISSION_GRANTED, including -1, counts as denied.
	 */
	static boolean isGranted(int grantResult) {
		return grantResult == PackageManager.PERMISSION_GRANTED;
	}
}
