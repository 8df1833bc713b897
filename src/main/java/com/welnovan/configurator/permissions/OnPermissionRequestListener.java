/*
 * Callback that receives the outcome of one permission request, keyed by request code.
 */
package com.welnovan.configurator.permissions;

import androidx.annotation.Nullable;

public interface OnPermissionRequestListener {
	void onRequestPermissionsResult(
			int requestCode, @Nullable String permission, boolean granted);
}
