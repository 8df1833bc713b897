/*
 * Error codes of the firmware update steps, grouped by step in nested enums that share the Error
 * marker. OadException and OadResponseListener.onError carry them.
 */
package com.welnovan.sdk.config;

/**
 * The errors of the firmware update steps, one enum per step.
 */
final class OadError {
    /**
     * No instances; the class only groups the enums.
     */
    private OadError() {
    }

    /**
     * Marker type, so a single field or parameter can hold a code from any step's enum.
     */
    interface Error {
    }

    enum PrepareDevice implements Error { General }

    enum IdentifyImage implements Error { General }

    enum TransferImage implements Error { General }

    enum ActivateImage implements Error { General }

    /**
     * LoadImage has three error groups: the target version, verifying the file, and fetching it
     * into storage.
     */
    static final class LoadImage {
        private LoadImage() {
        }

        enum TargetVersion implements Error { CanNotDetermineTargetFirmware, UnsupportedVersionFormat }

        enum Verify implements Error { CanNotReadFile, CanNotParseFile }

        enum FirmwareStorage implements Error {
            CanNotRetrieveDownloadData,
            DownloadUrlIsExpired,
            FileDoesNotExist,
            FileUrlInvalid,
            CanNotDownloadFile,
            CanNotRenameFile,
            CanNotCreateDirectory
        }
    }
}
