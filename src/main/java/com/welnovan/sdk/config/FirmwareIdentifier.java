package com.welnovan.sdk.config;

/**
 * Pairs a hardware id with a firmware id and keeps a combined key formed by joining the two with
 * an underscore. Equality and hashing use only the two ids, so two instances with equal ids also
 * share the same unique id. from() copies the cloud config model into this class.
 */
public class FirmwareIdentifier {
    private final String uniqueId;
    private final String hardwareId;
    private final String firmwareId;

    public FirmwareIdentifier(String hardwareId, String firmwareId) {
        this.hardwareId = hardwareId;
        this.firmwareId = firmwareId;
        // With plain string concatenation a null id appears as the text "null", for example
        // "null_abc".
        this.uniqueId = hardwareId + "_" + firmwareId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getHardwareId() {
        return this.hardwareId;
    }

    public String getFirmwareId() {
        return this.firmwareId;
    }

    static FirmwareIdentifier from(com.appspot.welnovan_info_app_dev.config.model.FirmwareIdentifier src) {
        // A null cloud model yields null rather than an instance.
        if (src == null) return null;
        return new FirmwareIdentifier(src.getHardwareId(), src.getFirmwareId());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareIdentifier that = (FirmwareIdentifier) o;

        // Null-aware comparison: two null hardware ids count as equal, while null and non-null do
        // not.
        if (hardwareId != null ? !hardwareId.equals(that.hardwareId) : that.hardwareId != null) return false;
        return firmwareId != null ? firmwareId.equals(that.firmwareId) : that.firmwareId == null;
    }

    @Override
    public int hashCode() {
        // Null ids hash as 0, which stays consistent with equals() treating two nulls as equal.
        int result = hardwareId != null ? hardwareId.hashCode() : 0;
        result = 31 * result + (firmwareId != null ? firmwareId.hashCode() : 0);
        return result;
    }
}
