package com.welnovan.sdk.config.datatype;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Base for all types used by configData.
 */
abstract class DataTypeBase {

    // region constants
    private static final int EDDYSTONE_URL_MAX_LEN = 18;

    /**
     * Inclusive bounds shared by the validate() methods of the subclasses.
     */
    static final int CONNECTION_INTERVAL_MIN = 10;
    static final int CONNECTION_INTERVAL_MAX = 4000;
    static final int CONNECTION_LATENCY_MIN = 0;
    static final int CONNECTION_LATENCY_MAX = 499;
    static final int CONNECTION_TIMEOUT_MIN = 100;
    static final int CONNECTION_TIMEOUT_MAX = 32000;
    static final int TXPOWER_MIN = -127;
    static final int TXPOWER_MAX = 5;
    static final int IBEACON_MAJOR_MINOR_MAX = 0xFFFF;
    static final int DAYTIME_HOURS_MAX = 23;
    static final int DAYTIME_MINUTES_MAX = 59;
    static final int ENERGY_SAVE_INTERVAL = 255;
    static final int ENERGY_SAVE_DURATION = 255;

    /**
     * Anchored at both ends and filled with the required character count, so the whole string must
     * be hex of exactly that length.
     */
    private static final String REGEX_HEXSTRING = "^[0-9a-fA-F]{%d}$";
    // endregion

    @Override()
    public String toString() {
        final String json;
        try {
            // Serializes the instance's fields to JSON. On any exception it falls back to
            // Object.toString().
            json = new Gson().toJson(this);
        } catch (final Exception e) {
            // return standard object.toString() if gson() could not create json.
            return super.toString();
        }
        return json;
    }

    /**
     * Tests a and b for equality. Both can be null.
     *
     * @param a          first string to compare. can be null.
     * @param b          second string to compare. can be null.
     * @param ignoreCase specifies if the comparison is case-sensitive.
     * @return true if a and b are equal (both non-null and .equals()), or (a==null && b==null)
     */
    static boolean isEqualString(final String a, final String b, final boolean ignoreCase) {
        boolean equals;
        if (a == null) {
            equals = b == null;
        } else {
            // equals() and equalsIgnoreCase() return false for a null b
            if (ignoreCase) {
                equals = a.equalsIgnoreCase(b);
            } else {
                equals = a.equals(b);
            }
        }
        return equals;
    }

    /**
     * Performs basic hexadecimal string validation
     *
     * @param hexString          string to test. can be null.
     * @param requiredLengthChar required length of the hex-string
     * @return true if the string is valid according to the length specifier. contains also null-check.
     */
    static boolean isValidHexString(final String hexString, final int requiredLengthChar) {
        // A null string is invalid. The length is in characters, so 20 means 10 bytes.
        return hexString != null && hexString.matches(String.format(Locale.ROOT, REGEX_HEXSTRING, requiredLengthChar));
    }

    /**
     * Encodes an url as eddystone url frame, using the eddystone prefix and suffix codings.
     *
     * @param url to encode
     * @return the encoded url as byte array, or null if the url is empty, too long or contains an unsupported character.
     */
    static byte[] eddystoneURLToBytes(final String url) {
        if (url == null) {
            return null;
        }
        final int cleanMask = 0xFF;
        // Fixed 18-byte frame; cnt counts the bytes written so far and is also the length of the
        // result.
        final ByteBuffer bytes = ByteBuffer.wrap(new byte[EDDYSTONE_URL_MAX_LEN]);
        final String startUrl = "http://www.";
        final String startTLS = "https://www.";
        final String startIP = "http://";
        final String startIPS = "https://";
        final String endCom = ".com/";
        final String endOrg = ".org/";
        final String endEdu = ".edu/";
        final String endNet = ".net/";
        final String endInfo = ".info/";
        final String endBiz = ".biz/";
        final String endGov = ".gov/";
        int cnt = 0;
        String str = url;
        boolean found;
        while (!str.isEmpty()) {
            found = false;
            // The check runs before each write, so input that needs a 19th byte returns null
            // instead of overflowing the buffer.
            if (cnt >= EDDYSTONE_URL_MAX_LEN) {
                return null;
            }

            if (cnt == 0) {
                if (str.toLowerCase().startsWith(startUrl)) {
                    bytes.put((byte) (0x00 & cleanMask));
                    str = str.substring(startUrl.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(startTLS)) {
                    bytes.put((byte) (0x01 & cleanMask));
                    str = str.substring(startTLS.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(startIP)) {
                    bytes.put((byte) (0x02 & cleanMask));
                    str = str.substring(startIP.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(startIPS)) {
                    bytes.put((byte) (0x03 & cleanMask));
                    str = str.substring(startIPS.length());
                    found = true;
                } else {
                    // With no known scheme, code 0x02 is written and nothing is consumed, so the
                    // whole input is encoded from the next pass on. found stops that first
                    // character from also being written in this pass.
                    bytes.put((byte) (0x02 & cleanMask));
                    found = true;
                }
            } else {
                // Each suffix with a trailing slash is tested before the same suffix without it,
                // so ".com/" takes the single byte 0x00 rather than 0x07 plus '/'.
                if (str.toLowerCase().startsWith(endCom)) {
                    bytes.put((byte) (0x00 & cleanMask));
                    str = str.substring(endCom.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(endOrg)) {
                    bytes.put((byte) (0x01 & cleanMask));
                    str = str.substring(endOrg.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(endEdu)) {
                    bytes.put((byte) (0x02 & cleanMask));
                    str = str.substring(endEdu.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(endNet)) {
                    bytes.put((byte) (0x03 & cleanMask));
                    str = str.substring(endNet.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(endInfo)) {
                    bytes.put((byte) (0x04 & cleanMask));
                    str = str.substring(endInfo.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(endBiz)) {
                    bytes.put((byte) (0x05 & cleanMask));
                    str = str.substring(endBiz.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(endGov)) {
                    bytes.put((byte) (0x06 & cleanMask));
                    str = str.substring(endGov.length());
                    found = true;
                } else if (str.toLowerCase().startsWith(endCom.substring(0, endCom.length() - 1))) {
                    bytes.put((byte) (0x07 & cleanMask));
                    str = str.substring(endCom.length() - 1);
                    found = true;
                } else if (str.toLowerCase().startsWith(endOrg.substring(0, endOrg.length() - 1))) {
                    bytes.put((byte) (0x08 & cleanMask));
                    str = str.substring(endOrg.length() - 1);
                    found = true;
                } else if (str.toLowerCase().startsWith(endEdu.substring(0, endEdu.length() - 1))) {
                    bytes.put((byte) (0x09 & cleanMask));
                    str = str.substring(endEdu.length() - 1);
                    found = true;
                } else if (str.toLowerCase().startsWith(endNet.substring(0, endNet.length() - 1))) {
                    bytes.put((byte) (0x0A & cleanMask));
                    str = str.substring(endNet.length() - 1);
                    found = true;
                } else if (str.toLowerCase().startsWith(endInfo.substring(0, endInfo.length() - 1))) {
                    bytes.put((byte) (0x0B & cleanMask));
                    str = str.substring(endInfo.length() - 1);
                    found = true;
                } else if (str.toLowerCase().startsWith(endBiz.substring(0, endBiz.length() - 1))) {
                    bytes.put((byte) (0x0C & cleanMask));
                    str = str.substring(endBiz.length() - 1);
                    found = true;
                } else if (str.toLowerCase().startsWith(endGov.substring(0, endGov.length() - 1))) {
                    bytes.put((byte) (0x0D & cleanMask));
                    str = str.substring(endGov.length() - 1);
                    found = true;
                }

            }

            if (!found) { // no coding matched: encode a single character, abort on unsupported ones.
                // Only characters 33 to 126 are accepted; a space, a control character or any
                // non-ASCII character makes the whole URL invalid.
                if (str.charAt(0) > 32 && str.charAt(0) < 127) { // only non-control-chars
                    bytes.put((byte) (str.charAt(0) & cleanMask));
                    str = str.substring(1);
                } else {
                    return null;
                }
            }
            cnt++;
        }

        // Any non-empty input writes at least the scheme byte, so only an empty string ends with
        // cnt 0 and returns null.
        return cnt == 0 ? null : Arrays.copyOf(bytes.array(), cnt);
    }

    /**
     * 0 means no errors. Subclasses return a sum of their own error bits.
     */
    public int validate() {
        return 0;
    }

}
