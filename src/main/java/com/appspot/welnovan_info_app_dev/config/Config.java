package com.appspot.welnovan_info_app_dev.config;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for Config (v1).
 *
 * <p>
 * This service uses {@link ConfigRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public class Config extends AbstractGoogleJsonClient {

  static {
    // Runs once when the class loads. A library outside major version 1, or older than 1.15, makes
    // loading this class fail, so no Config can be created.
    com.google.api.client.util.Preconditions.checkState(
          GoogleUtils.MAJOR_VERSION.intValue() == 1 &&
          GoogleUtils.MINOR_VERSION.intValue() >= 15,
          "You are currently running with version %s of google-api-client. " +
          "You need at least version 1.15 of google-api-client to run version " +
          "1.25.0 of the config library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://config-backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "config/v1/";

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport
   * @param jsonFactory JSON factory
   * @param httpRequestInitializer HTTP request initializer or {@code null} for none
   */
  public Config(HttpTransport transport, JsonFactory jsonFactory,
      HttpRequestInitializer httpRequestInitializer) {
    // Uses the default root URL, service path and batch path. Use the Builder to point the client
    // at another host.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Config(Builder builder) {
    // Package-private, so outside code builds a Config only through this constructor's public twin
    // or through Builder.build().
    super(builder);
  }

  /**
   * Only delegates. The superclass applies the request initializer set on the Builder, if any, to
   * each new request.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * An accessor for creating requests from the ConfigEndpointsApi collection.
   *
   * @return the resource collection
   */
  public ConfigEndpointsApi configEndpointsApi() {
    // A new, stateless collection object is returned on every call. It is an inner class, so its
    // requests are bound to this client.
    return new ConfigEndpointsApi();
  }

  /**
   * The "configEndpointsApi" collection of methods.
   */
  public class ConfigEndpointsApi {

    /**
     * Create a request for the method "configEndpointsApi.assignBlukiis".
     *
     * This request holds the parameters needed by the config server.  After setting any
     * optional parameters, call the {@link AssignBlukiis#execute()} method to invoke the remote
     * operation.
     *
     * @return the request
     */
    public AssignBlukiis assignBlukiis(java.lang.String orderCode) throws java.io.IOException {
      // Each factory builds the request first and then runs initialize on it. Parameters the
      // caller sets afterwards therefore override whatever the client's initializer put in.
      AssignBlukiis result = new AssignBlukiis(orderCode);
      initialize(result);
      return result;
    }

    /**
     * A POST with no body. The server's reply is parsed into ResponseData.
     */
    public class AssignBlukiis extends ConfigRequest<com.appspot.welnovan_info_app_dev.config.model.ResponseData> {

      /**
       * The {orderCode} placeholder is filled from the annotated orderCode field when the URL is
       * built. The path is relative to the service base URL.
       */
      private static final String REST_PATH = "assignBlukiis/{orderCode}";

      /**
       * Create a request for the method "configEndpointsApi.assignBlukiis".
       */
      protected AssignBlukiis(java.lang.String orderCode) {
        // A null content argument means the POST is sent without a request body.
        super(Config.this, "POST", REST_PATH, null, com.appspot.welnovan_info_app_dev.config.model.ResponseData.class);
        // A null orderCode fails here with NullPointerException. A later setOrderCode(null) is not
        // checked at this point.
        this.orderCode = com.google.api.client.util.Preconditions.checkNotNull(orderCode, "Required parameter orderCode must be specified.");
      }

      @Override
      public AssignBlukiis setAlt(java.lang.String alt) {
        return (AssignBlukiis) super.setAlt(alt);
      }

      @Override
      public AssignBlukiis setFields(java.lang.String fields) {
        return (AssignBlukiis) super.setFields(fields);
      }

      @Override
      public AssignBlukiis setKey(java.lang.String key) {
        return (AssignBlukiis) super.setKey(key);
      }

      @Override
      public AssignBlukiis setOauthToken(java.lang.String oauthToken) {
        return (AssignBlukiis) super.setOauthToken(oauthToken);
      }

      @Override
      public AssignBlukiis setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (AssignBlukiis) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public AssignBlukiis setQuotaUser(java.lang.String quotaUser) {
        return (AssignBlukiis) super.setQuotaUser(quotaUser);
      }

      @Override
      public AssignBlukiis setUserIp(java.lang.String userIp) {
        return (AssignBlukiis) super.setUserIp(userIp);
      }

      /**
       * The field name must stay identical to the placeholder in REST_PATH, or the path segment
       * will not be filled.
       */
      @com.google.api.client.util.Key
      private java.lang.String orderCode;

      public java.lang.String getOrderCode() {
        return orderCode;
      }

      public AssignBlukiis setOrderCode(java.lang.String orderCode) {
        this.orderCode = orderCode;
        return this;
      }

      @Override
      public AssignBlukiis set(String parameterName, Object value) {
        return (AssignBlukiis) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "configEndpointsApi.getWelnovanConfiguration".
     *
     * This request holds the parameters needed by the config server.  After setting any
     * optional parameters, call the {@link GetWelnovanConfiguration#execute()} method to invoke the
     * remote operation.
     *
     * @return the request
     */
    public GetWelnovanConfiguration getWelnovanConfiguration(java.lang.String id) throws java.io.IOException {
      GetWelnovanConfiguration result = new GetWelnovanConfiguration(id);
      initialize(result);
      return result;
    }

    /**
     * A GET for one configuration. The id is placed into the path.
     */
    public class GetWelnovanConfiguration extends ConfigRequest<com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration> {

      /**
       * The singular path. SetWelnovanConfiguration posts to the same path.
       */
      private static final String REST_PATH = "welnovanConfiguration/{id}";

      /**
       * Create a request for the method "configEndpointsApi.getWelnovanConfiguration".
       */
      protected GetWelnovanConfiguration(java.lang.String id) {
        super(Config.this, "GET", REST_PATH, null, com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration.class);
        // A null id fails here with NullPointerException, before any request is built.
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      /**
       * Only the GET requests expose these HEAD variants. The POST requests below do not override
       * them.
       */
      @Override
      public com.google.api.client.http.HttpResponse executeUsingHead() throws IOException {
        return super.executeUsingHead();
      }

      @Override
      public com.google.api.client.http.HttpRequest buildHttpRequestUsingHead() throws IOException {
        return super.buildHttpRequestUsingHead();
      }

      @Override
      public GetWelnovanConfiguration setAlt(java.lang.String alt) {
        return (GetWelnovanConfiguration) super.setAlt(alt);
      }

      @Override
      public GetWelnovanConfiguration setFields(java.lang.String fields) {
        return (GetWelnovanConfiguration) super.setFields(fields);
      }

      @Override
      public GetWelnovanConfiguration setKey(java.lang.String key) {
        return (GetWelnovanConfiguration) super.setKey(key);
      }

      @Override
      public GetWelnovanConfiguration setOauthToken(java.lang.String oauthToken) {
        return (GetWelnovanConfiguration) super.setOauthToken(oauthToken);
      }

      @Override
      public GetWelnovanConfiguration setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (GetWelnovanConfiguration) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public GetWelnovanConfiguration setQuotaUser(java.lang.String quotaUser) {
        return (GetWelnovanConfiguration) super.setQuotaUser(quotaUser);
      }

      @Override
      public GetWelnovanConfiguration setUserIp(java.lang.String userIp) {
        return (GetWelnovanConfiguration) super.setUserIp(userIp);
      }

      /**
       * Must keep the same name as the {id} placeholder in REST_PATH.
       */
      @com.google.api.client.util.Key
      private java.lang.String id;

      public java.lang.String getId() {
        return id;
      }

      public GetWelnovanConfiguration setId(java.lang.String id) {
        this.id = id;
        return this;
      }

      @Override
      public GetWelnovanConfiguration set(String parameterName, Object value) {
        return (GetWelnovanConfiguration) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "configEndpointsApi.getWelnovanConfigurations".
     *
     * This request holds the parameters needed by the config server.  After setting any
     * optional parameters, call the {@link GetWelnovanConfigurations#execute()} method to invoke the
     * remote operation.
     *
     * @return the request
     */
    public GetWelnovanConfigurations getWelnovanConfigurations() throws java.io.IOException {
      GetWelnovanConfigurations result = new GetWelnovanConfigurations();
      initialize(result);
      return result;
    }

    /**
     * A GET that takes no parameters and returns the whole collection.
     */
    public class GetWelnovanConfigurations extends ConfigRequest<com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationCollection> {

      /**
       * Shares its path with SetWelnovanConfigurations. Only the HTTP method tells the two calls
       * apart.
       */
      private static final String REST_PATH = "welnovanConfigurations";

      /**
       * Create a request for the method "configEndpointsApi.getWelnovanConfigurations".
       */
      protected GetWelnovanConfigurations() {
        super(Config.this, "GET", REST_PATH, null, com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationCollection.class);
      }

      @Override
      public com.google.api.client.http.HttpResponse executeUsingHead() throws IOException {
        return super.executeUsingHead();
      }

      @Override
      public com.google.api.client.http.HttpRequest buildHttpRequestUsingHead() throws IOException {
        return super.buildHttpRequestUsingHead();
      }

      @Override
      public GetWelnovanConfigurations setAlt(java.lang.String alt) {
        return (GetWelnovanConfigurations) super.setAlt(alt);
      }

      @Override
      public GetWelnovanConfigurations setFields(java.lang.String fields) {
        return (GetWelnovanConfigurations) super.setFields(fields);
      }

      @Override
      public GetWelnovanConfigurations setKey(java.lang.String key) {
        return (GetWelnovanConfigurations) super.setKey(key);
      }

      @Override
      public GetWelnovanConfigurations setOauthToken(java.lang.String oauthToken) {
        return (GetWelnovanConfigurations) super.setOauthToken(oauthToken);
      }

      @Override
      public GetWelnovanConfigurations setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (GetWelnovanConfigurations) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public GetWelnovanConfigurations setQuotaUser(java.lang.String quotaUser) {
        return (GetWelnovanConfigurations) super.setQuotaUser(quotaUser);
      }

      @Override
      public GetWelnovanConfigurations setUserIp(java.lang.String userIp) {
        return (GetWelnovanConfigurations) super.setUserIp(userIp);
      }

      @Override
      public GetWelnovanConfigurations set(String parameterName, Object value) {
        return (GetWelnovanConfigurations) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "configEndpointsApi.getWelnovanConfigurationsGet".
     *
     * This request holds the parameters needed by the config server.  After setting any
     * optional parameters, call the {@link GetWelnovanConfigurationsGet#execute()} method to invoke
     * the remote operation.
     *
     * @param content the {@link com.appspot.welnovan_info_app_dev.config.model.GetWelnovanConfigurationsData}
     * @return the request
     */
    public GetWelnovanConfigurationsGet getWelnovanConfigurationsGet(com.appspot.welnovan_info_app_dev.config.model.GetWelnovanConfigurationsData content) throws java.io.IOException {
      GetWelnovanConfigurationsGet result = new GetWelnovanConfigurationsGet(content);
      initialize(result);
      return result;
    }

    /**
     * Despite its name, this call is a POST. The filter data travels in the JSON body and the
     * result is a collection.
     */
    public class GetWelnovanConfigurationsGet extends ConfigRequest<com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationCollection> {

      private static final String REST_PATH = "welnovanConfigurationsGet";

      /**
       * Create a request for the method "configEndpointsApi.getWelnovanConfigurationsGet".
       *
       * @param content the {@link
       *        com.appspot.welnovan_info_app_dev.config.model.GetWelnovanConfigurationsData}
       */
      protected GetWelnovanConfigurationsGet(com.appspot.welnovan_info_app_dev.config.model.GetWelnovanConfigurationsData content) {
        // The content is not null-checked here. A null content sends the POST without a body.
        super(Config.this, "POST", REST_PATH, content, com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationCollection.class);
      }

      @Override
      public GetWelnovanConfigurationsGet setAlt(java.lang.String alt) {
        return (GetWelnovanConfigurationsGet) super.setAlt(alt);
      }

      @Override
      public GetWelnovanConfigurationsGet setFields(java.lang.String fields) {
        return (GetWelnovanConfigurationsGet) super.setFields(fields);
      }

      @Override
      public GetWelnovanConfigurationsGet setKey(java.lang.String key) {
        return (GetWelnovanConfigurationsGet) super.setKey(key);
      }

      @Override
      public GetWelnovanConfigurationsGet setOauthToken(java.lang.String oauthToken) {
        return (GetWelnovanConfigurationsGet) super.setOauthToken(oauthToken);
      }

      @Override
      public GetWelnovanConfigurationsGet setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (GetWelnovanConfigurationsGet) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public GetWelnovanConfigurationsGet setQuotaUser(java.lang.String quotaUser) {
        return (GetWelnovanConfigurationsGet) super.setQuotaUser(quotaUser);
      }

      @Override
      public GetWelnovanConfigurationsGet setUserIp(java.lang.String userIp) {
        return (GetWelnovanConfigurationsGet) super.setUserIp(userIp);
      }

      @Override
      public GetWelnovanConfigurationsGet set(String parameterName, Object value) {
        return (GetWelnovanConfigurationsGet) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "configEndpointsApi.setWelnovanConfiguration".
     *
     * This request holds the parameters needed by the config server.  After setting any
     * optional parameters, call the {@link SetWelnovanConfiguration#execute()} method to invoke the
     * remote operation.
     *
     * @param content the {@link com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration}
     * @return the request
     */
    public SetWelnovanConfiguration setWelnovanConfiguration(com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration content) throws java.io.IOException {
      SetWelnovanConfiguration result = new SetWelnovanConfiguration(content);
      initialize(result);
      return result;
    }

    /**
     * No result model is declared for this call, so nothing typed comes back from execute().
     */
    public class SetWelnovanConfiguration extends ConfigRequest<Void> {

      private static final String REST_PATH = "welnovanConfiguration";

      /**
       * Create a request for the method "configEndpointsApi.setWelnovanConfiguration".
       *
       * @param content the {@link com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration}
       */
      protected SetWelnovanConfiguration(com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration content) {
        // The configuration object is serialized as the JSON body.
        super(Config.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public SetWelnovanConfiguration setAlt(java.lang.String alt) {
        return (SetWelnovanConfiguration) super.setAlt(alt);
      }

      @Override
      public SetWelnovanConfiguration setFields(java.lang.String fields) {
        return (SetWelnovanConfiguration) super.setFields(fields);
      }

      @Override
      public SetWelnovanConfiguration setKey(java.lang.String key) {
        return (SetWelnovanConfiguration) super.setKey(key);
      }

      @Override
      public SetWelnovanConfiguration setOauthToken(java.lang.String oauthToken) {
        return (SetWelnovanConfiguration) super.setOauthToken(oauthToken);
      }

      @Override
      public SetWelnovanConfiguration setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (SetWelnovanConfiguration) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public SetWelnovanConfiguration setQuotaUser(java.lang.String quotaUser) {
        return (SetWelnovanConfiguration) super.setQuotaUser(quotaUser);
      }

      @Override
      public SetWelnovanConfiguration setUserIp(java.lang.String userIp) {
        return (SetWelnovanConfiguration) super.setUserIp(userIp);
      }

      @Override
      public SetWelnovanConfiguration set(String parameterName, Object value) {
        return (SetWelnovanConfiguration) super.set(parameterName, value);
      }
    }

    /**
     * Create a request for the method "configEndpointsApi.setWelnovanConfigurations".
     *
     * This request holds the parameters needed by the config server.  After setting any
     * optional parameters, call the {@link SetWelnovanConfigurations#execute()} method to invoke the
     * remote operation.
     *
     * @param content the {@link
     *        com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationsData}
     * @return the request
     */
    public SetWelnovanConfigurations setWelnovanConfigurations(com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationsData content) throws java.io.IOException {
      SetWelnovanConfigurations result = new SetWelnovanConfigurations(content);
      initialize(result);
      return result;
    }

    /**
     * Posts a batch of configurations in the body and gets a ResponseData back.
     */
    public class SetWelnovanConfigurations extends ConfigRequest<com.appspot.welnovan_info_app_dev.config.model.ResponseData> {

      private static final String REST_PATH = "welnovanConfigurations";

      /**
       * Create a request for the method "configEndpointsApi.setWelnovanConfigurations".
       *
       * @param content the {@link
       *        com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationsData}
       */
      protected SetWelnovanConfigurations(com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationsData content) {
        // Same path as GetWelnovanConfigurations, but sent as POST with a body.
        super(Config.this, "POST", REST_PATH, content, com.appspot.welnovan_info_app_dev.config.model.ResponseData.class);
      }

      @Override
      public SetWelnovanConfigurations setAlt(java.lang.String alt) {
        return (SetWelnovanConfigurations) super.setAlt(alt);
      }

      @Override
      public SetWelnovanConfigurations setFields(java.lang.String fields) {
        return (SetWelnovanConfigurations) super.setFields(fields);
      }

      @Override
      public SetWelnovanConfigurations setKey(java.lang.String key) {
        return (SetWelnovanConfigurations) super.setKey(key);
      }

      @Override
      public SetWelnovanConfigurations setOauthToken(java.lang.String oauthToken) {
        return (SetWelnovanConfigurations) super.setOauthToken(oauthToken);
      }

      @Override
      public SetWelnovanConfigurations setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (SetWelnovanConfigurations) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public SetWelnovanConfigurations setQuotaUser(java.lang.String quotaUser) {
        return (SetWelnovanConfigurations) super.setQuotaUser(quotaUser);
      }

      @Override
      public SetWelnovanConfigurations setUserIp(java.lang.String userIp) {
        return (SetWelnovanConfigurations) super.setUserIp(userIp);
      }

      @Override
      public SetWelnovanConfigurations set(String parameterName, Object value) {
        return (SetWelnovanConfigurations) super.set(parameterName, value);
      }
    }

  }

  /**
   * Builder for {@link Config}.
   *
   * <p>
   * Implementation is not thread-safe.
   * </p>
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false means responses are not expected to be wrapped in a legacy "data"
      // envelope; the JSON is parsed as is.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // The superclass constructor takes no batch path, so it is set right after construction.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link Config}. */
    @Override
    public Config build() {
      // The new client takes its settings from this builder as they stand at the moment build() is
      // called.
      return new Config(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // This and the overrides below only narrow the return type to Builder so chained calls
      // type-check.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link ConfigRequestInitializer}.
     */
    public Builder setConfigRequestInitializer(
        ConfigRequestInitializer configRequestInitializer) {
      // Stores the initializer in the same slot as setGoogleClientRequestInitializer. Whichever of
      // the two is called last wins.
      return (Builder) super.setGoogleClientRequestInitializer(configRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
