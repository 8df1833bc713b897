/*
 * Null-tolerant helpers that release HTTP connections and closeables, logging failures at debug
 * level instead of throwing.
 */
package com.welnovan.sdk.internal;

import com.welnovan.sdk.logging.BlkiLog;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.annotation.Nullable;

public class Utils {

	public static void disconnectQuietly(@Nullable HttpURLConnection connection) {
		if (connection == null) {
			return;
		}

		try {
			connection.disconnect();
		} catch (Exception e) {
			BlkiLog.debug("We have trouble to disconnect this. " + e.getMessage());
		}
	}

	public static void closeQuietly(@Nullable Closeable closeable) {
		if (closeable == null) {
			return;
		}

		try {
			// Only IOException is caught here, so runtime exceptions from close still propagate,
			// unlike disconnectQuietly, which catches any Exception.
			closeable.close();
		} catch (IOException e) {
			BlkiLog.debug("We have trouble to close this. " + e.getMessage());
		}
	}

}
