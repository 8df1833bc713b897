package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * Model definition for GetInfoBundlesData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class GetInfoBundlesData extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String applicationId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<InfoBundleRequestInfo> infoBundles;

  static {
    // keeps the element class referenced
    Data.nullOf(InfoBundleRequestInfo.class);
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
  public GetInfoBundlesData setApplicationId(String applicationId) {
    this.applicationId = applicationId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<InfoBundleRequestInfo> getInfoBundles() {
    // Returns the stored list itself. Null when no infoBundles member was set or parsed.
    return infoBundles;
  }

  /**
   * @param infoBundles infoBundles or {@code null} for none
   */
  public GetInfoBundlesData setInfoBundles(java.util.List<InfoBundleRequestInfo> infoBundles) {
    // The list is stored, not copied, so later changes by the caller show up when this object is
    // serialized.
    this.infoBundles = infoBundles;
    return this;
  }

  /**
   * A name matching a declared field sets it. Unknown names are kept as extra members and
   * serialized as well.
   */
  @Override
  public GetInfoBundlesData set(String fieldName, Object value) {
    return (GetInfoBundlesData) super.set(fieldName, value);
  }

  @Override
  public GetInfoBundlesData clone() {
    // The cast holds because the copy has this object's runtime class.
    return (GetInfoBundlesData) super.clone();
  }

}
