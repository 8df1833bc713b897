/*
 * Assigns new Blukiis to the cloud account from an order code typed by the user. Pressing assign
 * sends a broadcast that carries the code, shows a progress bar and disables the button.
 * onBlukiisAssigned then shows the count and IDs returned, and onCloudError resets the progress
 * bar and button. onCloudDataChanged refreshes the summary of how many items the cloud list holds.
 * As with the account screen, setContext must precede onCreateView and getTitle.
 */
package com.welnovan.configurator.general;

import android.content.Context;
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
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;

import java.util.List;

/**
 * Fragment for assigning new Blukiis.
 */
public class WelnovanAssignFragment extends FragmentWrapper {

    /**
     * Shared by all instances and by the text watcher through the class name.
     */
    private static final Logger logger = new Logger(WelnovanAssignFragment.class);

    /**
     * Set only by setContext; the click handler and getTitle depend on it.
     */
    private Context mContext;
    private WelnovanCloud mWelnovanCloud;
    private EditText assignNumber;
    private Button assign;
    private ProgressBar progressBar;
    private TextView assignedTitle;
    private TextView assignedSummary;

    /**
     * Shows one assigned ID per line; it is hidden until a result with a positive count arrives.
     */
    private TextView assignedList;

    public WelnovanAssignFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        logger.debug("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_welnovan_assign, container, false);
        // The click handler and showSummary both rely on this instance; the summary is shown
        // immediately below.
        mWelnovanCloud = MainReceiver.getWelnovanCloud();

        assignNumber = (EditText) rootView.findViewById(R.id.assign_welnovan_orderId);
        assignNumber.addTextChangedListener(textWatcher);

        progressBar = (ProgressBar) rootView.findViewById(R.id.assign_welnovan_progress);
        // The progress bar is hidden at start and shown only from a click until a result or error
        // callback.
        progressBar.setVisibility(View.GONE);

        assign = (Button) rootView.findViewById(R.id.assign_welnovan_btn_assign);


        assign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.VISIBLE);
                // The button is re-enabled only by onBlukiisAssigned or onCloudError, and only
                // through canAssign.
                v.setEnabled(false);
                String orderId = assignNumber.getText().toString();
                Util.hideSoftKeyBoard(mContext, rootView);
                // The request is broadcast only when a cloud instance exists; the order code
                // travels in the EXTRA_ORDERCODE extra.
                if (mWelnovanCloud != null) {
                    Bundle extras = new Bundle();
                    extras.putString("com.welnovan.configurator.EXTRA_ORDERCODE", orderId);
                    ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_ASSIGN_BLUKIIS",
                            extras);

                    // Clears the previous result while the request is pending; the views keep
                    // their visibility and are just emptied.
                    assignedTitle.setText("");
                    assignedList.setText("");
                }
            }
        });

        assignedSummary = (TextView) rootView.findViewById(R.id.welnovan_account_assigned_blukiis_count);
        // It is safe to call before the title and list are looked up, because it only touches
        // assignedSummary and the cloud list.
        showSummary();

        assignedTitle = (TextView) rootView.findViewById(R.id.welnovan_account_assigned_blukiis_title);
        // The title and list start hidden and appear with the first result.
        assignedTitle.setVisibility(View.GONE);

        assignedList  = (TextView) rootView.findViewById(R.id.welnovan_account_assigned_blukiis_list);
        assignedList.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onBlukiisAssigned(int assignNumber, List<String> welnovanList) {

        progressBar.setVisibility(View.GONE);
        if (assign != null) {
            assign.setEnabled(canAssign());
        }
        showAssignedWelnovanList(assignNumber, welnovanList);
    }

    @Override
    public void onCloudDataChanged() {
        showSummary();
    }

    /**
     * Only resets the progress bar and button; the last shown result stays on screen.
     */
    @Override
    public void onCloudError() {
        progressBar.setVisibility(View.GONE);
        if (assign != null) {
            assign.setEnabled(canAssign());
        }
    }

    /**
     * Show last list of collected Welnovan ID's.
     */
    private void showAssignedWelnovanList(int assignNumber, List<String> welnovanList){

        // Negative counts are shown as 0; for example, -2 formats the title with 0.
        assignedTitle.setText(String.format(getText(R.string.welnovan_account_assigned_title).toString(),
                                                assignNumber>0 ? assignNumber : 0));
        assignedTitle.setVisibility(View.VISIBLE);


        // The list is shown only for a positive count and is rebuilt from scratch. For example,
        // ["A","B"] becomes "A\nB\n". For a count of 0 or less the list is hidden, whatever
        // welnovanList holds, so welnovanList must be non-null only when the count is positive.
        if(assignNumber > 0) {
            assignedList.setText("");
            for (String welnovanId : welnovanList) {
                assignedList.append(welnovanId + "\n");
            }
            assignedList.setVisibility(View.VISIBLE);
        }
        else{
            assignedList.setVisibility(View.GONE);
        }

    }

    private void showSummary() {
        // The total comes from the size of the cloud's current list, not from the last assignment
        // result.
        String summary = String.format(getText(R.string.welnovan_account_assigned_summary).toString(),
                                    mWelnovanCloud.getWelnovanList().size());

        assignedSummary.setText(summary);
        assignedSummary.setVisibility(View.VISIBLE);
    }
    // Check if there is an order-number to assign Blukiis
    private boolean canAssign(){
        try{
            // Only the empty string is rejected; a single space counts as an order code and
            // enables the button. Any exception returns false.
            if(assignNumber.getText() != null
                && ! assignNumber.getText().toString().equals(""))
            {
                return true;
            }
        }
        catch(Exception e){
        }
        return false;
    }


    /**
     * Attached to the order code field; only afterTextChanged acts, re-checking the assign button.
     */
    TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after){
            WelnovanAssignFragment.logger.info("beforeTextChanged");
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            WelnovanAssignFragment.logger.info("onTextChanged");
        }

        public void afterTextChanged(Editable s) {
            WelnovanAssignFragment.logger.info("afterTextChanged");
            if(assign != null){
                assign.setEnabled(canAssign());
            }
        }
    };

    /**
     * The lifecycle overrides below only log and defer to the superclass.
     */
    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    @Override
    public String getTitle() {
        // Needs setContext to have been called; a null mContext throws here.
        return mContext.getString(R.string.fragment_title_assign_blukiis);
    }

    @Override
    public void setContext(Context context){
        this.mContext = context;
    }
}
