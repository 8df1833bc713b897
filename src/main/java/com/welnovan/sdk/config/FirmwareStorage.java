/*
 * Caches firmware images as files in a "firmwares" directory under app storage, which is the
 * external files directory when storage is mounted and internal storage otherwise. Each file is
 * keyed by a Base64 form of its download URL or by a firmware identifier's unique id. getFile
 * looks for the keyed file first, and only on FileDoesNotExist does it ask a DownloadUrlProvider
 * for a URL. It then downloads into a random tmp_-prefixed file and renames that file to the key.
 * For identifiers, the URL comes from a cloud call whose result must be non-null and not expired;
 * downloadFiles prefetches a batch and deleteAllFiles empties the directory.
 */
package com.welnovan.sdk.config;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.appspot.welnovan_info_app_dev.devices.model.FirmwareDownloadData;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.internal.Arg;
import com.welnovan.sdk.internal.Async;
import com.welnovan.sdk.internal.Mirror;
import com.welnovan.sdk.internal.Preconditions;
import com.welnovan.sdk.internal.Utils;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

class FirmwareStorage {
    /**
     * Prefix for in-progress downloads, so a partly written file sits under a different name from
     * the final key until storeFile renames it.
     */
    private static final String TMP_PREFIX = "tmp_";
    private static final String DIRNAME_FIRMWARES = "firmwares";
    private final Context context;

    FirmwareStorage(Context context) {
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    @Nonnull
    File getFile(String url) throws OadException {
        Preconditions.checkNotNull(url, "'url' may not be null");
        // The key is the encoded URL and the provider just returns the URL, so a cached file is
        // served with no network access.
        return getFile(encodeToString(url), () -> url);
    }

    @Nonnull
    File getFile(FirmwareIdentifier firmwareIdentifier) throws OadException {
        Preconditions.checkNotNull(firmwareIdentifier, "'identifier' may not be null");
        // The key is the identifier's unique id; the lambda defers the cloud lookup of the
        // download URL until the cache misses.
        return getFile(
                firmwareIdentifier.getUniqueId(),
                () -> getFirmwareDownloadData(firmwareIdentifier).getDownloadUrl());
    }

    private FirmwareDownloadData getFirmwareDownloadData(FirmwareIdentifier firmwareIdentifier) throws OadException {
        // Mirror.call invokes "getFirmwareDownloadData" by name on the cloud object with the
        // hardware and firmware ids, and Async.await blocks for the result.
        FirmwareDownloadData firmwareDownloadData =
                Async.await(() -> (FirmwareDownloadData) Mirror.call(
                        WelnovanController.getInstance().getCloud(),
                        "getFirmwareDownloadData",
                        Arg.from(firmwareIdentifier.getHardwareId()),
                        Arg.from(firmwareIdentifier.getFirmwareId())));
        if (firmwareDownloadData == null) {
            throw new OadException(OadError.LoadImage.FirmwareStorage.CanNotRetrieveDownloadData);
        }
        // Expiry is compared in epoch milliseconds; an expiry equal to the current time already
        // counts as expired.
        if (firmwareDownloadData.getDownloadExpires() <= System.currentTimeMillis()) {
            throw new OadException(OadError.LoadImage.FirmwareStorage.DownloadUrlIsExpired);
        }
        return firmwareDownloadData;
    }

    private File getFile(String encodedUrl, DownloadUrlProvider downloadUrlProvider) throws OadException {

        // get file by URL
        File file;
        try {
            file = getLocalFile(encodedUrl);
        } catch (OadException e) {
            // Only a missing file leads to a download; any other lookup error, such as
            // CanNotCreateDirectory, is rethrown with the same error code.
            if (!e.getErrorCode().equals(OadError.LoadImage.FirmwareStorage.FileDoesNotExist)) {
                throw new OadException(e.getErrorCode());
            }

            // download, verify and store $file
            String url = downloadUrlProvider.getUrl();
            // Download, then verify, then rename to the key, so the key name only appears after
            // the transfer finished.
            file = storeFile(verifyFile(downloadFile(url)), encodedUrl);
        }

        return file;
    }

    private File verifyFile(File file) throws OadException {
        return file;
    }

    private File downloadFile(String url) throws OadException {
        // The provider may return null, and that is reported as an invalid URL rather than
        // attempting a connection.
        if (url == null) {
            throw new OadException(OadError.LoadImage.FirmwareStorage.FileUrlInvalid);
        }
        return downloadFileFromServer(url);
    }

    private File downloadFileFromServer(String url) throws OadException {
        File file = awaitDownload(url);
        if (file == null) {
            throw new OadException(OadError.LoadImage.FirmwareStorage.CanNotDownloadFile);
        }
        return file;
    }

    private File awaitDownload(final String url) throws OadException {
        // A fresh UUID per download keeps concurrent downloads from writing into the same
        // temporary file.
        final String tempFileName = UUID.randomUUID().toString();
        File fileDir = getFirmwareDirectory();
        BlkiLog.debug("downloadFileFromServer: directory=%s, url=%s", fileDir, url);
        File tmp_file = createFile(fileDir, tempFileName, true);

        // The HTTP copy runs inside Async.await with a 30000 ms limit; an IOException is logged
        // and makes the block return null, which downloadFileFromServer turns into
        // CanNotDownloadFile.
        File file = Async.await(() -> {
            File retVal = null;
            InputStream input = null;
            HttpURLConnection connection = null;

            FileOutputStream output = null;

            try {
                URL refreshedUrl = new URL(url);
                connection = (HttpURLConnection) refreshedUrl.openConnection();
                connection.connect();

                input = connection.getInputStream();
                output = new FileOutputStream(tmp_file);

                byte data[] = new byte[1024];
                int count;
                // Copies in 1024-byte chunks until read returns -1 at end of stream; a read of 0
                // also ends the loop.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }

                retVal = tmp_file;
            } catch (IOException e) {
                BlkiLog.warn(e.getMessage());
            } finally {
                // Both streams and the connection are released whether the copy succeeded or
                // failed.
                Utils.closeQuietly(input);
                Utils.closeQuietly(output);
                Utils.disconnectQuietly(connection);
            }
            return retVal;
        }, 30000L);
        return file;
    }

    private File storeFile(File file, String encodedUrl) throws OadException {
        // rename $file in files directory to $encodedUrl
        File newFile = createFile(getFirmwareDirectory(), encodedUrl, false);
        // renameTo reports failure by returning false; the temporary file is then scheduled for
        // deletion at JVM exit and the rename error is thrown.
        if (!file.renameTo(newFile)) {
            file.deleteOnExit();
            throw new OadException(OadError.LoadImage.FirmwareStorage.CanNotRenameFile);
        }

        return newFile;
    }

    private File createFile(File dirname, String filename, boolean temporary) {
        // Joins the absolute directory path and the name, adding the prefix for temporary files;
        // for example "abc" with temporary true becomes ".../firmwares/tmp_abc".
        File file = new File(dirname.getAbsolutePath() + File.separator +
                (temporary ? TMP_PREFIX : "") + filename);
        return file;
    }

    void deleteAllFiles() throws OadException {
        List<String> localFilenames = getLocalFilenames();
        for (String filename : localFilenames) {
            // Each deletion result is only logged, so a file that fails to delete does not stop
            // the loop.
            BlkiLog.debug("File '%s' was deleted. success=%b", filename, deleteFile(filename));
        }
    }

    private List<String> getLocalFilenames() throws OadException {
        String[] filenames = getFirmwareDirectory().list();
        List<String> list;
        // File.list returns null when the directory cannot be read; null and empty both yield an
        // empty list.
        if (filenames == null || filenames.length == 0) {
            list = new ArrayList<>();
        } else {
            list = Arrays.asList(filenames);
        }
        return list;
    }

    private boolean deleteFile(@Nonnull String filename) throws OadException {
        File file = getLocalFile(filename);
        return file.delete();
    }

    /**
     * Entries are true when getFile succeeds, whether from cache or download, and false for
     * FirmwareStorage error codes; other error codes leave the identifier out of the map.
     */
    Map<FirmwareIdentifier, Boolean> downloadFiles(List<FirmwareIdentifier> firmwareIdentifiers) {
        Map<FirmwareIdentifier, Boolean> results = new HashMap<>();
        for (FirmwareIdentifier firmwareIdentifier : firmwareIdentifiers) {
            try {
                getFile(firmwareIdentifier);
                results.put(firmwareIdentifier, true);
            } catch (OadException e) {
                if (e.getErrorCode() instanceof OadError.LoadImage.FirmwareStorage) {
                    results.put(firmwareIdentifier, false);
                }
            }
        }
        return results;
    }

    private File getLocalStoragePath() {
        File storageFolder;
        if (isExternalStorageWritable()) {
            storageFolder = context.getExternalFilesDir(null);
        } else {
            storageFolder = context.getFilesDir();
        }
        return new File(storageFolder, DIRNAME_FIRMWARES);
    }

    private File getFirmwareDirectory() throws OadException {
        File dirname = getLocalStoragePath();
        // Checking exists first matters because mkdirs returns false for a directory that already
        // exists.
        if (!dirname.exists() && !dirname.mkdirs()) {
            throw new OadException(OadError.LoadImage.FirmwareStorage.CanNotCreateDirectory);
        }

        return dirname;
    }

    private File getLocalFile(String filename) throws OadException {
        File file = createFile(getFirmwareDirectory(), filename, false);
        if (!file.exists()) {
            throw new OadException(OadError.LoadImage.FirmwareStorage.FileDoesNotExist);
        }
        return file;
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String encodeToString(String url) {
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        // '/' would act as a path separator inside the file name, so it is swapped for '_'; for
        // example "a" encodes to "YQ==".
        return Base64.encodeToString(bytes, Base64.DEFAULT).replace('/', '_');
    }

    /**
     * Defers finding the download URL so any network lookup happens only on a cache miss; it may
     * throw OadException.
     */
    private interface DownloadUrlProvider {
        String getUrl() throws OadException;
    }
}
