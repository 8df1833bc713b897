package com.appspot.welnovan_info_app_dev.devices;

/**
 * DevicesRequest
 */
public abstract class DevicesRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public DevicesRequest(Devices client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    // Devices is the only client type accepted, so getAbstractGoogleClient can cast back to it.
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @com.google.api.client.util.Key
  private String alt;

  /**
   * Data format for the response.
   */
  public String getAlt() {
    // Each @Key field below is sent as a query parameter of the same name; a null value leaves the
    // parameter out.
    return alt;
  }

  /** Data format for the response. */
  public DevicesRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private String fields;

  /**
   * Selector specifying which fields to include in a partial response.
   */
  public String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public DevicesRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. */
  @com.google.api.client.util.Key
  private String key;

  /**
   * API key.
   */
  public String getKey() {
    return key;
  }

  /**
   * API key.
   */
  public DevicesRequest<T> setKey(String key) {
    // Sent as the "key" query parameter on this request only; a request initializer may set it on
    // every request.
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  @com.google.api.client.util.Key("oauth_token")
  private String oauthToken;

  /**
   * OAuth 2.0 token for the current user.
   */
  public String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public DevicesRequest<T> setOauthToken(String oauthToken) {
    // Sent as "oauth_token" on the wire because of the explicit @Key name, not as "oauthToken".
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private Boolean prettyPrint;

  /**
   * Returns response with indentations and line breaks.
   */
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public DevicesRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /**
   * Available to use for quota purposes for server-side applications. Can be any arbitrary string
   * assigned to a user.
   */
  @com.google.api.client.util.Key
  private String quotaUser;

  /**
   * Available to use for quota purposes for server-side applications. Can be any arbitrary string
   * assigned to a user.
   */
  public String getQuotaUser() {
    return quotaUser;
  }

  /**
   * Available to use for quota purposes for server-side applications. Can be any arbitrary string
   * assigned to a user.
   */
  public DevicesRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the end user. */
  @com.google.api.client.util.Key
  private String userIp;

  /**
   * IP address of the end user.
   */
  public String getUserIp() {
    return userIp;
  }

  /** IP address of the end user. */
  public DevicesRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Devices getAbstractGoogleClient() {
    // The cast holds because the constructor accepts only a Devices client.
    return (Devices) super.getAbstractGoogleClient();
  }

  @Override
  public DevicesRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // These overrides narrow the return type so chained calls stay on DevicesRequest.
    return (DevicesRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public DevicesRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (DevicesRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public DevicesRequest<T> set(String parameterName, Object value) {
    return (DevicesRequest<T>) super.set(parameterName, value);
  }
}
