package com.appspot.welnovan_info_app_dev.monitoring.model;

/**
 * Model definition for WelnovanStatPostRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the monitoring.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class WelnovanStatPostRequest extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<BlukiiStat> items;

  /**
   * @param items items or {@code null} for none
   */
  public WelnovanStatPostRequest setItems(java.util.List<BlukiiStat> items) {
    this.items = items;
    return this;
  }

  @Override
  public WelnovanStatPostRequest set(String fieldName, Object value) {
    return (WelnovanStatPostRequest) super.set(fieldName, value);
  }

  @Override
  public WelnovanStatPostRequest clone() {
    return (WelnovanStatPostRequest) super.clone();
  }

}
