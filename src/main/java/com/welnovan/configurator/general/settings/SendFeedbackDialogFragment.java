/*
 * Shows a form for a client name, description and address, pre-filled from the preferences, and
 * hands the typed values to the application's feedback manager. onAttach must run before
 * onCreateDialog, because it fetches the application and preferences that the dialog reads. The
 * send button checks the address first, so only a valid address closes the dialog.
 */
package com.welnovan.configurator.general.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welnovan.configurator.R;
import com.welnovan.configurator.feedback.Feedback;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.mail.Mail;
import com.welnovan.configurator.preferences.Preferences;

/**
 * Dialog of the drawer's send-feedback item: client name, description and service address go by
 * mail together with the zipped logs. Name and address are pre-filled from the preferences, and
 * FeedbackManager stores what was typed.
 */
public class SendFeedbackDialogFragment extends DialogFragment {

    public static SendFeedbackDialogFragment newInstance() {
        Bundle args = new Bundle();
        // The arguments bundle stays empty; the dialog takes everything it shows from the
        // preferences.
        SendFeedbackDialogFragment fragment = new SendFeedbackDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ConfiguratorApp application;
    private Preferences preferences;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the application context, so attaching under an application that is not
        // ConfiguratorApp throws ClassCastException.
        this.application = (ConfiguratorApp) context.getApplicationContext();
        this.preferences = application.getPreferences();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null root, as the AlertDialog gives the view its parent through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_feedback, null, false);
        EditText clientName = view.findViewById(R.id.feedback_client_name);
        EditText description = view.findViewById(R.id.feedback_description);
        EditText email = view.findViewById(R.id.feedback_email);
        clientName.setText(preferences.getFeedbackClientName());
        email.setText(preferences.getFeedbackEmail());

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.send_feedback_title)
                .setView(view)
                .setPositiveButton(R.string.send_feedback_send, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The send button gets its own listener once shown, so an invalid address keeps the
        // dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Only the address is trimmed, so spaces around it do not fail the check; name and
            // description go out as typed.
            String to = email.getText().toString().trim();
            if (!Mail.isValidEmail(to)) {
                email.setError(getString(R.string.send_feedback_invalid_email));
                return;
            }
            // dismiss runs as soon as send returns, so the dialog closes without waiting on any
            // later result.
            application.getFeedbackManager().send(new Feedback(clientName.getText().toString(), description.getText().toString(), to, true));
            dismiss();
        }));
        return dialog;
    }

}
