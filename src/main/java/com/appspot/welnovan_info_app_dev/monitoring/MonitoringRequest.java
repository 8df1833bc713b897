/*
 * Shared base for every Monitoring call. The constructor hands the HTTP method, path template,
 * body and response class to the library request. The @Key fields become optional URL query
 * parameters on that same request. Its setters return MonitoringRequest, so each concrete request
 * overrides them only to cast back to its own type for chaining.
 */
package com.appspot.welnovan_info_app_dev.monitoring;

/**
 * Monitoring request.
 *
 * @param <T> type of response data
 */
public abstract class MonitoringRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public MonitoringRequest(Monitoring client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    // The path template is resolved against the client's base URL, so "blukiistats" lands after
    // the service path "monitoring/v1/"; content is serialized as the JSON body and may be null.
    super(client, method, uriTemplate, content, responseClass);
  }

  @com.google.api.client.util.Key
  private java.lang.String alt;

  @com.google.api.client.util.Key
  private java.lang.String fields;

  /** API key. */
  @com.google.api.client.util.Key
  private java.lang.String key;

  /** OAuth 2.0 token, sent as the "oauth_token" parameter. */
  @com.google.api.client.util.Key("oauth_token")
  private java.lang.String oauthToken;

  @com.google.api.client.util.Key
  private java.lang.Boolean prettyPrint;

  @com.google.api.client.util.Key
  private java.lang.String quotaUser;

  @com.google.api.client.util.Key
  private java.lang.String userIp;

  public java.lang.String getAlt() {
    return alt;
  }

  public MonitoringRequest<T> setAlt(java.lang.String alt) {
    this.alt = alt;
    return this;
  }

  public java.lang.String getFields() {
    return fields;
  }

  public MonitoringRequest<T> setFields(java.lang.String fields) {
    this.fields = fields;
    return this;
  }

  public java.lang.String getKey() {
    return key;
  }

  public MonitoringRequest<T> setKey(java.lang.String key) {
    this.key = key;
    return this;
  }

  public java.lang.String getOauthToken() {
    return oauthToken;
  }

  public MonitoringRequest<T> setOauthToken(java.lang.String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  public java.lang.Boolean getPrettyPrint() {
    return prettyPrint;
  }

  public MonitoringRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  public java.lang.String getQuotaUser() {
    return quotaUser;
  }

  public MonitoringRequest<T> setQuotaUser(java.lang.String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  public java.lang.String getUserIp() {
    return userIp;
  }

  public MonitoringRequest<T> setUserIp(java.lang.String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Monitoring getAbstractGoogleClient() {
    // The cast holds because the only constructor accepts a Monitoring, so callers get the
    // concrete client without casting it themselves.
    return (Monitoring) super.getAbstractGoogleClient();
  }

  @Override
  public MonitoringRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (MonitoringRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public MonitoringRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (MonitoringRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public MonitoringRequest<T> set(String parameterName, Object value) {
    // Stores any named parameter; a name matching one of the fields above, such as "quotaUser",
    // sets that field, so both routes reach the same value.
    return (MonitoringRequest<T>) super.set(parameterName, value);
  }
}
