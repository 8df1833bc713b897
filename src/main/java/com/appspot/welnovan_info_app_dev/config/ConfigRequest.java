package com.appspot.welnovan_info_app_dev.config;

/**
 * Base class for all Config requests.
 */
public abstract class ConfigRequest<T> extends
    com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public ConfigRequest(
      Config client,
      String method,
      String uriTemplate,
      Object content,
      Class<T> responseClass) {
    // Content may be null for requests without a body. The response is parsed into responseClass.
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * Each annotated field below is sent as a query parameter named after the field. Only oauthToken
   * uses an explicit name, oauth_token.
   */
  @com.google.api.client.util.Key
  private java.lang.String alt;

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private java.lang.String fields;

  /** API key. */
  @com.google.api.client.util.Key
  private java.lang.String key;

  /** OAuth 2.0 token for the current user. */
  @com.google.api.client.util.Key("oauth_token")
  private java.lang.String oauthToken;

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private java.lang.Boolean prettyPrint;

  /** Available to use for quota purposes for server-side applications. */
  @com.google.api.client.util.Key
  private java.lang.String quotaUser;

  /** IP address of the site where the request originates. */
  @com.google.api.client.util.Key
  private java.lang.String userIp;

  public java.lang.String getAlt() {
    return alt;
  }

  public ConfigRequest<T> setAlt(java.lang.String alt) {
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response.
   */
  public java.lang.String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public ConfigRequest<T> setFields(java.lang.String fields) {
    this.fields = fields;
    return this;
  }

  /** API key.
   */
  public java.lang.String getKey() {
    return key;
  }

  /** API key. */
  public ConfigRequest<T> setKey(java.lang.String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user.
   */
  public java.lang.String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public ConfigRequest<T> setOauthToken(java.lang.String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks.
   */
  public java.lang.Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public ConfigRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Available to use for quota purposes for server-side applications.
   */
  public java.lang.String getQuotaUser() {
    return quotaUser;
  }

  /** Available to use for quota purposes for server-side applications. */
  public ConfigRequest<T> setQuotaUser(java.lang.String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates.
   */
  public java.lang.String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. */
  public ConfigRequest<T> setUserIp(java.lang.String userIp) {
    this.userIp = userIp;
    return this;
  }

  /**
   * Final, and the cast always holds, because the constructor accepts only a Config client.
   */
  @Override
  public final Config getAbstractGoogleClient() {
    return (Config) super.getAbstractGoogleClient();
  }

  /**
   * Narrows the return type so chained calls on a request stay typed as ConfigRequest.
   */
  @Override
  public ConfigRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (ConfigRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public ConfigRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (ConfigRequest<T>) super.setRequestHeaders(headers);
  }

  /**
   * Unknown parameter names are still accepted here. They are stored as extra entries alongside
   * the declared fields.
   */
  @Override
  public ConfigRequest<T> set(String parameterName, Object value) {
    return (ConfigRequest<T>) super.set(parameterName, value);
  }
}
