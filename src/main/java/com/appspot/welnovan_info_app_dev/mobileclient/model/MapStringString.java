package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for MapStringString.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class MapStringString extends GenericJson {

  /**
   * With no declared fields, any name is accepted and stored as an extra JSON member.
   */
  @Override
  public MapStringString set(String fieldName, Object value) {
    return (MapStringString) super.set(fieldName, value);
  }

  /**
   * The cast holds because the copy has this object's runtime class.
   */
  @Override
  public MapStringString clone() {
    return (MapStringString) super.clone();
  }

}
