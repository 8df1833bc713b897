/*
 * Reads a whole file into one byte array.
 */
package com.welnovan.sdk.internal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() {
    }

    public static byte[] readFileToByteArray(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Sized from the current length; readFully throws EOFException if the file yields
            // fewer bytes.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        }
    }
}
