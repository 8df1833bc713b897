package com.appspot.welnovan_info_app_dev.securebeacon.model;

/**
 * Model definition for SecureBeaconCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the securebeacon.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class SecureBeaconCollection extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<SecureBeacon> items;
  static {
    // references the item type SecureBeacon from this class
    com.google.api.client.util.Data.nullOf(SecureBeacon.class);
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<SecureBeacon> getItems() {
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public SecureBeaconCollection setItems(java.util.List<SecureBeacon> items) {
    // The list is stored as given, not copied, so later changes by the caller show up in this
    // object.
    this.items = items;
    return this;
  }

  /**
   * Narrows the return type so calls can be chained without a cast.
   */
  @Override
  public SecureBeaconCollection set(String fieldName, Object value) {
    return (SecureBeaconCollection) super.set(fieldName, value);
  }

  /**
   * Covariant override of the GenericJson copy.
   */
  @Override
  public SecureBeaconCollection clone() {
    return (SecureBeaconCollection) super.clone();
  }

}
