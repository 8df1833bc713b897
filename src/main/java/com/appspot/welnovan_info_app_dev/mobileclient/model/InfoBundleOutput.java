package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for InfoBundleOutput.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the API.
 * </p>
 *
 */
public final class InfoBundleOutput extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String imageWebUrl;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String title;

  /**
   * @return value or {@code null} for none
   */
  public String getImageWebUrl() {
    // Held as a plain string. It is not parsed or checked as a URL here.
    return imageWebUrl;
  }

  /**
   * @param imageWebUrl imageWebUrl or {@code null} for none
   */
  public InfoBundleOutput setImageWebUrl(String imageWebUrl) {
    this.imageWebUrl = imageWebUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getTitle() {
    // Null when the member was absent.
    return title;
  }

  /**
   * @param title title or {@code null} for none
   */
  public InfoBundleOutput setTitle(String title) {
    this.title = title;
    return this;
  }

  /**
   * A name matching a declared field sets it. Other names are kept as extra JSON members.
   */
  @Override
  public InfoBundleOutput set(String fieldName, Object value) {
    return (InfoBundleOutput) super.set(fieldName, value);
  }

  @Override
  public InfoBundleOutput clone() {
    return (InfoBundleOutput) super.clone();
  }

}
