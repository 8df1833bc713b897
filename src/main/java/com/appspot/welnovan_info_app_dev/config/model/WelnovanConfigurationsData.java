package com.appspot.welnovan_info_app_dev.config.model;

/**
 * Model definition for WelnovanConfigurationsData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the config.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WelnovanConfigurationsData extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WelnovanConfiguration> welnovanConfigurations;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean client;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String orderNumber;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean update;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WelnovanConfiguration> getWelnovanConfigurations() {
    return welnovanConfigurations;
  }

  /**
   * @param welnovanConfigurations welnovanConfigurations or {@code null} for none
   */
  public WelnovanConfigurationsData setWelnovanConfigurations(java.util.List<WelnovanConfiguration> welnovanConfigurations) {
    // The list is stored by reference, so later changes to it by the caller also change what gets
    // sent.
    this.welnovanConfigurations = welnovanConfigurations;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getClient() {
    // Boolean rather than boolean so that null can mean the key was absent; unboxing without a
    // check throws NullPointerException.
    return client;
  }

  /**
   * @param client client or {@code null} for none
   */
  public WelnovanConfigurationsData setClient(Boolean client) {
    this.client = client;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getOrderNumber() {
    return orderNumber;
  }

  /**
   * @param orderNumber orderNumber or {@code null} for none
   */
  public WelnovanConfigurationsData setOrderNumber(String orderNumber) {
    this.orderNumber = orderNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getUpdate() {
    // Null, TRUE and FALSE are three distinct states here; a null value is left out of the JSON.
    return update;
  }

  /**
   * @param update update or {@code null} for none
   */
  public WelnovanConfigurationsData setUpdate(Boolean update) {
    this.update = update;
    return this;
  }

  @Override
  public WelnovanConfigurationsData set(String fieldName, Object value) {
    // Narrows the return type; unknown names are kept as extra GenericJson keys.
    return (WelnovanConfigurationsData) super.set(fieldName, value);
  }

  @Override
  public WelnovanConfigurationsData clone() {
    // The cast holds because the clone keeps the runtime class.
    return (WelnovanConfigurationsData) super.clone();
  }

  static {
    // references WelnovanConfiguration through the Data null-value cache
    com.google.api.client.util.Data.nullOf(WelnovanConfiguration.class);
  }

}
