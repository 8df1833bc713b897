package com.appspot.welnovan_info_app_dev.mobileclient.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class StringList extends GenericJson {

  /**
   * A String List
   */
  @Key
  private List<String> values;

  /**
   * A String List
   * @return value or {@code null} for none
   */
  public List<String> getValues() {
    return values;
  }

  /**
   * A String List
   * @param values values or {@code null} for none
   */
  public StringList setValues(List<String> values) {
    this.values = values;
    return this;
  }

  @Override
  public StringList set(String fieldName, Object value) {
    return (StringList) super.set(fieldName, value);
  }

  @Override
  public StringList clone() {
    return (StringList) super.clone();
  }

}
