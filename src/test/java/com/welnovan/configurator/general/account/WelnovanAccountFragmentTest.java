/*
 * Tests signing in and out on the account screen, and checks that login details never reach the
 * shared preferences in readable form when the key store is unavailable. The first test drives the
 * screen through TestApp helpers in three rounds: a wrong password, a good one, then sign-out.
 * After each round it checks the drawer header, the assign menu item and the status line. The
 * second test builds Preferences directly with the AndroidKeyStore provider removed, then scans
 * every stored value.
 */
package com.welnovan.configurator.general.account;

import static com.welnovan.configurator.TestApp.status;
import static com.welnovan.configurator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.stubs.keystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in and out from the account screen (drawer → account), against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelnovanAccountFragmentTest {

    /**
     * Assigned only by the first test, from TestApp.start; the second test never opens an
     * activity.
     */
    private MainActivity activity;

    @BeforeClass
    public static void keystore() {
        // Runs once for the class, before any test starts its application.
        TestApp.keystoreBeforeApp();
    }

    @After
    public void close() {
        // JUnit runs this after every test, whether the test passed or failed.
        TestApp.close();
    }

    @Test
    public void signInShowsTheAccountAndCloudItemsWrongPasswordIsRefusedSignOutClears() throws Exception {
        TestApp.startBehindKey();
        activity = TestApp.start();
        TestApp.open(activity, R.id.nav_welnovan_account);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Signed out, the assign entry is hidden; the same item is checked again after sign-in and
        // after sign-out.
        assertFalse(menu.findItem(R.id.nav_assign_blukiis).isVisible());

        TestApp.signIn(activity, "admin@example.com", "wrong");
        // Sign-in does not finish synchronously, so the test polls until the status line shows the
        // unauthorized text.
        waitFor(() -> status(activity).equals(activity.getString(R.string.blukiicloud_unauthorized)));
        // A refused password leaves the sign-in form in place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manager_login_btn_signin).getVisibility());

        TestApp.signIn(activity, "admin@example.com", "admin-secret");
        TextView headerMail = activity.findViewById(R.id.accountUsermail);
        // The header mail becomes visible only once the sign-in has gone through, so this wait
        // marks its end.
        waitFor(() -> headerMail.getVisibility() == View.VISIBLE);
        assertEquals("admin@example.com", headerMail.getText().toString());
        assertTrue(menu.findItem(R.id.nav_assign_blukiis).isVisible());
        assertEquals(activity.getString(R.string.welnovan_account_overview_mail, "admin@example.com"),
                ((TextView) activity.findViewById(R.id.welnovan_account_overview_mail)).getText().toString());

        // Sign-out is triggered from the account overview, which replaced the sign-in form after
        // the successful login.
        activity.findViewById(R.id.welnovan_account_btn_signout).performClick();
        waitFor(() -> headerMail.getVisibility() == View.GONE);
        assertFalse(menu.findItem(R.id.nav_assign_blukiis).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manager_login_btn_signin).getVisibility());
        assertEquals(activity.getString(R.string.blukiicloud_logout), status(activity));
    }

    @Test
    public void withoutAWorkingKeystoreTheLoginIsNotStoredInPlainText() {
        ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();
        // With the provider gone, the key store cannot serve the Preferences instance built below.
        // The finally block puts the provider back even if a setter throws, so later tests still
        // get a working key store.
        Security.removeProvider("AndroidKeyStore");
        try {
            Preferences preferences = new Preferences(app);
            preferences.setLoginUser("admin@example.com");
            preferences.setLoginPassword("admin-secret");
        } finally {
            AndroidKeyStoreProvider.install();
        }
        // getAll returns every key and value, so the checks hold whatever key the login may have
        // been written under.
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        assertFalse(stored.containsValue("admin@example.com"));
        assertFalse(stored.containsValue("admin-secret"));
    }
}
