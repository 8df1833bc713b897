/*
 * Sends feedback from the drawer and checks the mail that reaches a GreenMail SMTP server started
 * before each test and stopped after it. openDialog() opens the feedback dialog, send() fills it
 * in and presses the positive button, and runMailService() runs the service that the send started,
 * since the test environment does not run started services itself. received() waits for the
 * message, so the tests can check its recipient, subject, zipped log attachment and text part. The
 * second test covers a refused address and a send with no log files.
 */
package com.welnovan.configurator.general.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.icegreen.greenmail.util.GreenMail;
import com.welnovan.configurator.R;
import com.welnovan.configurator.TestApp;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.mail.SendEmailService;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.List;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Send feedback from the drawer: dialog, FeedbackManager, SendEmailService, SMTP to GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class SendFeedbackDialogFragmentTest {
    private GreenMail mailServer;
    private ConfiguratorApp app;

    @Before
    public void startMailServer() {
        // The app is kept because runMailService reads the services it started.
        app = TestApp.standIns();
        mailServer = TestApp.startMailServer();
    }

    @After
    public void stopMailServer() {
        mailServer.stop();
    }

    private AlertDialog openDialog() {
        MainActivity activity = TestApp.start();
        TestApp.open(activity, R.id.nav_send_feedback);
        DialogFragment feedback = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SendFeedbackDialogFragment");
        return (AlertDialog) feedback.getDialog();
    }

    private void send(AlertDialog dialog, String email) {
        ((EditText) dialog.findViewById(R.id.feedback_client_name)).setText("ACME");
        ((EditText) dialog.findViewById(R.id.feedback_description)).setText("Scan stops after a while");
        ((EditText) dialog.findViewById(R.id.feedback_email)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Runs the service that the send started, as Android would, and shows its result. */
    private void runMailService() {
        // Takes the intent of the service that the send started and runs it to completion on this
        // thread, then idles so its result toast and statuses appear.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SendEmailService.class, started).create().handleIntent();
        TestApp.idle();
    }

    private MimeMessage received() {
        // Waits up to 5000 ms for one message and fails if none comes.
        assertTrue(mailServer.waitForIncomingEmail(5000, 1));
        return mailServer.getReceivedMessages()[0];
    }

    @Test
    public void sendsTheFeedbackWithTheZippedLogFiles() throws Exception {
        TestApp.startBehindKey();
        // Logs a line and waits until it is in the log file, so the zip attached to the mail holds
        // it.
        TestApp.logToThisAppsFiles();
        BlkiLog.error("line for the feedback");
        TestApp.awaitLog("line for the feedback");
        AlertDialog dialog = openDialog();
        // The email field starts with the default service address.
        assertEquals(app.getString(R.string.default_service_email), ((EditText) dialog.findViewById(R.id.feedback_email)).getText().toString());

        send(dialog, "service@example.com");
        // A valid send closes the dialog before the mail service runs.
        assertFalse(dialog.isShowing());
        runMailService();
        assertEquals(app.getString(R.string.send_feedback_dialog_sent_success), ShadowToast.getTextOfLatestToast());

        MimeMessage mail = received();
        assertEquals("service@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("Feedback from ACME", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        Part zip = parts.getBodyPart(0);
        // The first part is the zipped log files, named logs_*.zip, and its first entry is
        // welnovan.log.
        assertTrue(zip.getFileName(), zip.getFileName().matches("logs_.*\\.zip"));
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            assertEquals("welnovan.log", in.getNextEntry().getName());
            assertTrue(new String(in.readAllBytes()).contains("line for the feedback"));
        }
        // The text part is read without carriage returns, because mail text arrives with CRLF line
        // endings.
        assertTrue(((String) parts.getBodyPart(1).getContent()).replace("\r", "").startsWith("Client: ACME\nFeedback: Scan stops after a while\n"));
        // No zip may stay in the cache folder once the mail is sent.
        assertEquals(0, app.getCacheDir().list((d, name) -> name.endsWith(".zip")).length);
    }

    @Test
    public void refusesAnInvalidAddressAndSaysWhenThereAreNoLogFiles() throws Exception {
        AlertDialog dialog = openDialog();
        // An address without "@" keeps the dialog open, sets an error on the email field and
        // starts no service.
        send(dialog, "service.example.com");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.send_feedback_invalid_email), ((EditText) dialog.findViewById(R.id.feedback_email)).getError().toString());
        assertNull(shadowOf(app).getNextStartedService());

        // storage mounted after the start: the log files are looked for there, and there are none
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without log files the send posts the no-logfiles status as the last status, and the mail
        // still goes out with its text part as the only part.
        send(dialog, "service@example.com");
        List<String> statuses = TestApp.statuses();
        assertEquals(app.getString(R.string.send_feedback_dialog_error_no_logfiles_found), statuses.get(statuses.size() - 1));
        runMailService();
        MimeMessage mail = received();
        Multipart parts = (Multipart) mail.getContent();
        assertEquals(1, parts.getCount());
        assertTrue(((String) parts.getBodyPart(0).getContent()).startsWith("Client: ACME"));
    }
}
