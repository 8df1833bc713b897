/*
 * Holds one configuration value in two copies: the value last set for the device and the value
 * last received from the cloud. It tracks whether the device copy has a pending change and when
 * that change happened. setDeviceValue flags changes and notifies the listener; syncModifiedValue
 * or a cloud write clears the flag. Values travel as strings through valueAsString and
 * valueOfString, where Booleans become 1 or 0 and Strings are encrypted when the item is marked
 * encrypted. After deserialization, correctValueTypes restores the transient class and converts
 * the loosely typed values that Gson produced.
 */
package com.welnovan.sdk.config;

import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.gson.internal.LinkedTreeMap;

import java.util.UUID;

@SuppressWarnings("unused")
public final class WelnovanDataItem<T> {

    // region DECLARATIONS
    /**
     * Id of the value.
     */
    private String id;
    /**
     * Type of the value as String. This is used for serialization/deserialization.
     */
    private String valueTypeAsString;
    /**
     * The value type.
     */
    private transient Class<T> valueType;
    /**
     * The device value.
     */
    private T deviceValue;
    /**
     * The cloud value.
     */
    private T cloudValue;
    /**
     * Flag indicating if the device value has been modified.
     */
    private boolean modified;
    /**
     * The timestamp of the last modification.
     */
    private long lastModified;
    /**
     * The OnModifiedListener.
     */
    private transient OnModifiedListener modifiedListener;
    /**
     * Flag indicating if the value should be handled in the cloud.
     */
    private boolean cloudSupported;
    /**
     * Flag indicating if the value should be encrypted.
     */
    private boolean encrypted;
    // endregion

    private WelnovanDataItem() {
    }

    // region LISTENER
    interface OnModifiedListener {
        /**
         * Called from setDeviceValue each time it marks the item modified, after the flag and
         * timestamp have been set.
         */
        void onModified();
    }

    void setModifiedListener(OnModifiedListener onModifiedListener) {
        this.modifiedListener = onModifiedListener;
    }
    // endregion

    // region CONSTRUCTORS
    WelnovanDataItem(String id, Class<T> valueType) {
        // valueTypeAsString keeps the class name so correctValueTypes can restore the transient
        // valueType later. This constructor leaves cloudSupported and encrypted false.
        this.id = id;
        this.valueType = valueType;
        this.valueTypeAsString = valueType.getName();
    }

    WelnovanDataItem(String id, Class<T> valueType, boolean cloudSupported, boolean encrypted) {
        this.id = id;
        this.valueType = valueType;
        this.valueTypeAsString = valueType.getName();
        this.cloudSupported = cloudSupported;
        this.encrypted = encrypted;
    }
    // endregion

    // region GETTER
    String getId() {
        return id;
    }

    String getModifiedValueAsString() {
        // Returns null unless the item is modified and has a device value. The class is loaded
        // from the stored name, so this works even when valueType was not restored. Any failure is
        // logged and null is returned.
        if (modified != false && deviceValue != null) {
            try {
                return valueAsString(deviceValue, Class.forName(valueTypeAsString));
            } catch (Exception e) {
                BlkiLog.error(e.toString());
            }
        }
        return null;
    }

    <FT> String getModifiedValueAsString(String fieldName) throws Exception {
        if (modified != false && deviceValue != null) {
            // Formats a single field of the device value using that field's runtime class. Unlike
            // the other overload, this one catches nothing and lets exceptions reach the caller.
            Object modifiedField = Util.getField(deviceValue, fieldName);
            if (modifiedField != null) {
                return valueAsString(modifiedField, modifiedField.getClass());
            }
        }
        return null;
    }
    // endregion

    // region SETTER
    void clearCloudValue() {
        this.cloudValue = null;
    }

    void setCloudValueFromString(String value) {
        try {
            // A parse failure, such as "abc" for an Integer item, is logged, and the previous
            // cloud value stays in place.
            this.cloudValue = valueOfString(value, (Class<T>) Class.forName(this.valueTypeAsString));
        } catch (Exception e) {
            BlkiLog.error(e.toString());
        }
    }

    <FT> void setCloudValueFromString(String value, String fieldName, Class<FT> fieldType) throws Exception {
        // For a field type that valueOfString does not handle, this is null, and null is then
        // written into the field.
        Object fieldValue = valueOfString(value, fieldType);
        if (cloudValue == null) {
            // Creates an empty instance of the item's type when there is no cloud value yet, so
            // fields can be filled in one at a time.
            cloudValue = (T) Util.createInstance(valueType.getName(),
                    null, null);
        }

        if (cloudValue != null) {
            Util.setField(cloudValue, fieldName, fieldValue);
        }
        // Receiving a cloud value discards any pending modification and its timestamp.
        modified = false;
        lastModified = 0;
    }

    void setDeviceValue(T value, boolean isModified) {
        // Encrypts first, so both the comparisons below and the stored value use the encrypted
        // form.
        value = this.encryptIfNeeded(value);
        if (isModified == true && value != null) {
            // Marks the item modified if the new value differs from either the device copy or the
            // cloud copy. If it equals both, the flag is left as it was and the listener is not
            // called.
            if (!isEqual(deviceValue, value) || !isEqual(cloudValue, value)) {
                modified = true;
                lastModified = System.currentTimeMillis();
                if (modifiedListener != null) {
                    modifiedListener.onModified();
                }
            }
        } else {
            // A non-modifying write, or a null value, clears the flag and timestamp. The value is
            // stored in both branches.
            modified = false;
            lastModified = 0;
        }
        this.deviceValue = value;
    }
    // endregion

    // region OTHER
    void correctValueTypes() {
        // After deserialization valueType is null because it is transient. It is reloaded from the
        // stored name, and if that class cannot be loaded, both values are left unconverted.
        if (valueType == null) {
            try {
                valueType = (Class<T>) Class.forName(valueTypeAsString);
            } catch (Exception e) {
                return;
            }
        }
        deviceValue = (T) convertValueType(valueType, deviceValue);
        cloudValue = (T) convertValueType(valueType, cloudValue);
    }

    /**
     * Copies the device value into the cloud copy, treating the pending change as delivered.
     * lastModified is kept.
     */
    void syncModifiedValue() {
        if (modified != false) {
            cloudValue = deviceValue;
            modified = false;
        }
    }

    /**
     * Clears only the flag; lastModified still holds the time of the last change.
     */
    void resetModified() {
        modified = false;
    }
    // endregion

    // region GETTER
    long getLastModified() {
        return lastModified;
    }
    // endregion

    // region HELPER
    private Object convertValueType(Class<T> valueType, Object value) {
        // Gson parses an untyped nested object into a LinkedTreeMap. Only classes whose name
        // contains the datatype package are rebuilt from that map.
        if (value instanceof LinkedTreeMap && valueType.getName().contains("com.welnovan.sdk.config.datatype")) {
            return mapToDataObject(valueType, (LinkedTreeMap<String, Object>) value);
        } else if (value instanceof Double) {
            switch (valueType.getSimpleName()) {
                case "short":
                case "Short":
                    return ((Double) value).shortValue();
                case "int":
                case "Integer":
                    return ((Double) value).intValue();
            }
        } else if (value instanceof String) {
            switch (valueType.getSimpleName()) {
                case "UUID":
                    // UUID.fromString throws on a malformed string. Strings headed for any other
                    // type pass through unchanged.
                    return UUID.fromString(String.valueOf(value));
            }
        }
        return value;
    }

    private T mapToDataObject(Class<T> dataClass, LinkedTreeMap<String, Object> fieldMap) {
        // Each map key is matched to a field of a new instance, and its value is converted
        // recursively using that field's type. A key that fails is logged and skipped, so that
        // field keeps the value the new instance gave it.
        T instance = (T) Util.createInstance(dataClass.getName(), null, null);
        Class<?> fieldType;
        for (String key : fieldMap.keySet()) {
            try {
                fieldType = Util.getFieldType(instance, key);
                Util.setField(instance, key, convertValueType((Class<T>) fieldType, fieldMap.get(key)));
            } catch (Exception e) {
                BlkiLog.error("mapToDataObject.error: " + e.getMessage());
            }
        }
        return instance;
    }

    private <TT> TT valueOfString(String value, Class<TT> valueType) {
        if (value != null && valueType != null) {
            switch (valueType.getSimpleName()) {
                case "Integer":
                    return (TT) Integer.valueOf(value);
                case "Short":
                    return (TT) Short.valueOf(value);
                case "Boolean":
                    // Only "1" reads as true; "0", "true" and any other text read as false. This
                    // matches valueAsString, which writes 1 or 0.
                    return (TT) Boolean.valueOf(value.equals("1"));
                case "String":
                    // Incoming plain strings are encrypted here, so they are stored in the same
                    // form as values passed to setDeviceValue.
                    return (TT) encryptIfNeeded((T) value);
                case "UUID":
                    return (TT) UUID.fromString(Util.hexStringToUUIDString(value));
            }
        }
        // Returns null for null input and for any type not listed, such as Long.
        return null;
    }

    private <ST> String valueAsString(ST value, Class<?> valueType) {
        if (value != null && valueType != null) {
            switch (valueType.getSimpleName()) {
                case "Integer":
                case "Short":
                    return String.valueOf(value);
                case "Boolean":
                    return ((Boolean) value) ? "1" : "0";
                case "String":
                    // Stored strings are decrypted before they leave as text.
                    return (String) decryptIfNeeded((T) value);
                case "UUID":
                    return Util.UUIDtoHexString((UUID) value);
            }
        }
        return null;
    }

    private T encryptIfNeeded(T value) {
        // Only String values are encrypted, using the key chain reached through the
        // WelnovanController singleton. Values of other types are returned as given.
        if (encrypted && value instanceof String) {
            return (T) WelnovanController.getInstance().getConfigDataManager().getKeyChain().encryptString((String) value);
        }
        return value;
    }

    private T decryptIfNeeded(T value) {
        if (encrypted && value instanceof String) {
            return (T) WelnovanController.getInstance().getConfigDataManager().getKeyChain().decryptString((String) value);
        }
        return value;
    }

    private boolean isEqual(T x, T y) {
        // Treats two nulls as equal and a null against a value as different.
        return (x == y) || (x != null && y != null && x.equals(y));
    }
    // endregion

    public boolean isCloudSupported() {
        return cloudSupported;
    }

    // region GETTER & SETTER (for Customer)
    public T getCloudValue() {
        // Returns decrypted values, so callers never see the encrypted form that is stored.
        return decryptIfNeeded(cloudValue);
    }

    public T getDeviceValue() {
        return decryptIfNeeded(deviceValue);
    }

    public boolean isModified() {
        return modified;
    }

    public Class<T> getValueType() {
        return valueType;
    }

    // endregion
}
