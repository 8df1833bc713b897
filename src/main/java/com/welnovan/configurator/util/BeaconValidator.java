/*
 * Checks whether a beacon ID matches a fixed prefix followed by exactly twelve hex digits; null
 * gives false.
 */
package com.welnovan.configurator.util;

public class BeaconValidator {

    private static final String WELNOVAN_BEACON_PATTERN = "^welnovan BXXXXX ([A-Fa-f0-9]{12}?)$";

    public static boolean isValidId(String beaconId) {
        return (beaconId != null) && (beaconId.matches(WELNOVAN_BEACON_PATTERN));
    }
}
