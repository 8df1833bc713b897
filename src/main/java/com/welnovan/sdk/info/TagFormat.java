package com.welnovan.sdk.info;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.welnovan.sdk.discovery.Util.WELNOVAN_PREFIX;

/**
 * This class is responsible to parse scan-/nfc-data.
 */
class TagFormat {

    /**
     * ENUMERATION
     */
    public enum ScanFormat {
        WELNOVAN,
        EAN,
        QR
    }

    /**
     * REGEX TAGFORMAT
     */
    private static final String REGEX_TAGFORMAT_WELNOVAN = WELNOVAN_PREFIX + " [^\\s]{6} [0-9A-Za-z]{12}";
    /**
     * An optional leading minus followed by digits; PZN codes keep the minus.
     */
    private static final String NUMBER_PATTERN = "^(-?)[0-9]+$";


    private static final String EAN8_PATTERN = "^[0-9]{8}$";
    private static final String EAN13_PATTERN = "^[0-9]{13}$";
    private static final String PZN7_PATTERN = "^-[0-9]{7}$";
    private static final String PZN8_PATTERN = "^-[0-9]{8}$";
    private static final String UPCA_PATTERN = "^[0-9]{12}$";

    /**
     * REPLACE FOR EAN-CODES
     */
    private static final String EAN8_PREFIX = WELNOVAN_PREFIX + " CHXXX";
    private static final String EAN13_PREFIX = WELNOVAN_PREFIX + " CDXXX";
    private static final String PZN7_PREFIX = WELNOVAN_PREFIX + " CEXXX";
    private static final String PZN8_PREFIX = WELNOVAN_PREFIX + " CFXXX";
    private static final String UPCA_PREFIX = WELNOVAN_PREFIX + " CGXXX";
    private static final String NFC_PREFIX = WELNOVAN_PREFIX + " T";

    // CODE LENGTH
    private static final int EAN8_LENGTH = 8;
    private static final int EAN13_LENGTH = 13;
    /**
     * PZN lengths include the leading '-': PZN7 is 1 + 7 = 8 characters and PZN8 is 1 + 8 = 9.
     */
    private static final int PZN7_LENGTH = 8;
    private static final int PZN8_LENGTH = 9;
    private static final int UPCA_LENGTH = 12;


    private static final String EAN8_LIMITER = "XXXXX";
    private static final String PZN7_LIMITER = "XXXXXX";
    private static final String PZN8_LIMITER = "XXXXX";
    /**
     * This int is concatenated as the single character "0".
     */
    private static final int UPCA_LIMITER = 0;

    private static final String PZN_STARTCHAR = "-";


    /**
     * Parse nfc
     * @param nfcData receives data
     * @return parsed nfc data or null
     */
    public static String parseNfcTag(String nfcData) {
        try {

            // Exactly 14 characters are required. For example, "ab123456789012" becomes "welnovan
            // TCXXAB 123456789012", with a 6-character and a 12-character part like a welnovan tag.
            if(nfcData != null && nfcData.length() == 14) {
                return NFC_PREFIX + "CXX" + nfcData.substring(0, 2).toUpperCase() + " " + nfcData.substring(2).toUpperCase() ;

            }

        } catch (Exception ignore) {

        }


        return null;
    }



    /**
     * Parse scanned code.
     * @param scanData receives data
     * @return parsed scan data or null
     */
    public static String parseScannedCode(String scanData) {

        // WELNOVAN tags come back unchanged, EAN-family codes are converted, and everything else
        // yields null.
        TagFormat.ScanFormat format = validateScanFormat(scanData);

        if (format == null) {
            return null;
        }

        String parsed = null;

        if (format == TagFormat.ScanFormat.WELNOVAN) {

            parsed = scanData;

        } else if (format == TagFormat.ScanFormat.EAN) {

            parsed = parseEanCode(scanData);

        }

        if (parsed != null) {

            return parsed;
        }

        return null;
    }


    /**
     * Parse ean/pzn/upc-a code into welnovan format.
     * @param code receives data
     * @return parsed scan data or null
     */
    private static String parseEanCode(final String code) {

        try {

            // The PZN checks must come first, because a PZN7 has the same length (8) as an EAN8.
            // Checked after EAN8, "-1234567" would take the EAN8 branch.
            if (code.length() == PZN7_LENGTH && code.startsWith(PZN_STARTCHAR)) { // -1234567

                // The last digit joins the prefix, and the rest is padded to 12 characters. For
                // example, "-1234567" becomes "welnovan CEXXX7 XXXXXX123456".
                return PZN7_PREFIX + code.substring(code.length() - 1) + " " + PZN7_LIMITER + code.substring(1, code.length() -1);

            } else if (code.length() == PZN8_LENGTH && code.startsWith(PZN_STARTCHAR)) { // -12345678

                // For example, "-12345678" becomes "welnovan CFXXX8 XXXXX1234567".
                return PZN8_PREFIX + code.substring(code.length() - 1) + " " +  PZN8_LIMITER + code.substring(1, code.length() - 1);


            } else if (code.length() == UPCA_LENGTH) { // 123456789012 -> code

                // For example, "123456789012" becomes "welnovan CGXXX2 012345678901".
                return UPCA_PREFIX + code.substring(code.length() - 1) + " " +  UPCA_LIMITER + code.substring(0, (code.length() - 1));


            } else if (code.length() == EAN8_LENGTH) { // 12345678

                // For example, "12345678" becomes "welnovan CHXXX8 XXXXX1234567".
                return EAN8_PREFIX + code.substring(code.length() - 1) + " " +  EAN8_LIMITER + code.substring(0, (code.length() - 1));


            } else if (code.length() == EAN13_LENGTH) { // 1234567890123 -> code

                // Twelve digits remain, so no padding is needed. For example, "1234567890123"
                // becomes "welnovan CDXXX3 123456789012".
                return EAN13_PREFIX + code.substring(code.length() - 1) + " " + code.substring(0, (code.length() - 1));
            }

        } catch (Exception ignore) {

        }

        return null;

    }


    /**
     * Validate scan data for given format.
     *
     * @param scanData received scan data
     * @return determined format
     */
    private static TagFormat.ScanFormat validateScanFormat(final String scanData) {

        if (scanData == null) {
            return null;
        }

        // WELNOVAN
        if (regexMatch(scanData, REGEX_TAGFORMAT_WELNOVAN)) {

            return TagFormat.ScanFormat.WELNOVAN;

        } else { // check for EAN random length formats ..

            // EAN
            // -01234567 -> PZNX7
            // -012345678 -> PZNX8
            // 12345678 -> EAN8
            // 012345678990 -> UPCA
            // 1234567890123 -> EAN13
            if (regexMatch(scanData, NUMBER_PATTERN)) {

                // Accepted forms are 8, 12 or 13 digits, or a minus followed by 7 or 8 digits.
                // Other lengths, such as 10 digits, return null.
                if (regexMatch(scanData, EAN8_PATTERN) || regexMatch(scanData, EAN13_PATTERN) ||
                        regexMatch(scanData, PZN7_PATTERN) || regexMatch(scanData, PZN8_PATTERN) ||
                        regexMatch(scanData, UPCA_PATTERN)) {

                    return TagFormat.ScanFormat.EAN;
                }

            }
        }

        return null;
    }

    /**
     * This uses find(), not matches(). The unanchored welnovan pattern therefore also accepts
     * surrounding text, while the numeric patterns carry their own anchors.
     */
    private static boolean regexMatch(String strToMatchAgainst, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher m = p.matcher(strToMatchAgainst);

        return m.find();
    }
}
