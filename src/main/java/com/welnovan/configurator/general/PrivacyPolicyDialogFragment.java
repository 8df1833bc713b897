package com.welnovan.configurator.general;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.welnovan.configurator.R;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;

/**
 * Shown by MainActivity when the stored privacy policy revision differs from the bundled one. Only
 * its OK button stores the new revision, so closing it any other way brings it back the next time
 * MainActivity is created.
 */
public class PrivacyPolicyDialogFragment extends DialogFragment {
    public PrivacyPolicyDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // fetch custom dialog layout and utilize the miniature webview
        // inside it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton(
                // callback for dialog when the consent button
                // from the dialog is hit, we set the revision
                // field to current
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // Stores the same resource value MainActivity compares against, so both
                        // must keep reading R.integer.privacy_policy_revision.
                        SharedPreferencesEditor prefs = new SharedPreferencesEditor();
                        prefs.setPrivacyPolicyRevision(
                                getActivity().getResources().getInteger(
                                        R.integer.privacy_policy_revision));
                    }
                });
        // load dialog from fragment_privacy_policy.xml, its webview is later
        // enlarged
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_privacy_policy, null, false);
        final WebView wv1 = (WebView) layout.findViewById(R.id.webview);
        wv1.loadUrl("file:///android_asset/privacy-policy-configurator.html");
        // button for viewing the content extensively in fullscreen
        Button readMore = (Button) layout.findViewById(R.id.read_more);
        readMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // get webview to view
                wv1.setVisibility(View.VISIBLE);
                // get DialogFragment and expand it
                android.app.Dialog main_dialog = getDialog();
                main_dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                // negate translucency of window
                main_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        });
        builder.setView(layout);
        AlertDialog dialog = builder.create();
        // remove title from the alert dialog
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
