package com.welnovan.sdk.config.datatype;

/**
 * Eddystone UID frame data: a 10-byte namespace and a 6-byte instance, both as hex strings.
 */
public final class EddystoneUID extends DataTypeBase {

    private String namespace;
    private String instance;

    /**
     * @return the instance's namespace (20 hex characters).
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @param namespace 20 hex characters.
     */
    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * @return the instance's instance id (12 hex characters).
     */
    public String getInstance() {
        return instance;
    }

    /**
     * @param instance 12 hex characters.
     */
    public void setInstance(final String instance) {
        this.instance = instance;
    }

    /**
     * Same bits as in EventBeaconSettings.validate(): 0x20 unless the namespace is exactly 20 hex
     * characters, 0x40 unless the instance is exactly 12.
     */
    @Override
    public int validate() {

        int flags = 0;

        if (!isValidHexString(namespace, 20)) {
            flags += 0x20;
        }
        if (!isValidHexString(instance, 12)) {
            flags += 0x40;
        }

        return flags;
    }

    /**
     * Namespace and instance compare ignoring case, as hex strings do.
     */
    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (!(otherObject instanceof EddystoneUID)) {
            result = false;
        } else {
            final EddystoneUID otherInstance = (EddystoneUID) otherObject;
            result = isEqualString(this.namespace, otherInstance.getNamespace(), true) &&
                    isEqualString(this.instance, otherInstance.getInstance(), true);
        }
        return result;
    }

}
