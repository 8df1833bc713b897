/*
 * Takes an order code, requests assignment by sending a broadcast, and lists the returned names
 * when onBlukiisAssigned is called. The assign button is enabled only with non-empty text and a
 * network connection. This is checked after every edit and after each result or cloud error. A
 * click shows progress, disables the button and clears the previous result text. View fields are
 * bound only between onCreateView and onDestroyView.
 */
package com.welnovan.configurator.general.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.List;

/**
 * Fragment for assigning blukiis by order code.
 */

public class WelnovanAssignFragment extends FragmentWrapper {

    public static WelnovanAssignFragment newInstance() {
        Bundle args = new Bundle();
        WelnovanAssignFragment fragment = new WelnovanAssignFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private EditText assignNumber;
    private Button assign;
    private ProgressBar progressBar;
    private TextView assignedTitle;
    private TextView assignedList;

    /**
     * After each edit, this re-evaluates whether the assign button may be enabled.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateAssignButton();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BlkiLog.debug("onCreateView");

        final View view = inflater.inflate(R.layout.fragment_welnovan_assign, container, false);

        assignNumber = view.findViewById(R.id.assign_welnovan_orderId);
        assignNumber.addTextChangedListener(textWatcher);

        progressBar = view.findViewById(R.id.assign_welnovan_progress);
        progressBar.setVisibility(View.GONE);

        assign = view.findViewById(R.id.assign_welnovan_btn_assign);
        assign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar stays visible and the button disabled until onBlukiisAssigned
                // or onCloudError runs.
                progressBar.setVisibility(View.VISIBLE);
                v.setEnabled(false);
                String orderCode = assignNumber.getText().toString();

                SoftKeyBoardHandler.hide(context, view);

                Bundle data = new Bundle();
                // The code is sent exactly as typed, without trimming.
                data.putString("com.welnovan.configurator.release.EXTRA_ORDERCODE", orderCode);
                application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_ASSIGN_BLUKIIS", data);

                // Clears the previous result text, but the title keeps its current visibility
                // until the next result arrives.
                assignedTitle.setText("");
                assignedList.setText("");
            }
        });
        // Sets the initial enabled state. It reads only assignNumber and assign, and both are
        // already bound at this point.
        updateAssignButton();

        // The result views stay hidden until the first result arrives.
        assignedTitle = view.findViewById(R.id.welnovan_account_assigned_blukiis_title);
        assignedTitle.setVisibility(View.GONE);

        assignedList = view.findViewById(R.id.welnovan_account_assigned_blukiis_list);
        assignedList.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onBlukiisAssigned(int blukiCount, List<String> welnovanNames) {
        // Ends the progress state from the click and re-checks the button before showing the
        // result.
        progressBar.setVisibility(View.GONE);
        updateAssignButton();
        showAssignedWelnovanList(blukiCount, welnovanNames);
    }

    @Override
    public void onCloudError() {
        // On an error only the progress ends and the button is re-checked. The old result text was
        // already cleared on click.
        progressBar.setVisibility(View.GONE);
        updateAssignButton();
    }

    /**
     * A negative count is shown as 0. With a positive count every name is appended followed by a
     * newline, so a count of 2 with [A, B] gives "A\nB\n". The names list, not the count, decides
     * which lines appear. A count of 0 or less hides the list and ignores the names.
     */
    private void showAssignedWelnovanList(int blukiCount, List<String> welnovanNames) {
        String format = getText(R.string.welnovan_account_assigned_title).toString();
        String title = String.format(format, blukiCount > 0 ? blukiCount : 0);
        assignedTitle.setText(title);
        assignedTitle.setVisibility(View.VISIBLE);

        if (blukiCount > 0) {
            assignedList.setText("");
            for (String welnovan : welnovanNames) {
                assignedList.append(welnovan + "\n");
            }
            assignedList.setVisibility(View.VISIBLE);
        } else {
            assignedList.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while assign is unbound, that is, before onCreateView assigns it or after
     * onDestroyView clears it.
     */
    private void updateAssignButton() {
        if (assign != null) {
            assign.setEnabled(canAssign() && application.getFeatureValidator().hasNetworkConnection());
        }
    }

    /**
     * Any non-empty text counts, including text made only of spaces. An exception gives false.
     */
    private boolean canAssign() {
        boolean result = false;
        try {
            result = assignNumber.getText() != null && !assignNumber.getText().toString().equals("");
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public void onDestroyView() {

        BlkiLog.debug("onDestroyView");
        super.onDestroyView();

        // Drops the view references so the fragment does not keep the destroyed view hierarchy
        // alive.
        assignNumber = null;
        assign = null;
        progressBar = null;
        assignedTitle = null;
        assignedList = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BlkiLog.debug("onResume");
    }

    @Override
    public void onPause() {
        BlkiLog.debug("onPause");
        super.onPause();
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_assign_blukiis;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_assign_blukiis;
    }
}
