/*
 * Opens the imprint and then the privacy notice from the drawer of one started activity. For each
 * page it checks the fragment shown in the main container, its visible web view, the asset URL
 * that web view last loaded, and the title inside that asset file.
 */
package com.welnovan.configurator.general.terms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.activities.MainActivity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The imprint and privacy pages from the drawer show the app's bundled asset pages. */
@RunWith(RobolectricTestRunner.class)
public class ImprintAndPrivacyPagesTest {

    /**
     * Both pages go through the same checks, so another drawer page needs only one more call with
     * its menu id, fragment class, asset path and expected title.
     */
    private static void openPage(MainActivity activity, int item, Class<? extends Fragment> page, String asset, String title) throws Exception {
        TestApp.open(activity, item);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main);
        assertEquals(page, shown.getClass());
        WebView webView = shown.getView().findViewById(R.id.webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The shadow only records the URL and renders nothing, so the page content is checked
        // separately by reading the asset file below.
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open(asset)) {
            assertTrue(new String(in.readAllBytes()).contains("<title>" + title + "</title>"));
        }
    }

    @Test
    public void theDrawerOpensTheImprintAndThePrivacyPolicyPages() throws Exception {
        MainActivity activity = TestApp.start();
        openPage(activity, R.id.nav_imprint, ImprintFragment.class, "shared/policies/en/imprint.html", "Imprint");
        openPage(activity, R.id.nav_privacy_policy, PrivacyPolicyFragment.class, "shared/policies/en/configurator.html", "Privacy notice");
    }
}
