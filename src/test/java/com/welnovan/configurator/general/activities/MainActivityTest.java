/*
 * Robolectric tests of the launcher activity and of the confirmation dialog activity. On first
 * start the activity lands on the radar screen, and the privacy dialog is shown until it is
 * accepted; the accepted revision is stored and suppresses the dialog on the next start.
 * Recreating the activity keeps the open screen, the back stack depth and exactly one privacy
 * dialog. A confirmation dialog that is paused, resumed and then answered reports a single result.
 * Five taps on the version entry reveal the admin tools. All tests but the last build activities
 * with Robolectric directly; this class has no key store setup and no per-test close.
 */
package com.welnovan.configurator.general.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.radar.HomeFragment;
import com.welnovan.configurator.general.settings.AdminToolsPreferences;
import com.welnovan.configurator.general.terms.ImprintFragment;
import com.welnovan.configurator.general.terms.PrivacyPolicyDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The start: the launcher activity as the app opens it, without the SDK (no API key). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnRadarWithDrawerAndAsksForPrivacyOnlyUntilAccepted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Lets pending main-looper work settle before the fragment container is inspected.
        TestApp.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof HomeFragment);
        DrawerLayout drawer = activity.findViewById(R.id.layout_main);
        // Passing false opens the drawer without animation, so it is fully open after the next
        // idle.
        drawer.openDrawer(activity.findViewById(R.id.nav_view), false);
        TestApp.idle();
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.nav_view)));

        // The dialog is found by its tag; in a fresh test app no revision has been accepted yet,
        // so it is shown.
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment");
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        ConfiguratorApp app = (ConfiguratorApp) RuntimeEnvironment.getApplication();
        // Accepting stores the revision from resources, and that stored value is what keeps the
        // dialog away on the next start.
        assertEquals(activity.getResources().getInteger(R.integer.privacy_policy_revision),
                app.getPreferences().getPrivacyPolicyRevision());
        // The first activity is torn down fully before a second one is built on the same
        // application.
        controller.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // The stored revision now matches the current one, so no dialog fragment is added.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialogFragment"));
    }

    @Test
    public void rotationKeepsTheOpenScreenAndOnePrivacyDialog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        TestApp.open(controller.get(), R.id.nav_imprint);
        // The depth is taken after opening the imprint screen so it can be compared after
        // recreation.
        int depth = controller.get().getSupportFragmentManager().getBackStackEntryCount();

        controller.recreate();
        TestApp.idle();
        MainActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof ImprintFragment);
        assertEquals(depth, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(activity.getString(R.string.fragment_title_imprint), activity.getSupportActionBar().getTitle());
        // Counts every PrivacyPolicyDialogFragment, so a second one shown on top of the restored
        // dialog would fail this check.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof PrivacyPolicyDialogFragment).count());
        controller.pause().stop().destroy();
    }

    @Test
    public void aConfirmationLeftOpenAndAnsweredLaterReportsOnlyTheAnswer() {
        // Collects every result code the dialog activity sends, so extra or missing sends show up
        // in the final check.
        List<Integer> results = new ArrayList<>();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
                .putExtra(DialogActivity.EXTRA_DIALOGTITLE, "Sign out")
                .putExtra(DialogActivity.EXTRA_DIALOGTEXT, "Sign out now?")
                .putExtra(DialogActivity.EXTRA_POSBUTTONTEXT, "OK")
                .putExtra(DialogActivity.EXTRA_RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        results.add(resultCode);
                    }
                });
        ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        // Pausing and stopping, then restarting and resuming, leaves the dialog open across a trip
        // to the background.
        dialog.pause().stop();
        dialog.restart().resume();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        dialog.pause().stop().destroy();
        // A singleton list means exactly one OK result: nothing from the pause, stop or destroy.
        assertEquals(Collections.singletonList(DialogActivity.RESULT_OK), results);
    }

    @Test
    public void fiveTapsOnTheVersionShowTheAdminTools() {
        MainActivity activity = TestApp.start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_admin_tools).isVisible());
        // Four taps must not be enough; the fifth tap below is the one that reveals the entry.
        for (int tap = 1; tap <= 4; tap++) {
            // Flags of 0 run the item's action as a plain tap would.
            menu.performIdentifierAction(R.id.nav_version, 0);
        }
        TestApp.idle();
        assertFalse(menu.findItem(R.id.nav_admin_tools).isVisible());
        menu.performIdentifierAction(R.id.nav_version, 0);
        TestApp.idle();
        assertTrue(menu.findItem(R.id.nav_admin_tools).isVisible());

        TestApp.open(activity, R.id.nav_admin_tools);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_main) instanceof AdminToolsPreferences);
    }
}
