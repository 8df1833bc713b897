/*
 * Runs a firmware update on the device that MainReceiver reports as active, and shows its progress
 * and final result. onViewCreated reads the current and available firmware from the config data,
 * and initControls wires the views. A single button drives RunState: OFF starts an update, UPDATE
 * asks it to stop, DONE pops the back stack. updateWelnovan connects and calls updateFirmware with
 * a listener whose onProgress returns true to cancel the update. onFirmwareUpdateDone sets the
 * final state, and showFinalResult restores the controls and broadcasts a silent synchronization.
 */
package com.welnovan.configurator.general.firmwareupdate;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.configurator.general.radar.WelnovanConnector;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.FirmwareUpdateListener;
import com.welnovan.sdk.config.FirmwareUpdateProgress;
import com.welnovan.sdk.config.FirmwareUpdateStatus;
import com.welnovan.sdk.logging.BlkiLog;

public class UpdateFirmwareFragment extends FragmentWrapper {

    /**
     * OFF means idle or stopping, UPDATE means an update is running, and DONE is reached only
     * after Success.
     */
    private enum RunState {
        OFF,
        UPDATE,
        DONE
    }

    private ConstraintLayout mStateHolder;
    private TextView mStartInfoTitle;
    private TextView mStartInfoText;
    private View mView;
    private TextView mStatusText;
    private ImageView mStatusImage;
    /**
     * Shared by the button, stop() and the listener callbacks; onProgress reads it on every step
     * to decide whether to cancel.
     */
    private RunState mRunState = RunState.OFF;
    private View mProgress;
    private InfoScannerItem mInfoScannerItem;
    private String mSourceFirmware;
    private String mTargetFirmware;
    /**
     * Set by onCloudError and only logged.
     */
    private boolean mCloudSyncFailed;
    private EditText mTargetFirmwareEdit;
    private TextView mTvSourceFirmware;
    private Button mBtnStartUpdate;

    public static UpdateFirmwareFragment newInstance() {
        Bundle args = new Bundle();
        UpdateFirmwareFragment fragment = new UpdateFirmwareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_update_firmware, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;

        mInfoScannerItem = MainReceiver.getActiveInfoScannerItem();
        WelnovanData welnovanData = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(
                mInfoScannerItem.getId()
        );

        // Without config data, both firmware strings keep their field values, which are null on a
        // fresh fragment.
        if (welnovanData != null) {
            WelnovanDataItem itemFw = welnovanData.getWelnovanFirmware();
            // The value reported by the device is preferred, and the cloud value is the fallback.
            mSourceFirmware = (String) ((itemFw.getDeviceValue() != null) ? itemFw.getDeviceValue() : itemFw.getCloudValue());

            mTargetFirmware = welnovanData.getAvailableFirmware().getFirmwareId();
            // Normalized to an empty string, so the edit field and the formatted info text get ""
            // rather than null.
            if (mTargetFirmware == null) mTargetFirmware = "";
        }

        mRunState = RunState.OFF;
        initControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen requests a stop; onProgress also cancels on its own once the view is
        // not visible.
        stop();
    }

    // init the controls
    private void initControls() {
        BlkiLog.debug("initControls");

        WelnovanCloudUserRole userRole = WelnovanController.getInstance().getCloud().getUserRole();
        boolean isAdmin = WelnovanCloudUserRole.ADMIN.equals(userRole);

        mStartInfoTitle = mView.findViewById(R.id.tvStartInfoTitle);
        mStartInfoText = mView.findViewById(R.id.tvStartInfo);
        mStartInfoTitle.setText(R.string.update_firmware_info_start_title);
        mStartInfoText.setText(
                getString(R.string.update_firmware_info_start,
                mInfoScannerItem.getId(),
                mTargetFirmware)
        );

        mStateHolder = mView.findViewById(R.id.stateHolder);
        mStateHolder.setVisibility(View.GONE);
        mProgress = mView.findViewById(R.id.progressBarAll);
        mProgress.setVisibility(View.INVISIBLE);
        mStatusText = mView.findViewById(R.id.tvStatusAll);
        mStatusText.setVisibility(View.GONE);
        mStatusImage = mView.findViewById(R.id.ivStatusAll);
        mStatusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.outline_sync_24));

        mTargetFirmwareEdit = mView.findViewById(R.id.textTargetFirmware);
        mTargetFirmwareEdit.setText(mTargetFirmware);

        mTvSourceFirmware = mView.findViewById(R.id.tvSourceFirmwareValue);
        mTvSourceFirmware.setText(mSourceFirmware);

        // Only admins see the editable target field. Non-admins still send whatever it holds,
        // which is the prefilled available firmware.
        mView.findViewById(R.id.firmwareHolder).setVisibility((isAdmin) ? View.VISIBLE : View.GONE);

        final int enabled_color = ContextCompat.getColor(context, R.color.blki_white);
        mBtnStartUpdate = mView.findViewById(R.id.btnStartUpdate);
        // The compound drawable tint is applied only on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TextViewCompat.setCompoundDrawableTintList(mBtnStartUpdate, ColorStateList.valueOf(enabled_color));
        }
        mBtnStartUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button means start, stop or back, depending on the current RunState.
                switch (mRunState) {
                    case OFF:
                        startUpdate();
                        break;
                    case DONE:
                        goBack();
                        break;
                    case UPDATE:
                    default:
                        stop();
                        break;
                }
            }
        });

    }

    // start the update
    private void startUpdate() {
        // The UI switches to its running look first; updateWelnovan then sets UPDATE.
        mStateHolder.setVisibility(View.VISIBLE);
        mStatusImage.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mBtnStartUpdate.setText(R.string.update_firmware_btn_stop);

        mTargetFirmwareEdit.setEnabled(false);
        mStartInfoTitle.setText(R.string.update_firmware_info_running_title);
        mStartInfoText.setText(
                getString(R.string.update_firmware_info_running,
                mInfoScannerItem.getId(),
                mTargetFirmware)
        );

        updateWelnovan();
    }

    // stop the update
    private void stop() {
        // Only a running update can be stopped. Setting OFF makes the next onProgress return true.
        // The button stays disabled until showFinalResult enables it again.
        if (mRunState.equals(RunState.UPDATE)) {
            BlkiLog.debug("stop update");
            mBtnStartUpdate.setEnabled(false);
            mStatusText.setText(R.string.update_firmware_status_stopping);
            mRunState = RunState.OFF;
        }
    }

    private void goBack() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // synchronize ended
    @Override
    public void onSynchronizeDone(String deviceId) {
        // Only logs; neither the sync result nor the failure flag changes the UI.
        BlkiLog.debug("onSynchronizeDone: runState=%s, syncFailed=%b", mRunState.name(), mCloudSyncFailed);
    }

    // synchronize ended with error
    @Override
    public void onCloudError() {
        BlkiLog.debug("onCloudError");
        mCloudSyncFailed = true;
        onSynchronizeDone(null);
    }

    private void updateWelnovan() {
        // UPDATE is set before connecting, so a stop request during setup still takes effect. If
        // creating the connector fails, the state is reset to OFF and ErrorDeviceInitFailed is
        // shown without calling the SDK.
        mRunState = RunState.UPDATE;
        WelnovanConnector bc;
        try {
            bc = WelnovanConnector.createValidWelnovanConnector(
                    mInfoScannerItem.getDiscoveryData(), application);
        } catch (Exception e) {
            BlkiLog.error("updateWelnovan.error", e);
            mRunState = RunState.OFF;
            showFinalResult(FirmwareUpdateStatus.ErrorDeviceInitFailed);
            return;
        }

        Welnovan welnovan = bc.getWelnovan();
        // The connection timeout comes from an integer resource.
        welnovan.setConnectionTimeout(context.getResources().getInteger(R.integer.default_connection_timeout));

        welnovan.updateFirmware(new FirmwareUpdateListener() {
            @Override
            public void onFirmwareUpdateDone(FirmwareUpdateStatus status) {
                // Only Success moves to DONE, so the button becomes "done" and goes back. Any
                // other status returns to OFF, which allows a retry.
                if (status.equals(FirmwareUpdateStatus.Success)) {
                    mRunState = RunState.DONE;
                } else {
                    mRunState = RunState.OFF;
                }
                showFinalResult(status);
            }

            @Override
            public boolean onProgress(FirmwareUpdateProgress progress, Object data) {
                // Returning true cancels the update once the fragment is no longer visible.
                if (!isVisible()) {
                    BlkiLog.warn("updateFirmware.onProgress: view invisible => cancel");
                    return true;
                }

                BlkiLog.debug("updateFirmware.onProgress: progress=%s, data=%s",
                        progress.name(), String.valueOf(data));

                // The resource name is built from the progress enum name, so PrepareDevice looks
                // up update_firmware_progress_PrepareDevice, formatted with data. Every progress
                // value therefore needs a matching string.
                String mStatus = getString(getResources().getIdentifier(
                    "update_firmware_progress_" + progress.name(), "string", context.getPackageName()), data);

                mStatusText.setVisibility(View.VISIBLE);
                mStatusText.setText(mStatus);

                // The PrepareDevice data is shown as the device's current firmware, and the
                // IdentifyImage data as the target firmware.
                if (progress.equals(FirmwareUpdateProgress.PrepareDevice)) {
                    mSourceFirmware = (String) data;
                    mTvSourceFirmware.setText(mSourceFirmware);
                }

                if (progress.equals(FirmwareUpdateProgress.IdentifyImage)) {
                    mTargetFirmware = (String) data;
                    mTargetFirmwareEdit.setText(mTargetFirmware);

                    mStartInfoTitle.setText(R.string.update_firmware_info_running_title);
                    mStartInfoText.setText(
                            getString(R.string.update_firmware_info_running,
                            mInfoScannerItem.getId(),
                            mTargetFirmware)
                    );
                }

                // true only after stop() has set OFF, which tells the SDK to abort.
                return (mRunState == RunState.OFF);
            }
        }, mTargetFirmwareEdit.getText().toString());
    }

    /**
     * Returns early when the view is not visible, and then no sync broadcast is sent. The values
     * below default to the failure look, and only Success overrides them.
     */
    private void showFinalResult(FirmwareUpdateStatus status) {
        BlkiLog.warn("showFinalResult: status=%s", status);

        if (!isVisible()) {
            BlkiLog.warn("showFinalResult: view is invisible");
            return;
        }

        int statusImage = R.drawable.outline_highlight_off_24;
        int statusColor = R.color.blki_y400;
        int buttonCaption = R.string.update_firmware_btn_start;
        int infoTitle = R.string.update_firmware_info_start_title;
        int infoText = R.string.update_firmware_info_start;

        if (status.equals(FirmwareUpdateStatus.Success)) {
            statusImage = R.drawable.outline_check_circle_24;
            statusColor = R.color.blki_g400;
            buttonCaption = R.string.update_firmware_btn_done;
            infoTitle = R.string.update_firmware_info_done_title;
            infoText = R.string.update_firmware_info_done;
        }

        int mStatus = getResources().getIdentifier(
                "update_firmware_status_" + status.name(),
                "string",
                context.getPackageName()
        );
        // getIdentifier returns 0 when no resource exists, so for example a status with no
        // update_firmware_status_<name> string shows the Undefined text.
        if (mStatus == 0) {
            mStatus = R.string.update_firmware_status_Undefined;
        }

        mStatusText.setText(mStatus);
        mStatusImage.setVisibility(View.VISIBLE);
        mStatusImage.setImageDrawable(ContextCompat.getDrawable(context, statusImage));
        ImageViewCompat.setImageTintList(mStatusImage,
                ColorStateList.valueOf(ContextCompat.getColor(context, statusColor))
        );
        // Enables the button again after stop() disabled it.
        mBtnStartUpdate.setEnabled(true);
        mBtnStartUpdate.setText(buttonCaption);

        mStartInfoTitle.setText(infoTitle);
        mStartInfoText.setText(
                getString(infoText,
                mInfoScannerItem.getId(),
                mTargetFirmware)
        );
        mTargetFirmwareEdit.setEnabled(true);

        mProgress.setVisibility(View.INVISIBLE);

        // trigger a synchronization without showing its status
        Bundle args = new Bundle();
        args.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC_SHOWSTATUS", false);
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", args);
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_update_firmware;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_radar;
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }
}
