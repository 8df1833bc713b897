package com.appspot.welnovan_info_app_dev.monitoring.model;

/**
 * Model definition for one monitoring stat item: a beacon's battery and active time on one day.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the monitoring.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class BlukiiStat extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long activeTime;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Integer batteryMV;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Integer batteryPct;

  /**
   * Epoch milliseconds, carried as a quoted string.
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long timestamp;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String welnovanId;

  public BlukiiStat setActiveTime(java.lang.Long activeTime) {
    this.activeTime = activeTime;
    return this;
  }

  public BlukiiStat setBatteryMV(java.lang.Integer batteryMV) {
    this.batteryMV = batteryMV;
    return this;
  }

  public BlukiiStat setBatteryPct(java.lang.Integer batteryPct) {
    this.batteryPct = batteryPct;
    return this;
  }

  public BlukiiStat setTimestamp(java.lang.Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public BlukiiStat setWelnovanId(java.lang.String welnovanId) {
    this.welnovanId = welnovanId;
    return this;
  }

  @Override
  public BlukiiStat set(String fieldName, Object value) {
    return (BlukiiStat) super.set(fieldName, value);
  }

  @Override
  public BlukiiStat clone() {
    return (BlukiiStat) super.clone();
  }

}
