/*
 * Shows a non-cancelable alert dialog built from intent extras and reports the user's choice to a
 * ResultReceiver passed in the same intent. onCreate first runs checkExtras, which requires the
 * title, text and positive-button extras, and then runs createDialog; the negative button and the
 * edit field appear only when their extras are present. Each exit path calls executeDialogAction
 * with one of the RESULT_* codes, and that method sets the shared answered flag. onStop reads that
 * flag, so a finishing activity that was never answered still sends RESULT_CLOSED, and a dialog
 * that was answered does not send a second result.
 */
package com.welnovan.configurator.general.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovan.configurator.R;
import com.welnovan.sdk.logging.BlkiLog;

public class DialogActivity extends AppCompatActivity {

    private Intent intent;
    /**
     * Set by executeDialogAction before anything is sent, so onStop can tell an answered dialog
     * from one that is ending without a choice.
     */
    private boolean answered = false;

    public static final String EXTRA_DIALOGTITLE =              "EXTRA_DIALOGTITLE";
    public static final String EXTRA_DIALOGTEXT =               "EXTRA_DIALOGTEXT";
    public static final String EXTRA_POSBUTTONTEXT =            "EXTRA_POSBUTTONTEXT";
    public static final String EXTRA_NEGBUTTONTEXT =            "EXTRA_NEGBUTTONTEXT";
    public static final String EXTRA_DIALOGEDIT_TEXT =          "EXTRA_DIALOGEDIT_TEXT";
    public static final String EXTRA_DIALOGEDIT_ISPASSWORD =    "EXTRA_DIALOGEDIT_ISPASSWORD";
    /**
     * Key for the ResultReceiver parcelable; without it, every result is only logged as a warning.
     */
    public static final String EXTRA_RECEIVER =                 "EXTRA_RECEIVER";

    /**
     * Passed as the resultCode argument of ResultReceiver.send, so receivers must compare against
     * these constants.
     */
    public static final int RESULT_CLOSED = -1;
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_OK = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent = getIntent();

            // The Android docs say that calling finish() inside onCreate skips onStop, so when a
            // required extra is missing, no result reaches the receiver.
            if(checkExtras() == true) {

                // Any exception while building the dialog is logged and the activity closes, again
                // without sending a result.
                try {
                    createDialog();
                } catch(Exception e) {
                    BlkiLog.error("Couldn't create Dialog!", e);
                    this.finish();
                }

            } else {
                this.finish();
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
            BlkiLog.info("Dialog closed");
        }
    }

    private void createDialog() {
        // alert Dialog Builder to create Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this, R.style.DialogBox);
        final View view = getLayoutInflater().inflate(R.layout.activity_dialog, null);
        builder.setView(view);

        // set Dialog Text
        TextView dialogText = ((TextView)view.findViewById(R.id.dialogtext));
        dialogText.setText(this.intent.getStringExtra(EXTRA_DIALOGTEXT));

        // set EditText
        final EditText dialogEdit = ((EditText)view.findViewById(R.id.dialogedit));
        // The presence of EXTRA_DIALOGEDIT_TEXT alone decides whether the field is shown, and the
        // password flag only takes effect for a shown field. GONE later tells executeDialogAction
        // not to return the text.
        if(this.intent.hasExtra(EXTRA_DIALOGEDIT_TEXT)) {
            dialogEdit.setText(this.intent.getStringExtra(EXTRA_DIALOGEDIT_TEXT));

            if(this.intent.getBooleanExtra(EXTRA_DIALOGEDIT_ISPASSWORD, false)) {
                dialogEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        } else {
            dialogEdit.setVisibility(View.GONE);
        }

        // disable cancel
        builder.setCancelable(false);

        builder.setTitle(this.intent.getStringExtra(EXTRA_DIALOGTITLE));

        // The result is sent before finish(), so when onStop runs, answered is already true and
        // RESULT_CLOSED is not sent again.
        builder.setPositiveButton(this.intent.getStringExtra(EXTRA_POSBUTTONTEXT), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // action that is executed after positiveButton is pressed
                BlkiLog.info("Dialog action accepted by user");
                executeDialogAction(RESULT_OK, dialogEdit);
                DialogActivity.this.finish();
            }
        });


        // check if negativeButtonText is sended via intent, if true - set dialog to have two buttons
        if(this.intent.hasExtra(EXTRA_NEGBUTTONTEXT) == true) {
            builder.setNegativeButton(this.intent.getStringExtra(EXTRA_NEGBUTTONTEXT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // action that is executed after negativeButton is pressed
                    BlkiLog.info("Dialog action canceled by user - user selected NO");
                    executeDialogAction(RESULT_CANCEL, dialogEdit);
                    DialogActivity.this.finish();
                }
            });

        }

        // create dialog and show it
        builder.show();
    }

    /**
     * answered is set first, so even a missing receiver or a failing send stops onStop from trying
     * again. For closed results, editText is null and the bundle stays empty. Errors are logged
     * here and never rethrown.
     */
    private void executeDialogAction(int action, EditText editText) {
        answered = true;
        try {
            if(this.intent.hasExtra(EXTRA_RECEIVER) == true) {
                ResultReceiver receiver = this.intent.getParcelableExtra(EXTRA_RECEIVER);
                Bundle bundle = new Bundle();

                if(editText!= null && editText.getVisibility() != View.GONE) {
                    bundle.putString(EXTRA_DIALOGEDIT_TEXT, editText.getText().toString());
                }

                receiver.send(action, bundle);
            } else {
                BlkiLog.warn("No Callback defined");
            }

        } catch (Exception e) {
            BlkiLog.error("Couldn't execute dialog action!", e);
        }
    }

    /**
     * super is not called; this method sends RESULT_CLOSED itself and finishes, so onStop skips
     * its own report.
     */
    @Override
    public void onBackPressed() {
        // user has closed dialog by pressing back button

        executeDialogAction(RESULT_CLOSED, null);
        BlkiLog.info("Dialog canceled by user - back button pressed");
        DialogActivity.this.finish();
    }



    /**
     * All three keys are checked and each missing one is logged, rather than stopping at the
     * first. Only presence is checked, so a key that is present with a null value passes.
     */
    boolean checkExtras() {
        boolean extrasValid = true;
        if(this.intent.hasExtra(EXTRA_DIALOGTITLE) == false) {
            BlkiLog.error("Non matching Extras received: %s. Couldn't build Dialog", EXTRA_DIALOGTITLE);
            extrasValid = false;
        }

        if(this.intent.hasExtra(EXTRA_DIALOGTEXT) == false) {
            BlkiLog.error("Non matching Extras received: %s. Couldn't build Dialog", EXTRA_DIALOGTEXT);
            extrasValid = false;
        }

        if(this.intent.hasExtra(EXTRA_POSBUTTONTEXT) == false) {
            BlkiLog.error("Non matching Extras received: %s. Couldn't build Dialog", EXTRA_POSBUTTONTEXT);
            extrasValid = false;
        }
        return extrasValid;
    }
}
