package com.appspot.welnovan_info_app_dev.auth.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for TokenData.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is transmitted over HTTP when working with the Auth API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class TokenData extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String expireDate;

  /**
   * The JSON carries this value as a quoted string, not a number. The annotation makes it parse
   * from and write back to that string form.
   */
  @JsonString
  @Key
  private Long expires;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String role;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String token;

  /**
   * @return value or {@code null} for none
   */
  public String getExpireDate() {
    return expireDate;
  }

  /**
   * @param expireDate expireDate or {@code null} for none
   */
  public TokenData setExpireDate(String expireDate) {
    this.expireDate = expireDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getExpires() {
    return expires;
  }

  /**
   * @param expires expires or {@code null} for none
   */
  public TokenData setExpires(Long expires) {
    this.expires = expires;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getRole() {
    return role;
  }

  /**
   * @param role role or {@code null} for none
   */
  public TokenData setRole(String role) {
    this.role = role;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getToken() {
    return token;
  }

  /**
   * @param token token or {@code null} for none
   */
  public TokenData setToken(String token) {
    this.token = token;
    return this;
  }

  /**
   * Narrows the return type so chained calls keep TokenData. Names that match an annotated field
   * update that field; any other name is kept as an extra JSON entry.
   */
  @Override
  public TokenData set(String fieldName, Object value) {
    return (TokenData) super.set(fieldName, value);
  }

  /**
   * The cast holds because the superclass clones the runtime class, which here is always
   * TokenData.
   */
  @Override
  public TokenData clone() {
    return (TokenData) super.clone();
  }

}
