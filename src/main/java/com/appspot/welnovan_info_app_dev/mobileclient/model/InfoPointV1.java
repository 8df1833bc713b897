package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Represents a Welnovan Info-Point.
 */
public final class InfoPointV1 extends GenericJson {

  /**
   * The condition on which the information should be available.
   */
  @Key
  private String condition;

  /**
   * The Welnovan-Id
   */
  @Key
  private String id;

  /**
   * The url to the image-file on the web
   */
  @Key
  private String imageWebUrl;

  /**
   * The InfoProvider unique id number
   */
  @JsonString
  @Key
  private Long infoProviderId;

  /**
   * The (local) name of the InfoPoint
   */
  @Key
  private String name;

  /**
   * The url to the icon-file on the web
   */
  @Key
  private String nearbyIconUrl;

  /**
   * The local notification text, shown in a local notification bar within the app
   */
  @Key
  private String notificationText;

  @Key
  private String notificationTo;

  /**
   * The output info data to be presented to the user
   */
  @Key
  private List<OutputInfoV1> outputInfos;

  /**
   * The signal strength if available
   */
  @Key
  private Integer rssi;

  /**
   * The condition on which the information should be available.
   * @return value or {@code null} for none
   */
  public String getCondition() {
    return condition;
  }

  /**
   * The condition on which the information should be available.
   * @param condition condition or {@code null} for none
   */
  public InfoPointV1 setCondition(String condition) {
    this.condition = condition;
    return this;
  }

  /**
   * The Welnovan-Id
   * @return value or {@code null} for none
   */
  public String getId() {
    return id;
  }

  /**
   * The Welnovan-Id
   * @param id id or {@code null} for none
   */
  public InfoPointV1 setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * The url to the image-file on the web
   * @return value or {@code null} for none
   */
  public String getImageWebUrl() {
    return imageWebUrl;
  }

  /**
   * The url to the image-file on the web
   * @param imageWebUrl imageWebUrl or {@code null} for none
   */
  public InfoPointV1 setImageWebUrl(String imageWebUrl) {
    this.imageWebUrl = imageWebUrl;
    return this;
  }

  /**
   * The InfoProvider unique id number
   * @return value or {@code null} for none
   */
  public Long getInfoProviderId() {
    return infoProviderId;
  }

  /**
   * The InfoProvider unique id number
   * @param infoProviderId infoProviderId or {@code null} for none
   */
  public InfoPointV1 setInfoProviderId(Long infoProviderId) {
    this.infoProviderId = infoProviderId;
    return this;
  }

  /**
   * The (local) name of the InfoPoint
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * The (local) name of the InfoPoint
   * @param name name or {@code null} for none
   */
  public InfoPointV1 setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * The url to the icon-file on the web
   * @return value or {@code null} for none
   */
  public String getNearbyIconUrl() {
    return nearbyIconUrl;
  }

  /**
   * The url to the icon-file on the web
   * @param nearbyIconUrl nearbyIconUrl or {@code null} for none
   */
  public InfoPointV1 setNearbyIconUrl(String nearbyIconUrl) {
    this.nearbyIconUrl = nearbyIconUrl;
    return this;
  }

  /**
   * The local notification text, shown in a local notification bar within the app
   * @return value or {@code null} for none
   */
  public String getNotificationText() {
    return notificationText;
  }

  /**
   * The local notification text, shown in a local notification bar within the app
   * @param notificationText notificationText or {@code null} for none
   */
  public InfoPointV1 setNotificationText(String notificationText) {
    this.notificationText = notificationText;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNotificationTo() {
    return notificationTo;
  }

  /**
   * @param notificationTo notificationTo or {@code null} for none
   */
  public InfoPointV1 setNotificationTo(String notificationTo) {
    this.notificationTo = notificationTo;
    return this;
  }

  /**
   * The output info data to be presented to the user
   * @return value or {@code null} for none
   */
  public List<OutputInfoV1> getOutputInfos() {
    return outputInfos;
  }

  /**
   * The output info data to be presented to the user
   * @param outputInfos outputInfos or {@code null} for none
   */
  public InfoPointV1 setOutputInfos(List<OutputInfoV1> outputInfos) {
    this.outputInfos = outputInfos;
    return this;
  }

  /**
   * The signal strength if available
   * @return value or {@code null} for none
   */
  public Integer getRssi() {
    return rssi;
  }

  /**
   * The signal strength if available
   * @param rssi rssi or {@code null} for none
   */
  public InfoPointV1 setRssi(Integer rssi) {
    this.rssi = rssi;
    return this;
  }

  @Override
  public InfoPointV1 set(String fieldName, Object value) {
    return (InfoPointV1) super.set(fieldName, value);
  }

  @Override
  public InfoPointV1 clone() {
    return (InfoPointV1) super.clone();
  }

}
