package com.appspot.welnovan_info_app_dev.config.model;

/**
 * Model definition for WelnovanConfiguration.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the config.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WelnovanConfiguration extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private FirmwareIdentifier availableFirmware;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.Map<String, String> configData;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean configDataAvailable;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long configDataModified;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String description;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean deviceUpToDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.Map<String, String> metaData;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String orderCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String type;

  /**
   * @return value or {@code null} for none
   */
  public FirmwareIdentifier getAvailableFirmware() {
    return availableFirmware;
  }

  /**
   * @param availableFirmware availableFirmware or {@code null} for none
   */
  public WelnovanConfiguration setAvailableFirmware(FirmwareIdentifier availableFirmware) {
    // Stores the reference as given; nothing here copies or validates it. Setters return this so
    // calls can be chained.
    this.availableFirmware = availableFirmware;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, String> getConfigData() {
    // Returns the stored map itself, not a copy, so changes made through it show up in this object
    // and in what it serializes.
    return configData;
  }

  /**
   * @param configData configData or {@code null} for none
   */
  public WelnovanConfiguration setConfigData(java.util.Map<String, String> configData) {
    // The map is kept by reference; a caller that changes it afterwards also changes this
    // configuration.
    this.configData = configData;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getConfigDataAvailable() {
    return configDataAvailable;
  }

  /**
   * @param configDataAvailable configDataAvailable or {@code null} for none
   */
  public WelnovanConfiguration setConfigDataAvailable(Boolean configDataAvailable) {
    this.configDataAvailable = configDataAvailable;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getConfigDataModified() {
    // Because of @JsonString this Long travels in JSON as a quoted string, for example "42" rather
    // than 42, and is read back into a Long.
    return configDataModified;
  }

  /**
   * @param configDataModified configDataModified or {@code null} for none
   */
  public WelnovanConfiguration setConfigDataModified(Long configDataModified) {
    // Null leaves the key out of the serialized JSON; a non-null value is written as a string, so
    // 42 becomes "42".
    this.configDataModified = configDataModified;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description description or {@code null} for none
   */
  public WelnovanConfiguration setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getDeviceUpToDate() {
    return deviceUpToDate;
  }

  /**
   * @param deviceUpToDate deviceUpToDate or {@code null} for none
   */
  public WelnovanConfiguration setDeviceUpToDate(Boolean deviceUpToDate) {
    this.deviceUpToDate = deviceUpToDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getId() {
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public WelnovanConfiguration setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, String> getMetaData() {
    return metaData;
  }

  /**
   * @param metaData metaData or {@code null} for none
   */
  public WelnovanConfiguration setMetaData(java.util.Map<String, String> metaData) {
    this.metaData = metaData;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getOrderCode() {
    return orderCode;
  }

  /**
   * @param orderCode orderCode or {@code null} for none
   */
  public WelnovanConfiguration setOrderCode(String orderCode) {
    this.orderCode = orderCode;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getType() {
    return type;
  }

  /**
   * @param type type or {@code null} for none
   */
  public WelnovanConfiguration setType(String type) {
    this.type = type;
    return this;
  }

  @Override
  public WelnovanConfiguration set(String fieldName, Object value) {
    // Narrows the return type for chaining. Names that match no declared field are kept as extra
    // keys by GenericJson and serialized with the rest.
    return (WelnovanConfiguration) super.set(fieldName, value);
  }

  @Override
  public WelnovanConfiguration clone() {
    // The copy comes from GenericJson; the cast holds because the runtime class is unchanged.
    return (WelnovanConfiguration) super.clone();
  }

}
