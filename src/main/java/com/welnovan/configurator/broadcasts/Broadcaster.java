/*
 * Sends app-wide broadcasts: each send logs the action, wraps it and any extras in an Intent, and
 * dispatches it through the application context rather than the Context passed to the constructor.
 */
package com.welnovan.configurator.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welnovan.sdk.logging.BlkiLog;

/**
 * Helper class to centralize the broadcast sending.
 *
 */
public class Broadcaster {

    private final Context context;

    public Broadcaster(Context context) {
        this.context = context;
    }

    public void send(String action, Bundle extras) {
        BlkiLog.info("send: %s", action);
        Intent intent = newIntent(action, extras);
        context.getApplicationContext().sendBroadcast(intent);
    }

    public void send(String action) {
        send(action, null);
    }

    private Intent newIntent(String action, Bundle extras) {
        Intent intent = new Intent(action);
        // This is an identity check against the shared Bundle.EMPTY constant, so a separately
        // created empty Bundle is still copied into the Intent.
        if (extras != null && extras != Bundle.EMPTY) {
            intent.putExtras(extras);
        }
        return intent;
    }

}
