package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * Model definition for WelnovanInfoCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class WelnovanInfoCollection extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private java.util.List<WelnovanInfo> items;
  static {
    // keeps the element class referenced
    Data.nullOf(WelnovanInfo.class);
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<WelnovanInfo> getItems() {
    // Returns the stored list, not a copy, so changes to it change this object. Null when the
    // response had no items member.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public WelnovanInfoCollection setItems(java.util.List<WelnovanInfo> items) {
    // Keeps the given list as is, so the caller's later edits show through.
    this.items = items;
    return this;
  }

  @Override
  public WelnovanInfoCollection set(String fieldName, Object value) {
    return (WelnovanInfoCollection) super.set(fieldName, value);
  }

  @Override
  public WelnovanInfoCollection clone() {
    return (WelnovanInfoCollection) super.clone();
  }

}
