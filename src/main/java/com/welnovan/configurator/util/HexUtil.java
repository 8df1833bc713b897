/*
 * Provides byte-array helpers: random bytes from SecureRandom, zero padding to a block multiple
 * and trimming of trailing zeros, and conversion between bytes and uppercase hex text.
 * getRandomString chains random bytes into hex, so its result has twice as many characters as the
 * requested byte length.
 */
package com.welnovan.configurator.util;

import java.security.SecureRandom;
import java.util.Arrays;

public class HexUtil {
    public static byte[] getRandomBytes(int length){
        if(length <=0)
            throw new IllegalArgumentException("Length must be greater 0");

        byte[] nonce = new byte[length];
        SecureRandom newrandom = new SecureRandom();
        newrandom.nextBytes(nonce);
        return nonce;
    }

    public static byte[] fillByteArrayWithZeroBytes(byte[] byteArray, int blockSize) {

        // A null input counts as empty and yields one block of zeros.
        int byteArrayOriginalLength = (byteArray == null) ? 0 : byteArray.length;

        // complete to next multiple of blockSize
        int byteArrayNewLength = blockSize;
        // Rounds up to a multiple of blockSize, but never below one block: with block 16, lengths
        // 0 and 16 give 16 and length 17 gives 32. blockSize must be positive, or the loop never
        // ends for non-empty input.
        while (byteArrayNewLength < byteArrayOriginalLength) {
            byteArrayNewLength += blockSize;
        }

        byte[] resutlArray = new byte[byteArrayNewLength];

        for (int i = 0; i < byteArrayNewLength; i++) {
            if (i < byteArrayOriginalLength) {
                resutlArray[i] = byteArray[i];
            } else {
                resutlArray[i] = (byte) 0x00;
            }
        }

        return resutlArray;
    }

    public static byte[] removeZeroBytes(byte[] withZeroBytes) {
        int size = withZeroBytes.length;

        // Strips every trailing zero byte, including zeros that belong to the data, so an all-zero
        // array becomes empty.
        while ((size > 0) && (withZeroBytes[size - 1] == (byte) 0x00)) {
            size -= 1;
        }

        byte[] resultBytes = Arrays.copyOfRange(withZeroBytes, 0, size);

        return resultBytes;
    }

    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        final StringBuilder result = new StringBuilder(bytes.length*2);
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from printing sign-extended, e.g. -1 becomes
            // "FF".
            result.append(String.format("%02X", (0xff & b)));
        }

        return result.toString();
    }

    public static byte[] stringToBytes( String str ) {
        int len = str.length();

        byte[] data = new byte[len / 2];

        // The input must have even length, because an odd length makes charAt(i+1) throw on the
        // last pair. For example, "A5" gives (10 << 4) + 5 = 165, which is stored as byte -91.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }

        return data;
    }

    public static String getRandomString(int length)
    {
        byte[] random = getRandomBytes(length);
        String randomC = bytesToString(random);
        return  randomC;
    }
}
