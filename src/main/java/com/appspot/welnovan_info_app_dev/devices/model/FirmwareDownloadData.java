package com.appspot.welnovan_info_app_dev.devices.model;

/**
 * Model definition for FirmwareDownloadData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the devices.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class FirmwareDownloadData extends com.google.api.client.json.GenericJson {

  /**
   * Expiry of the download URL in epoch milliseconds, carried as a quoted string.
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long downloadExpires;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String downloadUrl;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getDownloadExpires() {
    return downloadExpires;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getDownloadUrl() {
    return downloadUrl;
  }

  @Override
  public FirmwareDownloadData set(String fieldName, Object value) {
    return (FirmwareDownloadData) super.set(fieldName, value);
  }

  @Override
  public FirmwareDownloadData clone() {
    return (FirmwareDownloadData) super.clone();
  }

}
