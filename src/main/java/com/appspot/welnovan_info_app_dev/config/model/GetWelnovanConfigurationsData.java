package com.appspot.welnovan_info_app_dev.config.model;

/**
 * Model definition for GetWelnovanConfigurationsData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the config.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class GetWelnovanConfigurationsData extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<String> welnovanIds;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean onlyStatus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long timeStamp;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<String> getWelnovanIds() {
    // Returns the stored list itself; it may be null when no IDs were set.
    return welnovanIds;
  }

  /**
   * @param welnovanIds welnovanIds or {@code null} for none
   */
  public GetWelnovanConfigurationsData setWelnovanIds(java.util.List<String> welnovanIds) {
    this.welnovanIds = welnovanIds;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getOnlyStatus() {
    return onlyStatus;
  }

  /**
   * @param onlyStatus onlyStatus or {@code null} for none
   */
  public GetWelnovanConfigurationsData setOnlyStatus(Boolean onlyStatus) {
    this.onlyStatus = onlyStatus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getTimeStamp() {
    // Because of @JsonString the value is carried as a quoted string in JSON, so 1000 travels as
    // "1000".
    return timeStamp;
  }

  /**
   * @param timeStamp timeStamp or {@code null} for none
   */
  public GetWelnovanConfigurationsData setTimeStamp(Long timeStamp) {
    // A null value leaves the key out of the request JSON entirely.
    this.timeStamp = timeStamp;
    return this;
  }

  @Override
  public GetWelnovanConfigurationsData set(String fieldName, Object value) {
    return (GetWelnovanConfigurationsData) super.set(fieldName, value);
  }

  @Override
  public GetWelnovanConfigurationsData clone() {
    return (GetWelnovanConfigurationsData) super.clone();
  }

}
