package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for GetBlukiisInfoData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class GetBlukiisInfoData extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String appLabel;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String applicationId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<String> welnovanIds;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<WelnovanRequestInfo> blukiis;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String deviceId;

  static {
    // keeps the element class referenced
    Data.nullOf(WelnovanRequestInfo.class);
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAppLabel() {
    return appLabel;
  }

  /**
   * @param appLabel appLabel or {@code null} for none
   */
  public GetBlukiisInfoData setAppLabel(String appLabel) {
    this.appLabel = appLabel;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getApplicationId() {
    return applicationId;
  }

  /**
   * @param applicationId applicationId or {@code null} for none
   */
  public GetBlukiisInfoData setApplicationId(String applicationId) {
    this.applicationId = applicationId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<String> getWelnovanIds() {
    // Ids can go as plain strings here or as WelnovanRequestInfo entries in blukiis. A null field is
    // left out of the JSON written for this object.
    return welnovanIds;
  }

  /**
   * @param welnovanIds welnovanIds or {@code null} for none
   */
  public GetBlukiisInfoData setWelnovanIds(List<String> welnovanIds) {
    // The list is stored, not copied. Editing it after this call changes what this object
    // serializes.
    this.welnovanIds = welnovanIds;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WelnovanRequestInfo> getBlukiis() {
    return blukiis;
  }

  /**
   * @param blukiis blukiis or {@code null} for none
   */
  public GetBlukiisInfoData setBlukiis(java.util.List<WelnovanRequestInfo> blukiis) {
    // Stored by reference like welnovanIds. Each entry serializes with its own id and quoted
    // timeStamp.
    this.blukiis = blukiis;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * @param deviceId deviceId or {@code null} for none
   */
  public GetBlukiisInfoData setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  /**
   * A name matching a declared field sets that field. Any other name is kept as an extra JSON
   * member and is written out too.
   */
  @Override
  public GetBlukiisInfoData set(String fieldName, Object value) {
    return (GetBlukiisInfoData) super.set(fieldName, value);
  }

  @Override
  public GetBlukiisInfoData clone() {
    return (GetBlukiisInfoData) super.clone();
  }

}
