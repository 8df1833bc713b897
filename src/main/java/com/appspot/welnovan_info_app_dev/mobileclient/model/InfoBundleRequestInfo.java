package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for InfoBundleRequestInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class InfoBundleRequestInfo extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String infoBundleId;

  /**
   * The value may be {@code null}.
   */
  @Key @JsonString
  private Long infoProviderId;

  /**
   * @return value or {@code null} for none
   */
  public String getInfoBundleId() {
    // Null when absent, and left out of the JSON written for this object.
    return infoBundleId;
  }

  /**
   * @param infoBundleId infoBundleId or {@code null} for none
   */
  public InfoBundleRequestInfo setInfoBundleId(String infoBundleId) {
    this.infoBundleId = infoBundleId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getInfoProviderId() {
    // Because of @JsonString, it is written and read as a quoted string, e.g. 7 as "7". This keeps
    // 64-bit values exact for readers that hold numbers as doubles.
    return infoProviderId;
  }

  /**
   * @param infoProviderId infoProviderId or {@code null} for none
   */
  public InfoBundleRequestInfo setInfoProviderId(Long infoProviderId) {
    this.infoProviderId = infoProviderId;
    return this;
  }

  /**
   * Narrows the return type for chaining. The cast holds because the parent returns this same
   * object.
   */
  @Override
  public InfoBundleRequestInfo set(String fieldName, Object value) {
    return (InfoBundleRequestInfo) super.set(fieldName, value);
  }

  @Override
  public InfoBundleRequestInfo clone() {
    return (InfoBundleRequestInfo) super.clone();
  }

}
