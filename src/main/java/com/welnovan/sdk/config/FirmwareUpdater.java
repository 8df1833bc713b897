/*
 * Runs a firmware update over a connection as a chain of callbacks: connect, PrepareDevice,
 * LoadImage, IdentifyImage, TransferImage block by block, then ActivateImage. Before each step,
 * onProgress tells the listener, which may cancel. OadDevice and OadImageLoader both answer
 * through the shared oadResponseListener, whose onResponse starts the next step and whose onError
 * records a status and disconnects. On disconnect, onDisconnected adds a connection status if none
 * was set and calls updateDone. updateDone reports mResultUpdateStatus to the listener and clears
 * mUpdateRunning.
 */
package com.welnovan.sdk.config;

import android.content.Context;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.Arrays;

/**
 * This class updates a Welnovan firmware.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
class FirmwareUpdater {
    private static final boolean TEST_LOAD_IMAGE_ONLY = false;
    /**
     * Reference to the update listener
     */
    private final FirmwareUpdateListener updateListener;
    private final OadDevice oadDevice;
    private final OadImageLoader oadImageLoader;
    private OadImage mOadImage;
    // Undefined means no outcome yet, which lets onDisconnected tell an unexpected drop apart from
    // a disconnect after success, error or cancel.
    private FirmwareUpdateStatus mResultUpdateStatus = FirmwareUpdateStatus.Undefined;
    // Set in runUpdate and cleared only in updateDone, so it spans the whole connect-to-report
    // cycle.
    private boolean mUpdateRunning = false;
    // Null or empty lets the loader ask the device; a valid URL is downloaded directly; anything
    // else is treated as a target firmware id.
    private String mDownloadUrlOrTargetFirmwareId;
    // Block size reported by PrepareDevice, kept until the image is loaded and can take it.
    private int mImageBlockSize;
    /**
     * Listener for OADDevice callbacks
     */
    private final OadResponseListener oadResponseListener = new OadResponseListener() {
        @Override
        public void onResponse(FirmwareUpdateProgress action, Object data) {
            BlkiLog.debug("onResponse: action=%s", action.name());
            // Data types depend on the action: an int block size for PrepareDevice, an OadImage
            // for LoadImage, and the next block index, with -1 at the end, for TransferImage.
            switch (action) {
                case PrepareDevice:
                    onPrepareDevice((int) data);
                    break;
                case LoadImage:
                    onLoadImage((OadImage) data);
                    break;
                case IdentifyImage:
                    onIdentifyImage();
                    break;
                case TransferImage:
                    onTransferImage((int) data);
                    break;
                case ActivateImage:
                    onActivateImage();
                    break;
            }
        }

        @Override
        public void onError(FirmwareUpdateProgress action, OadError.Error error) {
            BlkiLog.error("onError: action=%s error=%s", action.name(), error.toString());
            switch (action) {
                case PrepareDevice:
                    mResultUpdateStatus = FirmwareUpdateStatus.ErrorDeviceInitFailed;
                    break;
                case LoadImage:
                    // LoadImage errors are grouped by error family: TargetVersion means not found,
                    // FirmwareStorage means download failed, and anything else means an invalid
                    // image.
                    if (error instanceof OadError.LoadImage.TargetVersion) {
                        mResultUpdateStatus = FirmwareUpdateStatus.ErrorTargetVersionNotFound;
                    } else if (error instanceof OadError.LoadImage.FirmwareStorage) {
                        mResultUpdateStatus = FirmwareUpdateStatus.ErrorImageDownloadFailed;
                    } else {
                        mResultUpdateStatus = FirmwareUpdateStatus.ErrorImageInvalid;
                    }
                    break;
                case IdentifyImage:
                    mResultUpdateStatus = FirmwareUpdateStatus.ErrorImageInvalid;
                    break;
                case TransferImage:
                case ActivateImage:
                    mResultUpdateStatus = FirmwareUpdateStatus.ErrorImageTransferFailed;
                    break;
                default:
                    mResultUpdateStatus = FirmwareUpdateStatus.Undefined;
                    break;
            }
            // Nothing is reported here; updateDone is reached through onDisconnected, which keeps
            // this status because it is no longer Undefined.
            disconnect();
        }
    };
    private final ConnectionListener onWelnovanConnectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            BlkiLog.debug("onConnected");
            prepareDevice();
        }

        @Override
        public void onDisconnected(DisconnectReason reason) {
            BlkiLog.debug("onDisconnected: reason=%s", reason.name());
            // An existing status wins; only an otherwise unexplained disconnect becomes
            // ErrorConnectionLost for reason Device, or ErrorConnectionFailed for any other
            // reason.
            if (mResultUpdateStatus.equals(FirmwareUpdateStatus.Undefined)) {
                switch (reason) {
                    case Device:
                        mResultUpdateStatus = FirmwareUpdateStatus.ErrorConnectionLost;
                        break;
                    default:
                        mResultUpdateStatus = FirmwareUpdateStatus.ErrorConnectionFailed;
                        break;
                }
            }
            updateDone();
        }
    };

    /**
     * Constructor
     */
    FirmwareUpdater(Welnovan welnovan, Context context, FirmwareUpdateListener updateListener) {
        BlkiLog.debug("FirmwareUpdater: welnovan=" + welnovan.getBluetoothDeviceName());
        oadDevice = new OadDevice(context, welnovan.getBluetoothDevice(), oadResponseListener);
        oadImageLoader = new OadImageLoader(context, oadResponseListener);
        this.updateListener = updateListener;
    }

    void setTargetFirmware(String downloadUrlOrTargetFirmwareId) {
        mDownloadUrlOrTargetFirmwareId = downloadUrlOrTargetFirmwareId;
    }

    void runUpdate() {
        BlkiLog.debug("update");
        // A second call while a run is active gets ErrorUpdateRunning at once, leaving the running
        // update's state untouched.
        if (mUpdateRunning) {
            updateListener.onFirmwareUpdateDone(FirmwareUpdateStatus.ErrorUpdateRunning);
            return;
        }

        // A device that is already ready counts as ErrorConnected and is reported without
        // connecting or setting mUpdateRunning.
        if (oadDevice.isReady()) {
            mResultUpdateStatus = FirmwareUpdateStatus.ErrorConnected;
            updateDone();
            return;
        }

        // Reset before connecting so a status left from a previous run cannot block onDisconnected
        // from recording a connection error.
        mResultUpdateStatus = FirmwareUpdateStatus.Undefined;
        mUpdateRunning = true;
        if (!onProgress(FirmwareUpdateProgress.ConnectDevice, null)) {
            oadDevice.connect(onWelnovanConnectionListener);
        }
    }

    private void disconnect() {
        oadDevice.disconnect();
    }

    private void updateDone() {
        BlkiLog.debug("updateDone: status=%s", mResultUpdateStatus.name());
        if (mResultUpdateStatus.equals(FirmwareUpdateStatus.Undefined)) {
            BlkiLog.error("status is undefined");
        }
        // Only on success, and only if device data and image are both present, is the new image
        // version written into the device's firmware value.
        if (mResultUpdateStatus.equals(FirmwareUpdateStatus.Success)
                && oadDevice != null
                && oadDevice.getWelnovanData() != null
                && mOadImage != null) {
            BlkiLog.debug("updateDone: update welnovanData.firmware=%s", mOadImage.getVersion());
            oadDevice.getWelnovanData().getWelnovanFirmware().setDeviceValue(mOadImage.getVersion(), true);
        }
        // Cleared before notifying, so the listener can start a new run from inside its callback
        // without getting ErrorUpdateRunning.
        mUpdateRunning = false;
        updateListener.onFirmwareUpdateDone(mResultUpdateStatus);
    }

    /**
     * Callback before every update action. Allows starting alternative action or breaking process
     *
     * @return true if alternative action started or process break needed.
     */
    private boolean onProgress(FirmwareUpdateProgress action, Object data) {
        boolean override = updateListener.onProgress(action, data);
        BlkiLog.debug("onProgress: %s", action.name());

        // break process
        if (override) {
            BlkiLog.warn("onProgress canceled");
            // A cancel at ConnectDevice finishes at once because nothing is connected; a cancel at
            // later steps disconnects and lets onDisconnected report Canceled.
            if (action == FirmwareUpdateProgress.ConnectDevice) {
                mResultUpdateStatus = FirmwareUpdateStatus.Canceled;
                updateDone();
            } else {
                mResultUpdateStatus = FirmwareUpdateStatus.Canceled;
                disconnect();
            }
        }

        return override;
    }

    private void prepareDevice() {
        if (!onProgress(FirmwareUpdateProgress.PrepareDevice, oadDevice.FIRMWARE.NAME)) {
            oadDevice.prepareDevice();
        }
    }

    private void onPrepareDevice(int imageBlockSize) {
        BlkiLog.debug("onPrepareDevice: blockSize=%d", imageBlockSize);
        mImageBlockSize = imageBlockSize;

        loadImage();
    }

    private void loadImage() {
        if (onProgress(FirmwareUpdateProgress.LoadImage, null))
            return;

        if (mDownloadUrlOrTargetFirmwareId == null || mDownloadUrlOrTargetFirmwareId.isEmpty()) {
            oadImageLoader.loadByOadDevice(oadDevice);
        } else if (Util.isValidUrl(mDownloadUrlOrTargetFirmwareId)) {
            oadImageLoader.loadByUrl(mDownloadUrlOrTargetFirmwareId);
        } else {
            // A target id alone is not enough; the hardware id comes from the device's available
            // firmware, and without it the error goes through the shared listener, giving
            // ErrorTargetVersionNotFound.
            FirmwareIdentifier firmwareIdentifier = oadDevice.getWelnovanData().getAvailableFirmware();
            if (firmwareIdentifier == null) {
                oadResponseListener.onError(FirmwareUpdateProgress.LoadImage,
                        OadError.LoadImage.TargetVersion.CanNotDetermineTargetFirmware);
                return;
            }
            oadImageLoader.loadByTarget(firmwareIdentifier.getHardwareId(), mDownloadUrlOrTargetFirmwareId);
        }
    }

    private void onLoadImage(OadImage response) {
        BlkiLog.debug("onLoadImage successful");
        mOadImage = response;
        // The block size has to be set here, before getBlockCount or getBlockDataForTransfer are
        // used during transfer.
        mOadImage.setBlockSize(mImageBlockSize);

        identifyImage();
    }

    private void identifyImage() {
        if (!onProgress(FirmwareUpdateProgress.IdentifyImage, mOadImage.getVersion())) {
            oadDevice.identifyImage(mOadImage.getHeaderForImageNotify());
        }
    }

    private void onIdentifyImage() {
        BlkiLog.debug("onIdentifyImage successful");
        transferImage();
    }

    private void transferImage() {
        if (!onProgress(FirmwareUpdateProgress.TransferImage, 0)) {
            BlkiLog.debug("transferImage raw data=%s", Util.dataToHexString(
                    Arrays.copyOfRange(mOadImage.getRawImageData(), 0, 500)));
            // The first transfer call sends no block data; later blocks are sent when
            // onTransferImage delivers the next index.
            oadDevice.transferImage(null);
        }
    }

    private void transferImage(int nextBlockIndex) {
        // Integer percentage of blocks sent; for example block 50 of 200 gives 50 * 100 / 200 =
        // 25.
        int progress = nextBlockIndex * 100 / mOadImage.getBlockCount();
        BlkiLog.debug("transferImage for next block: %d of %d => %d%%", nextBlockIndex, mOadImage.getBlockCount(), progress);
        if (!onProgress(FirmwareUpdateProgress.TransferImage, progress)) {
            byte[] data = mOadImage.getBlockDataForTransfer(nextBlockIndex);
            BlkiLog.debug("transferImage for next block: data=%s", Util.dataToHexString(Arrays.copyOfRange(data, 0, 30)));
            oadDevice.transferImage(data);
        }
    }

    private void onTransferImage(int nextBlockIndex) {
        // -1 marks that every block was sent; a final 100% progress event then comes before
        // activation.
        if (nextBlockIndex != -1) {
            // transfer next block
            transferImage(nextBlockIndex);
        } else {
            BlkiLog.debug("onTransferImage successful");
            if (!onProgress(FirmwareUpdateProgress.TransferImage, 100)) {
                activateImage();
            }
        }
    }

    private void activateImage() {
        if (!onProgress(FirmwareUpdateProgress.ActivateImage, null)) {
            oadDevice.activateImage();
        }
    }

    private void onActivateImage() {
        BlkiLog.debug("onActivateImage successful");
        // Success is set before disconnecting so onDisconnected keeps it and updateDone records
        // the new version.
        mResultUpdateStatus = FirmwareUpdateStatus.Success;
        disconnect();
    }
}
