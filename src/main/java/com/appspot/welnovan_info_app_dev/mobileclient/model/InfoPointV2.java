package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for InfoPointV2.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class InfoPointV2 extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.Map<String, String> welnovanDescriptions;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<String> blukiis;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String condition;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean deactivated;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean deactivatedByAdmin;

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
  private String imageWebUrl;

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
  private String infoProviderName;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String nearbyIconUrl;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.Map<String, OutputInfoV2> outputInfos;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String replacedId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer rssi;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean shortIdEnabled;

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.Map<String, String> shortUrls;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String uniqueId;

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, String> getWelnovanDescriptions() {
    // Returns the stored map, not a copy. Keys and values are both plain strings from the JSON
    // object.
    return welnovanDescriptions;
  }

  /**
   * @param welnovanDescriptions welnovanDescriptions or {@code null} for none
   */
  public InfoPointV2 setWelnovanDescriptions(java.util.Map<String, String> welnovanDescriptions) {
    this.welnovanDescriptions = welnovanDescriptions;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<String> getBlukiis() {
    // Returns the stored list itself. Entries are plain strings and are not checked for
    // duplicates.
    return blukiis;
  }

  /**
   * @param blukiis blukiis or {@code null} for none
   */
  public InfoPointV2 setBlukiis(java.util.List<String> blukiis) {
    this.blukiis = blukiis;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCondition() {
    return condition;
  }

  /**
   * @param condition condition or {@code null} for none
   */
  public InfoPointV2 setCondition(String condition) {
    this.condition = condition;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getDeactivated() {
    // This and deactivatedByAdmin are separate fields, and each may be null. Nothing here derives
    // one from the other.
    return deactivated;
  }

  /**
   * @param deactivated deactivated or {@code null} for none
   */
  public InfoPointV2 setDeactivated(Boolean deactivated) {
    this.deactivated = deactivated;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getDeactivatedByAdmin() {
    // Null is distinct from false. Unboxing a null into boolean throws NullPointerException.
    return deactivatedByAdmin;
  }

  /**
   * @param deactivatedByAdmin deactivatedByAdmin or {@code null} for none
   */
  public InfoPointV2 setDeactivatedByAdmin(Boolean deactivatedByAdmin) {
    this.deactivatedByAdmin = deactivatedByAdmin;
    return this;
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
  public InfoPointV2 setDescription(String description) {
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
  public InfoPointV2 setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getImageWebUrl() {
    return imageWebUrl;
  }

  /**
   * @param imageWebUrl imageWebUrl or {@code null} for none
   */
  public InfoPointV2 setImageWebUrl(String imageWebUrl) {
    this.imageWebUrl = imageWebUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<InfoBundleItem> getInfoBundleItems() {
    // Each InfoBundleItem can hold an InfoPointV2 again. The nesting is as deep as the JSON makes
    // it.
    return infoBundleItems;
  }

  /**
   * @param infoBundleItems infoBundleItems or {@code null} for none
   */
  public InfoPointV2 setInfoBundleItems(java.util.List<InfoBundleItem> infoBundleItems) {
    this.infoBundleItems = infoBundleItems;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getInfoProviderBlocked() {
    // May be null when absent. Check for null before unboxing.
    return infoProviderBlocked;
  }

  /**
   * @param infoProviderBlocked infoProviderBlocked or {@code null} for none
   */
  public InfoPointV2 setInfoProviderBlocked(Boolean infoProviderBlocked) {
    this.infoProviderBlocked = infoProviderBlocked;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getInfoProviderId() {
    // Because of @JsonString, this is a quoted decimal string in JSON, e.g. 123 as "123". This
    // keeps all 64 bits exact for readers that parse numbers as doubles.
    return infoProviderId;
  }

  /**
   * @param infoProviderId infoProviderId or {@code null} for none
   */
  public InfoPointV2 setInfoProviderId(Long infoProviderId) {
    // A null here leaves the member out of the JSON written for this object.
    this.infoProviderId = infoProviderId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getInfoProviderName() {
    return infoProviderName;
  }

  /**
   * @param infoProviderName infoProviderName or {@code null} for none
   */
  public InfoPointV2 setInfoProviderName(String infoProviderName) {
    this.infoProviderName = infoProviderName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNearbyIconUrl() {
    return nearbyIconUrl;
  }

  /**
   * @param nearbyIconUrl nearbyIconUrl or {@code null} for none
   */
  public InfoPointV2 setNearbyIconUrl(String nearbyIconUrl) {
    this.nearbyIconUrl = nearbyIconUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, OutputInfoV2> getOutputInfos() {
    // Returns the stored map, not a copy. Each JSON member's value is parsed as OutputInfoV2.
    return outputInfos;
  }

  /**
   * @param outputInfos outputInfos or {@code null} for none
   */
  public InfoPointV2 setOutputInfos(java.util.Map<String, OutputInfoV2> outputInfos) {
    this.outputInfos = outputInfos;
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
  public InfoPointV2 setReplacedId(String replacedId) {
    this.replacedId = replacedId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getRssi() {
    // Unlike the @JsonString Long fields, this is a plain unquoted JSON number. It is null when
    // absent, so unbox with care.
    return rssi;
  }

  /**
   * @param rssi rssi or {@code null} for none
   */
  public InfoPointV2 setRssi(Integer rssi) {
    this.rssi = rssi;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getShortIdEnabled() {
    // Null when absent, which is distinct from false.
    return shortIdEnabled;
  }

  /**
   * @param shortIdEnabled shortIdEnabled or {@code null} for none
   */
  public InfoPointV2 setShortIdEnabled(Boolean shortIdEnabled) {
    this.shortIdEnabled = shortIdEnabled;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.Map<String, String> getShortUrls() {
    // Returns the stored map itself. Keys and values are plain strings with no format checked
    // here.
    return shortUrls;
  }

  /**
   * @param shortUrls shortUrls or {@code null} for none
   */
  public InfoPointV2 setShortUrls(java.util.Map<String, String> shortUrls) {
    this.shortUrls = shortUrls;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getUniqueId() {
    // Kept apart from id. Nothing here links or compares the two values.
    return uniqueId;
  }

  /**
   * @param uniqueId uniqueId or {@code null} for none
   */
  public InfoPointV2 setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
    return this;
  }

  /**
   * A name matching a declared field sets that field. Any other name is kept as an extra JSON
   * member.
   */
  @Override
  public InfoPointV2 set(String fieldName, Object value) {
    return (InfoPointV2) super.set(fieldName, value);
  }

  /**
   * The cast holds because the copy has this object's runtime class.
   */
  @Override
  public InfoPointV2 clone() {
    return (InfoPointV2) super.clone();
  }

}
