package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for MapStringOutputInfoV2.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class MapStringOutputInfoV2 extends GenericJson {

  /**
   * With no declared fields, every JSON member is kept in the generic key map under its own name.
   */
  @Override
  public MapStringOutputInfoV2 set(String fieldName, Object value) {
    return (MapStringOutputInfoV2) super.set(fieldName, value);
  }

  /**
   * The cast holds because the copy has this object's runtime class.
   */
  @Override
  public MapStringOutputInfoV2 clone() {
    return (MapStringOutputInfoV2) super.clone();
  }

}
