package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for MapStringInfoBundleOutput.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class MapStringInfoBundleOutput extends GenericJson {

  /**
   * With no declared fields, every member lives in the generic key map, so any name is accepted.
   */
  @Override
  public MapStringInfoBundleOutput set(String fieldName, Object value) {
    return (MapStringInfoBundleOutput) super.set(fieldName, value);
  }

  /**
   * The cast holds because the copy has this object's runtime class.
   */
  @Override
  public MapStringInfoBundleOutput clone() {
    return (MapStringInfoBundleOutput) super.clone();
  }

}
