package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for InfoBundleItem.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class InfoBundleItem extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean downloadMaster;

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
   * The value may be {@code null}.
   */
  @Key
  private String type;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean valid;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getDownloadMaster() {
    // May be null, which is distinct from false. Unboxing a null throws NullPointerException.
    return downloadMaster;
  }

  /**
   * @param downloadMaster downloadMaster or {@code null} for none
   */
  public InfoBundleItem setDownloadMaster(Boolean downloadMaster) {
    this.downloadMaster = downloadMaster;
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
  public InfoBundleItem setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public InfoPointV2 getInfoPoint() {
    // InfoPointV2 itself holds a list of InfoBundleItem, so items and points can nest as deep as
    // the JSON does.
    return infoPoint;
  }

  /**
   * @param infoPoint infoPoint or {@code null} for none
   */
  public InfoBundleItem setInfoPoint(InfoPointV2 infoPoint) {
    this.infoPoint = infoPoint;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getType() {
    // A free string. Nothing here restricts or checks which values arrive.
    return type;
  }

  /**
   * @param type type or {@code null} for none
   */
  public InfoBundleItem setType(String type) {
    this.type = type;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getValid() {
    // Null when absent. Check for null before treating it as a boolean.
    return valid;
  }

  /**
   * @param valid valid or {@code null} for none
   */
  public InfoBundleItem setValid(Boolean valid) {
    this.valid = valid;
    return this;
  }

  /**
   * Narrows the return type for chaining. The cast holds because the parent returns this same
   * object.
   */
  @Override
  public InfoBundleItem set(String fieldName, Object value) {
    return (InfoBundleItem) super.set(fieldName, value);
  }

  @Override
  public InfoBundleItem clone() {
    return (InfoBundleItem) super.clone();
  }

}
