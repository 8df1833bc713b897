/*
 * Schema-free GenericJson: with no declared fields, every JSON key goes into its generic map, and
 * set and clone keep the JsonMap type.
 */
package com.appspot.welnovan_info_app_dev.config.model;

import com.google.api.client.json.GenericJson;

public final class JsonMap extends GenericJson {

  @Override
  public JsonMap set(String fieldName, Object value) {
    return (JsonMap) super.set(fieldName, value);
  }

  @Override
  public JsonMap clone() {
    return (JsonMap) super.clone();
  }

}
