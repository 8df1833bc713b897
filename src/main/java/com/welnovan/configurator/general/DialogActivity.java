/*
 * Shows a modal AlertDialog built from Intent extras and reports the user's choice through the
 * ResultReceiver passed in EXTRA_RECEIVER. onCreate first checks that the title, text and
 * positive-button extras exist, then builds the dialog; a missing extra or a failed build finishes
 * the activity at once. The buttons, back press and onStop all report through executeDialogAction,
 * which marks the dialog answered so onStop sends RESULT_CLOSED only when nothing else was sent.
 * If an edit-text extra was given, the field's current text is returned in the result Bundle.
 */
package com.welnovan.configurator.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.util.Logger;

public class DialogActivity extends Activity {


    private static final Logger logger = new Logger(DialogActivity.class);

    public static final String EXTRA_RECEIVER = "EXTRA_RECEIVER";
    public static final String EXTRA_DIALOGTITLE = "EXTRA_DIALOGTITLE";
    public static final String EXTRA_DIALOGTEXT = "EXTRA_DIALOGTEXT";
    public static final String EXTRA_DIALOGEDIT_TEXT = "EXTRA_DIALOGEDIT_TEXT";
    public static final String EXTRA_DIALOGEDIT_ISPASSWORD = "EXTRA_DIALOGEDIT_ISPASSWORD";

    public static final String EXTRA_POSBUTTONTEXT = "EXTRA_POSBUTTONTEXT";
    public static final String EXTRA_NEGBUTTONTEXT = "EXTRA_NEGBUTTONTEXT";
    /**
     * These codes are sent through ResultReceiver.send, not setResult; Activity.RESULT_OK is -1,
     * which here means RESULT_CLOSED, so receivers must compare against these constants.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_CLOSED = -1;

    private Intent intent;
    /**
     * Set by the first result sent; stops onStop from sending a second RESULT_CLOSED after a
     * button or back press has already reported.
     */
    private boolean answered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent  = getIntent();

        // All three required extras are checked before any view is touched, so later steps need
        // not handle a missing title, text or positive label.
        if(!checkExtras() ) {
            finish();
            return;
        }

        try {
            createDialog();
        } catch (Exception e) {
            logger.error("Couldnt create Dialog!");
            logger.error(e.toString() + "\n" + Log.getStackTraceString(e));
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Only a dialog that ends unanswered reports RESULT_CLOSED; one that is left open while the
        // user is away still waits for its answer.
        if (isFinishing() && !answered) {
            executeDialogAction(RESULT_CLOSED, null);
            logger.info("Dialog closed");
        }
    }

    private void createDialog () {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogBox);
        View view = getLayoutInflater().inflate(R.layout.activity_dialog, null);
        builder.setView(view);

        TextView dialogText = view.findViewById(R.id.dialogtext);
        dialogText.setText(intent.getStringExtra(EXTRA_DIALOGTEXT));

        final EditText dialogEdit = view.findViewById(R.id.dialogedit);
        // The edit field is shown only when EXTRA_DIALOGEDIT_TEXT is present, even if it is empty;
        // otherwise it is hidden, and that hidden state is what later keeps its text out of the
        // result.
        if (intent.hasExtra(EXTRA_DIALOGEDIT_TEXT)) {
            dialogEdit.setText(intent.getStringExtra(EXTRA_DIALOGEDIT_TEXT));
            if (intent.getBooleanExtra(EXTRA_DIALOGEDIT_ISPASSWORD, false))
                dialogEdit.setInputType(0x00000081); // text input with password variation
        } else {
            dialogEdit.setVisibility(View.GONE);
        }


        // Not cancelable, so taps outside cannot dismiss it without a result; closing goes through
        // a button, the activity's onBackPressed or onStop.
        builder.setCancelable(false);
        builder.setTitle(intent.getStringExtra(EXTRA_DIALOGTITLE));
        builder.setPositiveButton(intent.getStringExtra(EXTRA_POSBUTTONTEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logger.info("Dialog action accepted by user");
                executeDialogAction(RESULT_OK, dialogEdit);
                finish();
            }
        });
        // Without EXTRA_NEGBUTTONTEXT the dialog has only the positive button, and leaving it is
        // reported as RESULT_CLOSED by back press or onStop.
        if (intent.hasExtra(EXTRA_NEGBUTTONTEXT)) {
            builder.setNegativeButton(intent.getStringExtra(EXTRA_NEGBUTTONTEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logger.info("Dialog action canceled by user - user selected NO");
                    executeDialogAction(RESULT_CANCEL, dialogEdit);
                    finish();
                }

            });
        }
        builder.show();
    }

    /**
     * Sends resultCode with a Bundle that holds EXTRA_DIALOGEDIT_TEXT only when a visible edit
     * field is passed; calls with null, such as back or close, send an empty Bundle. A failure
     * while sending is logged and swallowed so the caller still finishes.
     */
    private void executeDialogAction(int resultCode, EditText dialogEdit) {
        answered = true;
        try {
            if (intent.hasExtra(EXTRA_RECEIVER)) {
                ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                Bundle bd = new Bundle();
                if (dialogEdit != null && dialogEdit.getVisibility() != View.GONE) bd.putString(EXTRA_DIALOGEDIT_TEXT, dialogEdit.getText().toString());
                receiver.send(resultCode, bd);
            } else {
                logger.warn("No Callback defined");
            }
        } catch (final Exception e) {
            logger.error ("Couldn't execute dialog action!");
            logger.error(e.toString() + "\n" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onBackPressed() {
        // Reported before finish(); this marks the dialog answered, so the onStop that follows
        // does not send RESULT_CLOSED a second time.
        executeDialogAction(RESULT_CLOSED, null);
        logger.info("Dialog canceled by user - back button pressed");
        finish();
    }

    /**
     * Returns false if any of the title, text or positive-button extras is absent, logging each
     * missing one rather than stopping at the first.
     */
    boolean checkExtras() {
        boolean isOK = true;
        if (!intent.hasExtra(EXTRA_DIALOGTITLE)) {
            logger.error("Non matching Extras received: EXTRA_DIALOGTITLE. Couldn't build Dialog");
            isOK = false;
        }
        if (!intent.hasExtra(EXTRA_DIALOGTEXT)) {
            logger.error("Non matching Extras received: EXTRA_DIALOGTEXT. Couldn't build Dialog");
            isOK = false;
        }
        if (!intent.hasExtra(EXTRA_POSBUTTONTEXT)) {
            logger.error("Non matching Extras received: EXTRA_POSBUTTONTEXT. Couldn't build Dialog");
            isOK = false;
        }
        return isOK;
    }
}
