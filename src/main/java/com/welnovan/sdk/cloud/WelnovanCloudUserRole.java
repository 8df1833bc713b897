package com.welnovan.sdk.cloud;

public enum WelnovanCloudUserRole {
    UNKNOWN,
    ADMIN;

    /**
     * The role sent with the token; an unknown or null role maps to UNKNOWN.
     */
    public static WelnovanCloudUserRole from(String role) {
        for (WelnovanCloudUserRole value : values()) {
            if (value.name().equalsIgnoreCase(role)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
