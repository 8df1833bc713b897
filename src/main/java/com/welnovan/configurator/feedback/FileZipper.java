/*
 * Packs files into a zip archive in the app cache directory, named with a condensed timestamp.
 * zipFileList writes every given file as its own entry into a logs_ archive, while zipFile writes
 * one file into a monitorLogs_ archive and returns null if writing fails. Both copy data through a
 * 1 KB buffer.
 */
package com.welnovan.configurator.feedback;

import android.content.Context;

import com.welnovan.configurator.util.TimeUtil;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class FileZipper {

    private final Context context;

    public FileZipper(Context context) {
        this.context = context;
    }

    public File zipFileList(File... files) {
        byte[] buffer = new byte[1024];
        String zipName = "logs_" + TimeUtil.getDateTimeCondensed() + ".zip";
        File cacheDir = context.getCacheDir();
        File zipFile = new File(cacheDir, zipName);
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (File file : files) {
                // Entries use the bare file name, so two files with the same name make
                // putNextEntry throw a ZipException, which the catch below logs.
                ZipEntry ze = new ZipEntry(file.getName());
                // putNextEntry closes the previous entry, so only the last entry needs the
                // explicit closeEntry after the loop.
                zos.putNextEntry(ze);
                try (FileInputStream fis = new FileInputStream(file)) {
                    int length;
                    // read returns -1 at end of stream; until then each chunk of up to 1024 bytes
                    // is copied into the current entry.
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }
            }
            zos.closeEntry();
            zos.close();
        } catch (IOException e) {
            BlkiLog.error("Error zipping log files", e);
        }
        return zipFile;
    }

    public File zipFile(File file) {
        byte[] buffer = new byte[1024];
        String zipName = "monitorLogs_" + TimeUtil.getDateTimeCondensed() + ".zip";
        File cacheDir = context.getCacheDir();
        File zipFile = new File(cacheDir, zipName);
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            ZipEntry ze = new ZipEntry(file.getName());
            zos.putNextEntry(ze);

            try (FileInputStream fis = new FileInputStream(file)) {
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
            }

            zos.closeEntry();
            zos.close();
        } catch (IOException e) {
            BlkiLog.error("Error zipping log file", e);
            // Callers must check for null here, because the IOException itself is only logged.
            return null;
        }
        return zipFile;
    }

}
