/*
 * Shows the privacy policy as a modal dialog whose OK button stores this build's policy revision
 * in Preferences. The dialog opens compact with a read-more button. Tapping it reveals the WebView
 * and enlarges the window to fill the screen with a white background. Preferences are captured in
 * onAttach, which runs before onCreateDialog.
 */
package com.welnovan.configurator.general.terms;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.preferences.Preferences;

public class PrivacyPolicyDialogFragment extends DialogFragment {

    public static PrivacyPolicyDialogFragment newInstance() {
        Bundle args = new Bundle();
        PrivacyPolicyDialogFragment fragment = new PrivacyPolicyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ConfiguratorApp application;
    private Preferences preferences;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.application = (ConfiguratorApp) context.getApplicationContext();
        this.preferences = application.getPreferences();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
                    // The value stored on OK comes from R.integer.privacy_policy_revision, so
                    // acceptance is tied to the number in this build's resources; the admin tools
                    // screen can set it back to 0.
                    preferences.setPrivacyPolicyRevision(getActivity().getResources().getInteger(R.integer.privacy_policy_revision));
                });

        // The parent is null because the AlertDialog provides the container through setView below.
        View privacyPolicy = getActivity().getLayoutInflater().inflate(R.layout.fragment_privacy_policy, null, false);

        WebView webView = privacyPolicy.findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/shared/policies/en/configurator.html");

        Button readMore = privacyPolicy.findViewById(R.id.read_more);
        readMore.setOnClickListener(v -> {
            webView.setVisibility(View.VISIBLE);
            Dialog dialog = getDialog();
            // getDialog() is read when the button is clicked and returns the dialog built below.
            // Resizing and repainting happen only after the user asks for the full text.
            dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
        });

        builder.setView(privacyPolicy);
        AlertDialog dialog = builder.create();
        // requestFeature has to run before the window content is installed, so it is called right
        // after create() and before the dialog is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
