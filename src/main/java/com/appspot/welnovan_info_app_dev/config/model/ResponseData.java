package com.appspot.welnovan_info_app_dev.config.model;

/**
 * Model definition for ResponseData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the config.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class ResponseData extends com.google.api.client.json.GenericJson {

  /**
   * Per-id results of the call; every id listed is one the server rejected or reports.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.Map<String, java.lang.String> data;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Integer status;

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, java.lang.String> getData() {
    return data;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Integer getStatus() {
    return status;
  }

  @Override
  public ResponseData set(String fieldName, Object value) {
    return (ResponseData) super.set(fieldName, value);
  }

  @Override
  public ResponseData clone() {
    return (ResponseData) super.clone();
  }

}
