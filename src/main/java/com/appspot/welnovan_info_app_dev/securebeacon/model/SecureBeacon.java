package com.appspot.welnovan_info_app_dev.securebeacon.model;

/**
 * Model definition for SecureBeacon.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the securebeacon.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class SecureBeacon extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String iBeaconMajor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String iBeaconMinor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String secureBeaconResult;

  /**
   * @return value or {@code null} for none
   */
  public String getIBeaconMajor() {
    return iBeaconMajor;
  }

  /**
   * @param iBeaconMajor iBeaconMajor or {@code null} for none
   */
  public SecureBeacon setIBeaconMajor(String iBeaconMajor) {
    // Setters return this so a SecureBeacon can be built in one chained expression. Major and
    // minor are held as strings, as carried in the JSON.
    this.iBeaconMajor = iBeaconMajor;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getIBeaconMinor() {
    return iBeaconMinor;
  }

  /**
   * @param iBeaconMinor iBeaconMinor or {@code null} for none
   */
  public SecureBeacon setIBeaconMinor(String iBeaconMinor) {
    this.iBeaconMinor = iBeaconMinor;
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
  public SecureBeacon setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSecureBeaconResult() {
    return secureBeaconResult;
  }

  /**
   * @param secureBeaconResult secureBeaconResult or {@code null} for none
   */
  public SecureBeacon setSecureBeaconResult(String secureBeaconResult) {
    this.secureBeaconResult = secureBeaconResult;
    return this;
  }

  /**
   * Narrows the return type so set() calls can be chained on SecureBeacon. Keys not declared here
   * are still kept by GenericJson as unknown keys.
   */
  @Override
  public SecureBeacon set(String fieldName, Object value) {
    return (SecureBeacon) super.set(fieldName, value);
  }

  /**
   * Covariant override of the GenericJson copy, so callers need no cast.
   */
  @Override
  public SecureBeacon clone() {
    return (SecureBeacon) super.clone();
  }

}
