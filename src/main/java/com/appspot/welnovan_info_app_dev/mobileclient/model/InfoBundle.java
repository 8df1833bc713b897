package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * Model definition for InfoBundle.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class InfoBundle extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String description;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String id;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<InfoBundleItem> infoBundleItems;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean infoProviderBlocked;

  /**
   * The value may be {@code null}.
   */
  @Key @JsonString
  private Long infoProviderId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean itemsProtected;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.Map<String, InfoBundleOutput> outputs;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String replacedId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean valid;

  static {
    // keeps the element classes referenced
    Data.nullOf(InfoBundleItem.class);
    Data.nullOf(InfoBundleOutput.class);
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
  public InfoBundle setDescription(String description) {
    this.description = description;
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
  public InfoBundle setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<InfoBundleItem> getInfoBundleItems() {
    return infoBundleItems;
  }

  /**
   * @param infoBundleItems infoBundleItems or {@code null} for none
   */
  public InfoBundle setInfoBundleItems(java.util.List<InfoBundleItem> infoBundleItems) {
    this.infoBundleItems = infoBundleItems;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getInfoProviderBlocked() {
    // May be null, which is distinct from false. Unboxing a null into boolean throws
    // NullPointerException.
    return infoProviderBlocked;
  }

  /**
   * @param infoProviderBlocked infoProviderBlocked or {@code null} for none
   */
  public InfoBundle setInfoProviderBlocked(Boolean infoProviderBlocked) {
    this.infoProviderBlocked = infoProviderBlocked;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getInfoProviderId() {
    // Carried in JSON as a quoted string because of @JsonString, e.g. 7 as "7". This keeps 64-bit
    // ids exact for readers that use doubles.
    return infoProviderId;
  }

  /**
   * @param infoProviderId infoProviderId or {@code null} for none
   */
  public InfoBundle setInfoProviderId(Long infoProviderId) {
    this.infoProviderId = infoProviderId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getItemsProtected() {
    // Null means the member was absent, not false. Check for null before unboxing.
    return itemsProtected;
  }

  /**
   * @param itemsProtected itemsProtected or {@code null} for none
   */
  public InfoBundle setItemsProtected(Boolean itemsProtected) {
    this.itemsProtected = itemsProtected;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, InfoBundleOutput> getOutputs() {
    // Returns the stored map, not a copy. Each JSON member becomes one entry, with its value
    // parsed as InfoBundleOutput.
    return outputs;
  }

  /**
   * @param outputs outputs or {@code null} for none
   */
  public InfoBundle setOutputs(java.util.Map<String, InfoBundleOutput> outputs) {
    this.outputs = outputs;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getReplacedId() {
    return replacedId;
  }

  /**
   * @param replacedId replacedId or {@code null} for none
   */
  public InfoBundle setReplacedId(String replacedId) {
    this.replacedId = replacedId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getValid() {
    // Tri-state: true, false, or null when absent. Nothing here derives it from the other fields.
    return valid;
  }

  /**
   * @param valid valid or {@code null} for none
   */
  public InfoBundle setValid(Boolean valid) {
    this.valid = valid;
    return this;
  }

  /**
   * Narrows the return type for chaining. The cast holds because the parent returns this same
   * object.
   */
  @Override
  public InfoBundle set(String fieldName, Object value) {
    return (InfoBundle) super.set(fieldName, value);
  }

  @Override
  public InfoBundle clone() {
    return (InfoBundle) super.clone();
  }

}
