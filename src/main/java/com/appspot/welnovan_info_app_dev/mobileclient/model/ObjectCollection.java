package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for ObjectCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class ObjectCollection extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<Object> items;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<Object> getItems() {
    // Elements are typed Object, so callers must check each element's runtime type before casting.
    // Returns the stored list, not a copy.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public ObjectCollection setItems(java.util.List<Object> items) {
    // The list is stored by reference.
    this.items = items;
    return this;
  }

  @Override
  public ObjectCollection set(String fieldName, Object value) {
    return (ObjectCollection) super.set(fieldName, value);
  }

  @Override
  public ObjectCollection clone() {
    return (ObjectCollection) super.clone();
  }

}
