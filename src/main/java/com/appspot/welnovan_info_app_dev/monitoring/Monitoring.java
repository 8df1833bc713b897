package com.appspot.welnovan_info_app_dev.monitoring;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

import java.io.IOException;

/**
 * Service definition for Monitoring (v1).
 *
 * <p>
 * This service uses {@link MonitoringRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
@SuppressWarnings("javadoc")
public class Monitoring extends AbstractGoogleJsonClient {

  // Requires google-api-client 1.15 or newer within major version 1.
  static {
    // This runs once when the class loads. A client library with a major version other than 1, or
    // with 1.x below 15, fails here with an IllegalStateException, which surfaces as an
    // initializer error. Both 1.14 and 2.0 would fail.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the monitoring library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://stats-backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "monitoring/v1/";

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
  public Monitoring(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
      com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
    // Delegates to the Builder so the default root URL, service path and batch path are set in one
    // place only.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Monitoring(Builder builder) {
    super(builder);
  }

  /**
   * Only calls super, which applies any GoogleClientRequestInitializer set on the builder.
   * Dropping the super call would skip the key and userIp setup.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * An accessor for creating requests from the WelnovanStatsController collection.
   *
   * @return the resource collection
   */
  public WelnovanStatsController welnovanStatsController() {
    // Each call returns a new collection object. It is an inner class so its requests can reach
    // this client through Monitoring.this.
    return new WelnovanStatsController();
  }

  /**
   * The "welnovanStatsController" collection of methods.
   */
  public class WelnovanStatsController {

    /**
     * Create a request for the method "welnovanStatsController.postWelnovanStatsLegacy".
     *
     * After setting any optional parameters, call the {@link PostWelnovanStatsLegacy#execute()}
     * method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest}
     * @return the request
     * @throws IOException if the initialization of the request fails
     */
    public PostWelnovanStatsLegacy postWelnovanStatsLegacy(com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest content) throws IOException {
      PostWelnovanStatsLegacy result = new PostWelnovanStatsLegacy(content);
      // Runs the request initializer before the caller sees the request. Any parameter the caller
      // then sets overwrites the value the initializer put there.
      initialize(result);
      return result;
    }

    /**
     * Void response type: no response data is expected from this call.
     */
    public class PostWelnovanStatsLegacy extends MonitoringRequest<Void> {

      /**
       * Resolved against the base URL, so the request goes to the service path monitoring/v1/
       * followed by blukiistat. This singular path differs from the plural one used by Create,
       * although both send the same body type.
       */
      private static final String REST_PATH = "blukiistat";

      /**
       * Create a request for the method "welnovanStatsController.postWelnovanStatsLegacy".
       *
       * @param content the {@link com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest}
       */
      protected PostWelnovanStatsLegacy(com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest content) {
        // Ties the request to the enclosing client. The content is serialized as the JSON body of
        // the POST.
        super(Monitoring.this, "POST", REST_PATH, content, Void.class);
      }

      /**
       * These overrides exist only to keep the return type PostWelnovanStatsLegacy when chaining.
       */
      @Override
      public PostWelnovanStatsLegacy setAlt(java.lang.String alt) {
        return (PostWelnovanStatsLegacy) super.setAlt(alt);
      }

      @Override
      public PostWelnovanStatsLegacy setFields(java.lang.String fields) {
        return (PostWelnovanStatsLegacy) super.setFields(fields);
      }

      @Override
      public PostWelnovanStatsLegacy setKey(java.lang.String key) {
        return (PostWelnovanStatsLegacy) super.setKey(key);
      }

      @Override
      public PostWelnovanStatsLegacy setOauthToken(java.lang.String oauthToken) {
        return (PostWelnovanStatsLegacy) super.setOauthToken(oauthToken);
      }

      @Override
      public PostWelnovanStatsLegacy setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (PostWelnovanStatsLegacy) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public PostWelnovanStatsLegacy setQuotaUser(java.lang.String quotaUser) {
        return (PostWelnovanStatsLegacy) super.setQuotaUser(quotaUser);
      }

      @Override
      public PostWelnovanStatsLegacy setUserIp(java.lang.String userIp) {
        return (PostWelnovanStatsLegacy) super.setUserIp(userIp);
      }

      @Override
      public PostWelnovanStatsLegacy set(String parameterName, Object value) {
        return (PostWelnovanStatsLegacy) super.set(parameterName, value);
      }

    }

  }

  /**
   * An accessor for creating requests from the Blukiistats collection.
   *
   * @return the resource collection
   */
  public Blukiistats blukiistats() {
    return new Blukiistats();
  }

  /**
   * The "blukiistats" collection of methods.
   */
  public class Blukiistats {

    /**
     * Create a request for the method "blukiistats.create".
     *
     * After setting any optional parameters, call the {@link Create#execute()} method to invoke
     * the remote operation.
     *
     * @param content the {@link com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest}
     * @return the request
     * @throws IOException if the initialization of the request fails
     */
    public Create create(com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest content) throws IOException {
      // Same order as the legacy call: initialize first, then hand the request back for optional
      // parameters.
      Create result = new Create(content);
      initialize(result);
      return result;
    }

    public class Create extends MonitoringRequest<Void> {

      /**
       * Plural path, so the request goes to monitoring/v1/blukiistats.
       */
      private static final String REST_PATH = "blukiistats";

      /**
       * Create a request for the method "blukiistats.create".
       *
       * @param content the {@link com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest}
       */
      protected Create(com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest content) {
        super(Monitoring.this, "POST", REST_PATH, content, Void.class);
      }

      @Override
      public Create setAlt(java.lang.String alt) {
        return (Create) super.setAlt(alt);
      }

      @Override
      public Create setFields(java.lang.String fields) {
        return (Create) super.setFields(fields);
      }

      @Override
      public Create setKey(java.lang.String key) {
        return (Create) super.setKey(key);
      }

      @Override
      public Create setOauthToken(java.lang.String oauthToken) {
        return (Create) super.setOauthToken(oauthToken);
      }

      @Override
      public Create setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (Create) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public Create setQuotaUser(java.lang.String quotaUser) {
        return (Create) super.setQuotaUser(quotaUser);
      }

      @Override
      public Create setUserIp(java.lang.String userIp) {
        return (Create) super.setUserIp(userIp);
      }

      @Override
      public Create set(String parameterName, Object value) {
        return (Create) super.set(parameterName, value);
      }

    }

  }

  /**
   * Builder for {@link Monitoring}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // The final false turns off the legacy data wrapper, so bodies are plain JSON and are not
      // nested under a "data" object.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Set after super because the super constructor takes no batch path. Batch calls then go to
      // the root URL followed by batch.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link Monitoring}. */
    @Override
    public Monitoring build() {
      // Reads the builder's current settings, so all setters must be called before build. Later
      // changes do not reach the built client.
      return new Monitoring(this);
    }

    /**
     * These overrides exist only to return Builder so configuration calls can be chained.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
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
    public Builder setHttpRequestInitializer(com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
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
     * Set the {@link MonitoringRequestInitializer}.
     */
    public Builder setMonitoringRequestInitializer(
        MonitoringRequestInitializer monitoringRequestInitializer) {
      // Fills the same slot as setGoogleClientRequestInitializer, so if both are called, whichever
      // was called last wins.
      return (Builder) super.setGoogleClientRequestInitializer(monitoringRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
