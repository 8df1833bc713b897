package com.appspot.welnovan_info_app_dev.securebeacon.model;

/**
 * Model definition for StringList.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the securebeacon.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class StringList extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> values;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<java.lang.String> getValues() {
    return values;
  }

  /**
   * @param values values or {@code null} for none
   */
  public StringList setValues(java.util.List<java.lang.String> values) {
    // The list is stored as given, not copied, so the caller and this object share it.
    this.values = values;
    return this;
  }

  @Override
  public StringList set(String fieldName, Object value) {
    // Narrows the return type so set() calls can be chained on StringList.
    return (StringList) super.set(fieldName, value);
  }

  @Override
  public StringList clone() {
    return (StringList) super.clone();
  }

}
