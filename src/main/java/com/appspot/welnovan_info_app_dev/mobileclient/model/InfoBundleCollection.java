package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for InfoBundleCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class InfoBundleCollection extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<InfoBundle> items;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<InfoBundle> getItems() {
    // Returns the stored list itself, or null when the response had no items member.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public InfoBundleCollection setItems(java.util.List<InfoBundle> items) {
    // The list is kept by reference, not copied.
    this.items = items;
    return this;
  }

  /**
   * The cast holds because the parent returns this same object.
   */
  @Override
  public InfoBundleCollection set(String fieldName, Object value) {
    return (InfoBundleCollection) super.set(fieldName, value);
  }

  @Override
  public InfoBundleCollection clone() {
    return (InfoBundleCollection) super.clone();
  }

}
