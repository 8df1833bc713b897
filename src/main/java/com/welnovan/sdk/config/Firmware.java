/*
 * Parses a firmware version string of three digits, a dot, three digits, an underscore and twelve
 * digits into its numeric parts, a display name, and the beacon type and subtype derived from the
 * first three digits. from() checks the format and returns V_UNKNOWN for anything else. The public
 * constructor path reads the cloud user role to decide whether LONGNAME shows the full string.
 */
package com.welnovan.sdk.config;

import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.logging.BlkiLog;

public class Firmware {

    /**
     * Built with the two-argument constructor, so creating it reads no cloud user role; its name
     * is "000.000" and its numbers are 0.
     */
    public static final Firmware V_UNKNOWN = new Firmware("000.000", false);

    /**
     * End indices are exclusive: base is characters 0 to 2, the dot sits at 3, and version is
     * characters 4 to 6.
     */
    private static final int BASE_START = 0;
    private static final int BASE_END = 3;
    private static final int VERSION_START = BASE_END + 1;
    private static final int VERSION_END = 7;

    public final int BASE;
    public final int VERSION;
    public final String NAME;
    public final String LONGNAME;
    public final WelnovanType TYPE;
    public final WelnovanSubType SUBTYPE;
    public final int INT;

    static Firmware from(String versionName) {
        // Only the full pattern passes, so a bare "123.045" without the suffix yields V_UNKNOWN.
        if (!versionName.matches("^(\\d{3}[.]\\d{3}[_]\\d{12})" +
                "$")) return V_UNKNOWN; // e.g. 000.000_000000000000
        return new Firmware(versionName);
    }

    private Firmware(String versionName) {
        // The admin check runs on every parsed firmware and needs WelnovanController to have a
        // cloud.
        this(versionName, WelnovanCloudUserRole.ADMIN.equals(WelnovanController.getInstance().getCloud().getUserRole()));
    }

    private Firmware(String versionName, boolean isAdmin) {
        NAME = getFirmwareShortString(versionName);
        // Only the admin role sees the full string, including its twelve-digit suffix.
        if (!isAdmin) {
            LONGNAME = NAME;
        } else {
            LONGNAME = versionName; // This is for admins only!
        }

        String baseStr = getFirmwareBaseString(versionName);
        String versionStr = getFirmwareVersionString(versionName);
        BASE = parseInt(baseStr);
        VERSION = parseInt(versionStr);
        TYPE = getType(baseStr);
        SUBTYPE = getSubType(baseStr);
        // For "123.045_" followed by twelve digits, BASE is 123 and VERSION is 45, so INT is
        // 123045. Since VERSION stays below 1000, INT orders versions by base first and then by
        // version.
        INT = BASE*1000 + VERSION;
        BlkiLog.verbose("Firmware (%s) => NAME=%s, LONGNAME=%s, BASE=%d, VERSION=%d, " +
                "TYPE=%s, SUBTYPE=%s, INT=%d", versionName, NAME, LONGNAME, BASE, VERSION, TYPE, SUBTYPE, INT);
    }

    private WelnovanType getType(String baseStr) {
        // The type is always that of the subtype, so the two can never disagree.
        return getSubType(baseStr).getType();
    }

    private WelnovanSubType getSubType(String baseStr) {
        return WelnovanSubType.from(baseStr);
    }

    private String getFirmwareShortString(String versionName) {
        // Characters 0 to 6, for example "123.045".
        return parseString(versionName, BASE_START, VERSION_END);
    }

    private String getFirmwareBaseString(String versionName) {
        return parseString(versionName, BASE_START, BASE_END);
    }

    private String getFirmwareVersionString(String versionName) {
        return parseString(versionName, VERSION_START, VERSION_END);
    }

    private String parseString(String versionName, int from, int to) {
        try {
            if (versionName == null) {
                throw new IllegalArgumentException("versionName is null");
            }
            return versionName.substring(from, to);
        } catch (Exception e) {
            // Fallback
            BlkiLog.error("Parse of Firmware failed. Reason: " + e.getMessage());
            // On failure the fallback "000" parses to 0 and is passed to WelnovanSubType.from().
            return "000";
        }
    }

    private int parseInt(String versionStr) {
        try {
            return Integer.parseInt(versionStr);
        } catch (Exception e) {
            // Fallback
            BlkiLog.error("Parse of Firmware failed. Reason: " + e.getMessage());
            return 0;
        }
    }
}
