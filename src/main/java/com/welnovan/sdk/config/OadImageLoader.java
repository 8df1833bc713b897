/*
 * Finds a firmware file, reads it and turns it into a validated OadImage, reporting the result to
 * the OadResponseListener it was given. The file can be chosen by the firmware a device reports as
 * available, by hardware and firmware id strings, or by URL. All three paths go through loadImage.
 * A null or malformed target, a failed read or a failed validation ends in onError, and success
 * ends in onResponse; both are tagged with the LoadImage stage.
 */
package com.welnovan.sdk.config;

import android.content.Context;

import com.welnovan.sdk.internal.FileUtils;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.io.IOException;

class OadImageLoader {

    private final FirmwareStorage firmwareStorage;
    private final OadResponseListener mListener;

    OadImageLoader(Context context, OadResponseListener listener) {
        firmwareStorage = new FirmwareStorage(context);
        this.mListener = listener;
    }

    void loadByOadDevice(OadDevice deviceFirmware) {
        BlkiLog.debug("loadByOadDevice: deviceFirmware=%s", deviceFirmware.FIRMWARE.NAME);

        FirmwareIdentifier firmware = deviceFirmware.getWelnovanData().getAvailableFirmware();

        if (firmware == null) {
            mListener.onError(FirmwareUpdateProgress.LoadImage, OadError.LoadImage.TargetVersion.CanNotDetermineTargetFirmware);
            return;
        }
        loadByIdentifier(firmware);
    }

    void loadByTarget(String hardwareId, String firmwareId) {
        BlkiLog.debug("loadByVersion: hardwareId=%s, firmwareId=%s", hardwareId, firmwareId);

        if (hardwareId == null || firmwareId == null) {
            mListener.onError(FirmwareUpdateProgress.LoadImage, OadError.LoadImage.TargetVersion.CanNotDetermineTargetFirmware);
            return;
        }

        // A hardware id must be four digits, a dash and three digits, such as "1234-567". A
        // firmware id must be three digits, a dot and three digits, such as "001.002". Any other
        // form is reported as unsupported and is not looked up.
        if (hardwareId.matches("^(\\d{4}[-]\\d{3})$") && firmwareId.matches("^(\\d{3}[.]\\d{3})$")) {

            loadByIdentifier(new FirmwareIdentifier(hardwareId, firmwareId));

        } else {
            mListener.onError(FirmwareUpdateProgress.LoadImage, OadError.LoadImage.TargetVersion.UnsupportedVersionFormat);
        }
    }

    void loadByUrl(String url) {
        BlkiLog.debug("loadByUrl: url=%s", url);

        loadImage(() -> firmwareStorage.getFile(url));
    }

    private void loadByIdentifier(FirmwareIdentifier itemData) {
        loadImage(() -> firmwareStorage.getFile(itemData));
    }

    /**
     * Taking the lookup as a FileProvider lets the URL and identifier paths share one error
     * mapping. An OadException keeps its own error code, while an IOException becomes
     * CanNotReadFile.
     */
    private void loadImage(FileProvider fileProvider) {

        try {

            File file = fileProvider.getFile();

            OadImage firmwareImage = createOadImage(file);

            //load success
            mListener.onResponse(FirmwareUpdateProgress.LoadImage, firmwareImage);

        } catch (OadException e) {
            //return error
            mListener.onError(FirmwareUpdateProgress.LoadImage, e.getErrorCode());

        } catch (IOException e) {
            //return error
            mListener.onError(FirmwareUpdateProgress.LoadImage, OadError.LoadImage.Verify.CanNotReadFile);
        }
    }

    private OadImage createOadImage(File file) throws OadException, IOException {
        return parseOadImage(FileUtils.readFileToByteArray(file));
    }


    /**
     * The returned image has passed header validation but still needs setBlockSize before any of
     * its blocks can be requested.
     */
    private OadImage parseOadImage(byte[] data) throws OadException {

        OadImage result = new OadImage(data);

        if (!result.validate()) {
            BlkiLog.error("parseOadImage: validate image failed");
            throw new OadException(OadError.LoadImage.Verify.CanNotParseFile);
        }

        return result;
    }

    private interface FileProvider {

        File getFile() throws OadException, IOException;
    }

}
