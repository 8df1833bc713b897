package com.appspot.welnovan_info_app_dev.config.model;

/**
 * Model definition for FirmwareIdentifier.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the config.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class FirmwareIdentifier extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String firmwareId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String hardwareId;

  /**
   * @return value or {@code null} for none
   */
  public String getFirmwareId() {
    // Null when the JSON had no firmwareId key.
    return firmwareId;
  }

  /**
   * @param firmwareId firmwareId or {@code null} for none
   */
  public FirmwareIdentifier setFirmwareId(String firmwareId) {
    this.firmwareId = firmwareId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getHardwareId() {
    return hardwareId;
  }

  /**
   * @param hardwareId hardwareId or {@code null} for none
   */
  public FirmwareIdentifier setHardwareId(String hardwareId) {
    // The value is stored as given; a null value leaves the key out of the serialized JSON.
    this.hardwareId = hardwareId;
    return this;
  }

  @Override
  public FirmwareIdentifier set(String fieldName, Object value) {
    // Narrows the return type; unknown names are kept as extra keys.
    return (FirmwareIdentifier) super.set(fieldName, value);
  }

  @Override
  public FirmwareIdentifier clone() {
    // The cast holds because the clone keeps the runtime class.
    return (FirmwareIdentifier) super.clone();
  }

}
