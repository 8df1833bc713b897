package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WelnovanInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class WelnovanInfo extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String id;

  /**
   * The value may be {@code null}.
   */
  @Key
  private InfoPointV2 infoPoint;

  /**
   * @return value or {@code null} for none
   */
  public String getId() {
    // Returns the stored reference, or null when the JSON had no id member.
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public WelnovanInfo setId(String id) {
    // Stores the reference and returns this same object, so setters can be chained.
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public InfoPointV2 getInfoPoint() {
    return infoPoint;
  }

  /**
   * @param infoPoint infoPoint or {@code null} for none
   */
  public WelnovanInfo setInfoPoint(InfoPointV2 infoPoint) {
    this.infoPoint = infoPoint;
    return this;
  }

  /**
   * Narrows the return type for chaining. The cast holds because the parent returns this same
   * object.
   */
  @Override
  public WelnovanInfo set(String fieldName, Object value) {
    return (WelnovanInfo) super.set(fieldName, value);
  }

  @Override
  public WelnovanInfo clone() {
    return (WelnovanInfo) super.clone();
  }

}
