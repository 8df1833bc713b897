/*
 * Starts the app's main receiver once with no key and once with a key the licence server refuses,
 * and reads which exception class the failed start logged. startError clears the Robolectric log
 * first, so only the entries of this start are searched.
 */
package com.welnovan.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.common.MissingApiKeyException;
import com.welnovan.sdk.common.UnverifiedApiKeyException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The licence check as MainReceiver.start runs it through WelnovanController.init. */
@RunWith(RobolectricTestRunner.class)
public class ApiKeyValidatorTest {

    private final ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();

    @Test
    public void withoutAKeyInTheManifestTheStartFails() {
        assertEquals(MissingApiKeyException.class.getName(), startError());
    }

    @Test
    public void aKeyTheLicenceServerRefusesIsUnverified() {
        TestApp.standIns();
        Bundle metaData = new Bundle();
        metaData.putString("com.welnovan.sdk.API_KEY", "key-nobody-licensed");
        // Sets the API key in the application metadata of the package info the shadow package
        // manager returns, so the start sees this key as if it came from the manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals(UnverifiedApiKeyException.class.getName(), startError());
    }

    /** The exception MainReceiver.start logs when it returns false. */
    private String startError() {
        ShadowLog.clear();
        assertFalse(app.getMainReceiver().start(app));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("MainReceiver.Start.error ")) {
                // The class name runs from the end of the prefix to the first colon, as in
                // "MainReceiver.Start.error com.x.SomeError: text" giving "com.x.SomeError"; with
                // no such log line the method returns null and the assertEquals fails.
                return item.msg.substring("MainReceiver.Start.error ".length(), item.msg.indexOf(':'));
            }
        }
        return null;
    }
}
