package com.appspot.welnovan_info_app_dev.devices;

/**
 * Service definition for Devices (v1).
 *
 * <p>
 * This service uses {@link DevicesRequestInitializer} to initialize global parameters via its {@link Builder}.
 * </p>
 */
@SuppressWarnings("javadoc")
public class Devices extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // Runs once when the class loads. A google-api-client older than 1.15, or one with a major
    // version other than 1, makes checkState throw IllegalStateException, so the class cannot be
    // used.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the devices library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://api-host.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "devices/v1/hardwares/";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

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
  public Devices(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
      com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
    // Same as building with the defaults: default root URL, service path and batch path.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Devices(Builder builder) {
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    // The superclass applies the builder's request initializer, if any, to each new request.
    super.initialize(httpClientRequest);
  }

  /**
   * An accessor for creating requests from the Firmwares collection.
   *
   * <p>The typical use is:</p>
   * <pre>
   *   {@code Devices devices = new Devices(...);}
   *   {@code Devices.Firmwares.Downloadurl request = devices.firmwares().downloadurl(parameters ...)}
   * </pre>
   *
   * @return the resource collection
   */
  public Firmwares firmwares() {
    // A new, stateless accessor is made on each call, so holding onto it gains nothing.
    return new Firmwares();
  }

  /**
   * The "firmwares" collection of methods.
   */
  public class Firmwares {

    /**
     * Creates a download URL request.
     *
     * <p>The typical use is:</p>
     * <pre>
     *   {@code Devices devices = new Devices(...);}
     *   {@code Devices.Firmwares.Downloadurl request = devices.firmwares().downloadurl(parameters ...)}
     * </pre>
     *
     * @param hardwareId The hardware identifier.
     * @param firmwareId The firmware identifier
     * @return the request
     */
    public Downloadurl downloadurl(String hardwareId, String firmwareId) throws java.io.IOException {
      Downloadurl result = new Downloadurl(hardwareId, firmwareId);
      // The client initializer runs before the request is returned, so setters the caller invokes
      // afterwards override what it set.
      initialize(result);
      return result;
    }

    /**
     * Successful responses are parsed into FirmwareDownloadData.
     */
    public class Downloadurl extends DevicesRequest<com.appspot.welnovan_info_app_dev.devices.model.FirmwareDownloadData> {

      /**
       * The placeholders are filled from the hardwareId and firmwareId fields and resolved against
       * the base URL; IDs "h1" and "f2" give base URL + "h1/firmwares/f2/downloadurl".
       */
      private static final String REST_PATH = "{hardwareId}/firmwares/{firmwareId}/downloadurl";

      /**
       * Creates a request for the default method.
       *
       * @param hardwareId The hardware identifier.
       * @param firmwareId The firmware identifier
       */
      protected Downloadurl(String hardwareId, String firmwareId) {
        // GET with no body, so content is null.
        super(Devices.this, "GET", REST_PATH, null, com.appspot.welnovan_info_app_dev.devices.model.FirmwareDownloadData.class);
        // A null ID fails here with NullPointerException and the given message, before any HTTP
        // call is made.
        this.hardwareId = com.google.api.client.util.Preconditions.checkNotNull(hardwareId, "Required parameter hardwareId must be specified.");
        this.firmwareId = com.google.api.client.util.Preconditions.checkNotNull(firmwareId, "Required parameter firmwareId must be specified.");
      }

      @Override
      public com.google.api.client.http.HttpResponse executeUsingHead() throws java.io.IOException {
        // Exposes the HEAD form of this request publicly; the response has headers only and no
        // parsed body.
        return super.executeUsingHead();
      }

      @Override
      public com.google.api.client.http.HttpRequest buildHttpRequestUsingHead() throws java.io.IOException {
        return super.buildHttpRequestUsingHead();
      }

      @Override
      public Downloadurl setAlt(String alt) {
        // These overrides only narrow the return type so chained setters keep returning
        // Downloadurl.
        return (Downloadurl) super.setAlt(alt);
      }

      @Override
      public Downloadurl setFields(String fields) {
        return (Downloadurl) super.setFields(fields);
      }

      @Override
      public Downloadurl setKey(String key) {
        return (Downloadurl) super.setKey(key);
      }

      @Override
      public Downloadurl setOauthToken(String oauthToken) {
        return (Downloadurl) super.setOauthToken(oauthToken);
      }

      @Override
      public Downloadurl setPrettyPrint(Boolean prettyPrint) {
        return (Downloadurl) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public Downloadurl setQuotaUser(String quotaUser) {
        return (Downloadurl) super.setQuotaUser(quotaUser);
      }

      @Override
      public Downloadurl setUserIp(String userIp) {
        return (Downloadurl) super.setUserIp(userIp);
      }

      /** The hardware identifier. */
      @com.google.api.client.util.Key
      private String hardwareId;

      /** The hardware identifier.
       */
      public String getHardwareId() {
        return hardwareId;
      }

      public Downloadurl setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
        return this;
      }

      /** The firmware identifier */
      @com.google.api.client.util.Key
      private String firmwareId;

      /** The firmware identifier
       */
      public String getFirmwareId() {
        return firmwareId;
      }

      public Downloadurl setFirmwareId(String firmwareId) {
        this.firmwareId = firmwareId;
        return this;
      }

      @Override
      public Downloadurl set(String parameterName, Object value) {
        // Narrows the return type; the name and value are passed to the superclass's generic set.
        return (Downloadurl) super.set(parameterName, value);
      }
    }
  }

  /**
   * Builder for {@link Devices}.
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
      // The final false turns off the legacy data wrapper, so responses are parsed as plain JSON.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batch requests go to the root URL plus "batch"; setRootUrl changes where they go as well.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link Devices}. */
    @Override
    public Devices build() {
      // The builder is passed on, so later changes to it do not affect this client.
      return new Devices(this);
    }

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
     * Set the {@link DevicesRequestInitializer}.
     */
    public Builder setDevicesRequestInitializer(
        DevicesRequestInitializer devicesRequestInitializer) {
      // Stored in the same slot as setGoogleClientRequestInitializer, so whichever setter is
      // called last wins.
      return (Builder) super.setGoogleClientRequestInitializer(devicesRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
