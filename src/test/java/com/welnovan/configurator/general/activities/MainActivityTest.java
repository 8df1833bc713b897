package com.welnovan.configurator.general.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

import java.time.Duration;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.radar.HomeFragment;
import com.welnovan.configurator.general.settings.AdminToolsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher activity as the app opens it, without the SDK (no API key). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void acceptPrivacy(MainActivity activity) {
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment");
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnRadarWithDrawerAndAsksForPrivacyOnlyUntilAccepted() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof HomeFragment);
        DrawerLayout drawer = activity.findViewById(R.id.layout_main);
        drawer.openDrawer(activity.findViewById(R.id.nav_view), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.nav_view)));

        acceptPrivacy(activity);
        ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();
        assertEquals(activity.getResources().getInteger(R.integer.privacy_policy_revision),
                app.getPreferences().getPrivacyPolicyRevision());
        controller.pause().stop().destroy();

        MainActivity again = start().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment"));
    }

    @Test
    public void fiveTapsOnTheVersionShowTheAdminTools() {
        MainActivity activity = start().get();
        acceptPrivacy(activity);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_admin_tools).isVisible());
        for (int tap = 1; tap <= 4; tap++) {
            menu.performIdentifierAction(R.id.nav_version, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.nav_admin_tools).isVisible());
        menu.performIdentifierAction(R.id.nav_version, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(menu.findItem(R.id.nav_admin_tools).isVisible());

        menu.performIdentifierAction(R.id.nav_admin_tools, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof AdminToolsPreferences);
    }
}
