package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Collection of InfoPoints.
 */
public final class InfoPointV1Collection extends GenericJson {

  static {
    // keeps InfoPointV1 referenced
    Data.nullOf(InfoPointV1.class);
  }

  /**
   * The actual InfoPoints in a list
   */
  @Key
  private List<InfoPointV1> items;

  /**
   * The actual InfoPoints in a list
   * @return value or {@code null} for none
   */
  public List<InfoPointV1> getItems() {
    return items;
  }

  /**
   * The actual InfoPoints in a list
   * @param items items or {@code null} for none
   */
  public InfoPointV1Collection setItems(List<InfoPointV1> items) {
    this.items = items;
    return this;
  }

  @Override
  public InfoPointV1Collection set(String fieldName, Object value) {
    return (InfoPointV1Collection) super.set(fieldName, value);
  }

  @Override
  public InfoPointV1Collection clone() {
    return (InfoPointV1Collection) super.clone();
  }

}
