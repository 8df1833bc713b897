/*
 * Asks the system for the single permission named in its launching Intent and hands the outcome
 * back to PermissionHelper. onStart issues the request using the intent's permission name and
 * request code. The system answers in onRequestPermissionsResult, which sends the first grant
 * result unchanged as the resultCode of the ResultReceiver extra and then finishes the activity.
 */
package com.welnovan.configurator.permissions;

import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.Optional;

public class PermissionRequestActivity extends AppCompatActivity {

	/**
	 * Extra keys shared with PermissionHelper, which fills all three when it starts this activity.
	 */
	public static final String EXTRA_PERMISSION_REQUESTCODE = "EXTRA_PERMISSION_REQUESTCODE";
	public static final String EXTRA_PERMISSION_NAME = "EXTRA_PERMISSION_NAME";
	public static final String EXTRA_RECEIVER = "EXTRA_RECEIVER";

	@Override
	protected void onStart() {
		super.onStart();
		ActivityCompat.requestPermissions(this, extractPermission(), extractRequestCode());
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only one permission is requested, so only the first entry matters; the arrays are empty
		// when the request is cancelled, which the helpers map to -1 (denied) and a placeholder
		// name for the log.
		sendResult(getFirstGrantResult(grantResults), getFirstPermission(permissions));

		// Closes the activity once its single result has been delivered.
		finish();
	}

	private int getFirstGrantResult(int[] grantResults) {
		int grantResult = -1;
		if (grantResults.length > 0) {
			grantResult = grantResults[0];
		}
		return grantResult;
	}

	private String getFirstPermission(String[] permissions) {
		String permission = "Unknown Permission";
		if (permissions.length > 0) {
			permission = permissions[0];
		}
		return permission;
	}

	private void sendResult(int grantResult, String permission) {
		if (PermissionHelper.isGranted(grantResult)) {
			BlkiLog.debug("Permission GRANTED (%s)", permission);
		} else {
			BlkiLog.error("Permission DENIED (%s)", permission);
		}
		// If the extra is missing, nothing is sent and PermissionHelper's listener is not called.
		extractResultReceiver().ifPresent(receiver -> receiver.send(grantResult, null));
	}

	private String[] extractPermission() {
		String permission = getIntent().getStringExtra(EXTRA_PERMISSION_NAME);
		BlkiLog.debug("%s", permission);
		return new String[] {permission};
	}

	private int extractRequestCode() {
		// A missing extra yields 0, which matches neither PermissionHelper request code.
		int permissionRequestCode = getIntent().getIntExtra(EXTRA_PERMISSION_REQUESTCODE, 0);
		BlkiLog.debug("%d", permissionRequestCode);
		return permissionRequestCode;
	}

	private Optional<ResultReceiver> extractResultReceiver() {
		ResultReceiver resultReceiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
		if (resultReceiver == null) {
			BlkiLog.error("Failed to extract result receiver from intent!");
			return Optional.empty();
		}
		return Optional.of(resultReceiver);
	}
}
