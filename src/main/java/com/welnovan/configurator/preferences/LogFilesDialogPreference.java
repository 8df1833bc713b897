/*
 * Collects a client name, a problem description and a recipient address in a preference dialog.
 * When the user confirms, it zips the app's log files and hands them to SendEmailService as an
 * email whose body carries device and version details. onBindDialogView fills the fields from
 * stored values, and showDialog replaces the OK button's listener so input is checked before the
 * dialog closes. That listener dismisses the dialog itself and calls onDialogClosed directly,
 * where the entered values are saved and the mail is started. The view fields are assigned in
 * onBindDialogView and read by both later methods.
 */
package com.welnovan.configurator.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.mail.Mail;
import com.welnovan.configurator.mail.SendEmailService;
import com.welnovan.configurator.util.FileZipper;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.info.FeatureValidator;

import java.io.File;

public class LogFilesDialogPreference extends DialogPreference
{
    private static final Logger logger = new Logger(LogFilesDialogPreference.class);

    private TextView dialogTitleTextView;
    private EditText clientEditText;
    private EditText descriptionEditText;
    private EditText serviceAddressEditText;

    /**
     * Holds the stored client name and recipient address, which prefill the dialog and are written
     * back whenever it closes.
     */
    SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();

    public LogFilesDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The layout must provide text_dialog_message, edit_client_name, edit_description and
        // edit_service_address, because onBindDialogView looks them up by these ids and uses them
        // without null checks.
        setDialogLayoutResource(R.layout.preference_logfiles_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        setDialogMessage(R.string.dialog_logFiles_msg);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // The message view doubles as the error line: the OK listener in showDialog overwrites its
        // text and turns it red when validation fails.
        dialogTitleTextView = (TextView) view.findViewById(R.id.text_dialog_message);
        dialogTitleTextView.setText(getDialogMessage());

        // The client name and address are prefilled from storage. The description is not stored or
        // prefilled.
        String clientName = sharedPreferencesEditor.getSendLogFilesClientName();
        String serviceCenterAddress = sharedPreferencesEditor.getSendLogFilesEmail();
        clientEditText = (EditText) view.findViewById(R.id.edit_client_name);
        clientEditText.setText(clientName);
        descriptionEditText = (EditText) view.findViewById(R.id.edit_description);
        serviceAddressEditText = (EditText) view.findViewById(R.id.edit_service_address);
        serviceAddressEditText.setText(serviceCenterAddress);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // The fields are saved on Cancel as well as on OK, so edits persist even when nothing is
        // sent.
        super.onDialogClosed(positiveResult);
        logger.debug(String.format("onDialogClosed(): Button=%s", positiveResult ? "OK" : "Cancel"));

        // Read the entered values.
        String clientName = clientEditText.getText().toString();
        String description = descriptionEditText.getText().toString();
        String serviceCenterAddress = serviceAddressEditText.getText().toString();

        // Update the stored data if necessary.
        sharedPreferencesEditor.setSendLogFilesClientName(clientName);
        sharedPreferencesEditor.setSendLogFilesEmail(serviceCenterAddress);

        // Send log files if necessary.
        if(positiveResult)
        {
            // If the app returns null or an empty array, only a short toast is shown and no mail
            // is started.
            File[] fileList = ConfiguratorApp.getApp().getLogFiles();

            if(fileList == null || fileList.length == 0)
            {
                Toast.makeText(getContext(), R.string.string_no_logfiles_found, Toast.LENGTH_SHORT).show();
            }
            else
            {
                FileZipper fileZipper = new FileZipper(getContext());
                // The single zip archive is the only attachment. The DELETE_ATTACHMENT extra below
                // asks the service to remove it after sending.
                File zipFile = fileZipper.zipFileList(fileList);

                // Create an array of input files.
                File[] filesToAttach = {zipFile};

                // And finally send the report.
                Context context = getContext();
                String apiLevel = String.valueOf(Build.VERSION.SDK_INT);
                // The incremental build string is placed in parentheses after the kernel version,
                // for example "3.10.0(1234)".
                String areaCode = Build.VERSION.INCREMENTAL;
                String deviceModel = Build.MODEL;
                String deviceProduct = Build.PRODUCT;
                String gbVersion = System.getProperty("os.version");
                // This can be null when the package lookup fails, in which case the body reads
                // "null" after the software version label.
                String appVersion = getAppVersion();
                // Each body line is a localized label, a space, the value and a newline. For
                // example, a client "Acme" gives "<label> Acme\n".
                String clientString = context.getString(R.string.string_email_client) + " " + clientName + "\n";
                String descriptionString = context.getString(R.string.string_email_description) + " " + description + "\n";
                String kernelVersionString = context.getString(R.string.string_email_kernel_version) + " " + gbVersion + "(" + areaCode + ")" + "\n";
                String apiVersionString = context.getString(R.string.string_email_api_level) + " " + apiLevel + "\n";
                String deviceString = context.getString(R.string.string_email_device) + " " + deviceModel + " (" + deviceProduct + ")" + "\n";
                String appVersionString = context.getString(R.string.string_email_software_version) + " " + appVersion;

                // Start a service to send the email.
                Intent i = new Intent(getContext(), SendEmailService.class);
                // These extra keys and value types are what SendEmailService receives, so renaming
                // any of them changes what the service gets.
                i.putExtra("TYPE", "LOG");
                i.putExtra("ATTACHMENTS", filesToAttach);
                i.putExtra("TO", serviceCenterAddress);
                i.putExtra("SUBJECT", context.getString(R.string.string_email_subject) + " " + clientName);
                // The body is assembled in a fixed order: client, description, kernel, API level,
                // device, app version. The last line has no trailing newline.
                i.putExtra("BODY", clientString + descriptionString + kernelVersionString + apiVersionString + deviceString + appVersionString);
                i.putExtra("DELETE_ATTACHMENT", true); // delete zip file after email sent.

                // Start email service.
                context.startService(i);
            }
        }
    }

    @Override
    protected void showDialog(final Bundle state)
    {
        // The superclass creates and shows the dialog, so getDialog and getButton return usable
        // objects only after this call.
        super.showDialog(state);
        logger.debug("showDialog()");

        final FeatureValidator featureValidator = new FeatureValidator(getContext());

        final AlertDialog dialog = (AlertDialog) getDialog();
        Resources resources = getContext().getResources();
        final String noInternet = resources.getString(R.string.dialog_logFiles_no_internet_connection);
        final String wrongClient = resources.getString(R.string.dialog_logFiles_wrong_clientName);
        final String wrongAddress = resources.getString(R.string.dialog_logFiles_wrong_serviceCenterAddress);
        final int color = resources.getColor(android.R.color.holo_red_dark);
        // A listener set on the shown button replaces the default one, so the dialog no longer
        // closes on OK by itself and stays open for invalid input.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Validation uses trimmed text, but onDialogClosed reads the fields again
                // untrimmed. A name of only spaces is rejected here.
                String client = clientEditText.getText().toString().trim();
                String address = serviceAddressEditText.getText().toString().trim();
                boolean isValidClient = !TextUtils.isEmpty(client);
                boolean isValidAddress = Mail.isValidEmail(address);
                boolean isConnected = featureValidator.isConnectedToInternet();
                // Only the first failure is reported, in the order client, address, connection.
                // For example, an empty client with a bad address shows only the client message.
                if (!isValidClient || !isValidAddress || !isConnected)
                {
                    if (TextUtils.isEmpty(client))
                    {
                        dialogTitleTextView.setText(wrongClient);
                        dialogTitleTextView.setTextColor(color);
                    }
                    else if (!isValidAddress)
                    {
                        dialogTitleTextView.setText(wrongAddress);
                        dialogTitleTextView.setTextColor(color);
                    }
                    else if (!isConnected)
                    {
                        // Without a connection the dialog closes as if cancelled: the values are
                        // still saved, nothing is zipped or sent, and a long toast explains why.
                        dialog.dismiss();
                        onDialogClosed(false);
                        Toast.makeText(getContext(), noInternet, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // With all checks passed, closing with true is the only path that starts the
                    // email service from the OK button.
                    dialog.dismiss();
                    onDialogClosed(true);
                }
            }
        });
    }

    /**
     * Returns the installed package's versionName, or null after logging if the package manager
     * cannot find this package.
     */
    private String getAppVersion()
    {
        String result = null;

        try
        {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            logger.error(e.toString());
        }

        return result;
    }
}
