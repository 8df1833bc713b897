/*
 * Tests assigning devices by order code while signed in. The same code is used twice: the first
 * time, two new ids are listed and the title counts 2; the second time, the status reports both as
 * already included, the count drops to 0 and the list is hidden. An unknown code reports not
 * found. Each request goes through the assign helper, which waits for the screen to settle before
 * returning.
 */
package com.welnovan.configurator.general.account;

import static com.welnovan.configurator.TestApp.status;
import static com.welnovan.configurator.TestApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.activities.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assign by order code from the assign screen, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelnovanAssignFragmentTest {

    private MainActivity activity;

    @BeforeClass
    public static void keystore() {
        TestApp.keystoreBeforeApp();
    }

    @After
    public void close() {
        TestApp.close();
    }

    @Test
    public void assignListsTheNewIdsAndTellsAlreadyAssignedAndUnknownCodes() throws Exception {
        // The account is signed in before the activity starts, so the assign entry is already
        // reachable in the drawer.
        TestApp.startSignedIn("user@example.com", "user-secret");
        activity = TestApp.start();
        TestApp.open(activity, R.id.nav_assign_blukiis);
        TextView title = activity.findViewById(R.id.welnovan_account_assigned_blukiis_title);
        TextView list = activity.findViewById(R.id.welnovan_account_assigned_blukiis_list);

        assign("ORDER-2000", activity.getString(R.string.blukiicloud_assign_blukiis_success, 2));
        assertEquals(activity.getString(R.string.welnovan_account_assigned_title, 2), title.getText().toString());
        // Each id is followed by a newline, the last one included.
        assertEquals("welnovan B13520 D0B5C2A10003\nwelnovan B13520 D0B5C2A10005\n", list.getText().toString());

        assign("ORDER-2000", activity.getString(R.string.blukiicloud_assign_blukiis_already_included, 2));
        // The title counts only ids newly assigned by the latest request, not all ids on the
        // account.
        assertEquals(activity.getString(R.string.welnovan_account_assigned_title, 0), title.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        assign("ORDER-9999", activity.getString(R.string.blukiicloud_assign_blukiis_notfound));
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * Returns only once the status matches, the button is enabled again and synchronising has
     * stopped. This keeps successive calls from overlapping.
     */
    private void assign(String orderCode, String status) {
        ((EditText) activity.findViewById(R.id.assign_welnovan_orderId)).setText(orderCode);
        View assign = activity.findViewById(R.id.assign_welnovan_btn_assign);
        // Waits until the screen accepts a new request before tapping.
        waitFor(assign::isEnabled);
        assign.performClick();
        // The button re-enables only when the request is done, so both conditions together mark
        // its end.
        waitFor(() -> status(activity).equals(status) && assign.isEnabled());
        waitFor(() -> !activity.isSynchronizing()); // the sync that follows is done
    }
}
