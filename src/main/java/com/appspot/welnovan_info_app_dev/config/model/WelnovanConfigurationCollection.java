package com.appspot.welnovan_info_app_dev.config.model;

/**
 * Model definition for WelnovanConfigurationCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the config.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WelnovanConfigurationCollection extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<WelnovanConfiguration> items;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WelnovanConfiguration> getItems() {
    // May be null when the response has no items key, so callers should check before iterating.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public WelnovanConfigurationCollection setItems(java.util.List<WelnovanConfiguration> items) {
    this.items = items;
    return this;
  }

  @Override
  public WelnovanConfigurationCollection set(String fieldName, Object value) {
    // Narrows the return type so chained calls keep this type.
    return (WelnovanConfigurationCollection) super.set(fieldName, value);
  }

  @Override
  public WelnovanConfigurationCollection clone() {
    // The cast holds because GenericJson clones the same runtime class.
    return (WelnovanConfigurationCollection) super.clone();
  }

  static {
    // references WelnovanConfiguration through the Data null-value cache
    com.google.api.client.util.Data.nullOf(WelnovanConfiguration.class);
  }

}
