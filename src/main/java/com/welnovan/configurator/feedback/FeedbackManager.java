/*
 * Turns a Feedback into an email that SendEmailService sends. send stores the client name and
 * address in Preferences, builds a subject and a multi-line body with device and app details,
 * optionally zips the log files, and starts the service with all of it as Intent extras. When the
 * service reports back, onMailSent reacts only to results tagged with this class's mail type and
 * shows a success or failure toast.
 */
package com.welnovan.configurator.feedback;

import android.content.Intent;
import android.os.Build;

import androidx.annotation.StringRes;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.mail.SendEmailService;
import com.welnovan.configurator.preferences.Preferences;

import java.io.File;

public class FeedbackManager {

    /**
     * Put into the TYPE extra of each outgoing mail so that onMailSent can ignore results for mail
     * tagged with any other type.
     */
    private static final String EXTRA_MAIL_TYPE_LOG = "MailType.Log";

    private final ConfiguratorApp application;
    private final Preferences preferences;

    public FeedbackManager(ConfiguratorApp application, Preferences preferences) {
        this.application = application;
        this.preferences = preferences;
    }

    public void send(Feedback feedback) {
        saveClientInfoToPreferences(feedback);
        String subject = createSubject(feedback.getClientName());
        String body = createBody(feedback.getClientName(), feedback.getDescription());
        File[] attachments = retrieveLogFiles(feedback.isSendLogs());
        Intent serviceIntent = createIntent(subject, body, feedback.getTo(), attachments);
        application.startService(serviceIntent);
    }

    public void onMailSent(Intent intent) {
        String type = intent.getStringExtra("TYPE");
        // equals is called on the constant, so a missing TYPE extra (null) is ignored instead of
        // throwing.
        if (!EXTRA_MAIL_TYPE_LOG.equals(type)) {
            return;
        }
        // A missing SUCCESS extra counts as a failure.
        boolean success = intent.getBooleanExtra("SUCCESS", false);
        @StringRes int messageRes =
                success ? R.string.send_feedback_dialog_sent_success : R.string.send_feedback_dialog_sent_failed;
        String message = application.getString(messageRes);
        application.getMainReceiver().displayToast(application, message);
    }

    private void saveClientInfoToPreferences(Feedback feedback) {
        preferences.setFeedbackClientName(feedback.getClientName());
        preferences.setFeedbackEmail(feedback.getTo());
    }

    /**
     * Always returns a one-element array. Slot 0 stays null when logs are not requested or none
     * exist, and createIntent uses that to leave out the attachment extras.
     */
    private File[] retrieveLogFiles(boolean sendLogs) {
        File[] attachments = new File[1];
        if (sendLogs) {
            File[] logFiles = application.getLogHelper().getLogFiles();

            // Check if there are some log files. If so, zip them. If not, report it as status.
            if (logFiles != null && logFiles.length != 0) {
                FileZipper fileZipper = new FileZipper(application);
                attachments[0] = fileZipper.zipFileList(logFiles);
            } else {
                // No zip is made in this case, so the mail goes out without an attachment and the
                // missing logs are only reported as status.
                application.getMainReceiver().setStatus(R.string.send_feedback_dialog_error_no_logfiles_found);
            }
        }
        return attachments;
    }

    private String createSubject(String clientName) {
        return application.getString(R.string.send_feedback_email_subject) + " " +
                clientName;
    }

    /**
     * Each part ends with a newline except the app version, which gives one labelled line per item
     * and no trailing newline.
     */
    private String createBody(String clientName, String description) {
        return buildClientName(clientName) +
                buildDescription(description) +
                buildKernelVersion() +
                buildApiLevel() +
                buildDeviceInfo() +
                buildAppVersion();
    }

    private Intent createIntent(String subject, String body, String to, File[] attachments) {
        Intent intent = new Intent(application, SendEmailService.class);
        intent.putExtra("TYPE", EXTRA_MAIL_TYPE_LOG);
        // DELETE_ATTACHMENT is set only together with ATTACHMENTS, that is, only when a zip
        // exists.
        if (attachments[0] != null) {
            intent.putExtra("ATTACHMENTS", attachments);
            intent.putExtra("DELETE_ATTACHMENT", true);
        }
        intent.putExtra("TO", to);
        intent.putExtra("SUBJECT", subject);
        intent.putExtra("BODY", body);
        return intent;
    }

    private String buildClientName(String clientName) {
        return application.getString(R.string.send_feedback_email_customer) + " "
                + clientName + "\n";
    }

    private String buildDescription(String description) {
        return application.getString(R.string.send_feedback_email_feedback) + " "
                + description + "\n";
    }

    private String buildKernelVersion() {
        // Combines the JVM os.version property with the build's incremental version, which is
        // shown in parentheses.
        return application.getString(R.string.send_feedback_email_kernel_version) + " "
                + System.getProperty("os.version") + " ("
                + Build.VERSION.INCREMENTAL + ")\n";
    }

    private String buildApiLevel() {
        return application.getString(R.string.send_feedback_email_api_level) + " "
                + Build.VERSION.SDK_INT + "\n";
    }

    private String buildDeviceInfo() {
        return application.getString(R.string.send_feedback_email_device) + " "
                + Build.MODEL + " (" + Build.PRODUCT + ")\n";
    }

    private String buildAppVersion() {
        return application.getString(R.string.send_feedback_email_software_version) + " "
                + application.getAppVersionProvider().getAppVersion();
    }

}
