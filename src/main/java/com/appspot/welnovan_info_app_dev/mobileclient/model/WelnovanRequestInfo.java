package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WelnovanRequestInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class WelnovanRequestInfo extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String id;

  /**
   * The value may be {@code null}.
   */
  @Key @JsonString
  private Long timeStamp;

  /**
   * @return value or {@code null} for none
   */
  public String getId() {
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public WelnovanRequestInfo setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getTimeStamp() {
    // Because of @JsonString, the value is carried in JSON as a quoted decimal string, e.g. 42 as
    // "42". Readers that hold numbers as doubles then keep all digits above 2^53.
    return timeStamp;
  }

  /**
   * @param timeStamp timeStamp or {@code null} for none
   */
  public WelnovanRequestInfo setTimeStamp(Long timeStamp) {
    this.timeStamp = timeStamp;
    return this;
  }

  /**
   * The cast holds because the parent returns this same object.
   */
  @Override
  public WelnovanRequestInfo set(String fieldName, Object value) {
    return (WelnovanRequestInfo) super.set(fieldName, value);
  }

  @Override
  public WelnovanRequestInfo clone() {
    return (WelnovanRequestInfo) super.clone();
  }

}
