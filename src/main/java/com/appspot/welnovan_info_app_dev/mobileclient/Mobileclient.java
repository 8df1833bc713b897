/*
 * Client for the mobileclient v1 service. The builder fixes the root URL and service path, build()
 * makes the client, and mobileClientApi() hands out a collection whose four factory methods each
 * wrap a content model in a POST request. A factory only prepares its request; the caller sends it
 * with execute(). execute() writes the content as the JSON body and parses the answer into the
 * request's declared type, or into nothing for the two Void requests.
 */
package com.appspot.welnovan_info_app_dev.mobileclient;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for Mobileclient (v1): info points and info bundles of beacons, and the
 * reports of what an app showed.
 */
@SuppressWarnings("javadoc")
public class Mobileclient extends AbstractGoogleJsonClient {

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://api-host.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "mobileclient/v1/";

  /**
   * @param builder builder
   */
  Mobileclient(Builder builder) {
    // The builder holds the transport, JSON factory, root URL, service path and application name
    // that every request of this client uses.
    super(builder);
  }

  /**
   * An accessor for creating requests from the MobileClientApi collection.
   *
   * @return the resource collection
   */
  public MobileClientApi mobileClientApi() {
    // A new collection object on each call; it keeps no state of its own and reaches the client
    // through its enclosing instance.
    return new MobileClientApi();
  }

  /**
   * The "mobileClientApi" collection of methods. Every method is a POST of its content to the
   * method's name.
   */
  public class MobileClientApi {

    /**
     * Builds the request without sending it; initialize lets the client's request initializer, if
     * one was set, adjust the request first.
     */
    public GetBlukiisInfoV2 getBlukiisInfoV2(com.appspot.welnovan_info_app_dev.mobileclient.model.GetBlukiisInfoData content) throws IOException {
      GetBlukiisInfoV2 result = new GetBlukiisInfoV2(content);
      initialize(result);
      return result;
    }

    /**
     * A successful answer body is parsed into a WelnovanInfoCollection.
     */
    public class GetBlukiisInfoV2 extends AbstractGoogleJsonClientRequest<com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfoCollection> {

      /**
       * Resolved against the root URL and service path, so the request goes to
       * mobileclient/v1/getBlukiisInfoV2 under the root.
       */
      private static final String REST_PATH = "getBlukiisInfoV2";

      protected GetBlukiisInfoV2(com.appspot.welnovan_info_app_dev.mobileclient.model.GetBlukiisInfoData content) {
        // The content given to the factory method becomes the JSON body of the POST.
        super(Mobileclient.this, "POST", REST_PATH, content, com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfoCollection.class);
      }
    }

    /**
     * Built the same way as getBlukiisInfoV2; only the content type, the path and the answer type
     * differ.
     */
    public GetInfoBundles getInfoBundles(com.appspot.welnovan_info_app_dev.mobileclient.model.GetInfoBundlesData content) throws IOException {
      GetInfoBundles result = new GetInfoBundles(content);
      initialize(result);
      return result;
    }

    public class GetInfoBundles extends AbstractGoogleJsonClientRequest<com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleCollection> {

      private static final String REST_PATH = "getInfoBundles";

      protected GetInfoBundles(com.appspot.welnovan_info_app_dev.mobileclient.model.GetInfoBundlesData content) {
        super(Mobileclient.this, "POST", REST_PATH, content, com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleCollection.class);
      }
    }

    public ReportInfoPointV2 reportInfoPointV2(com.appspot.welnovan_info_app_dev.mobileclient.model.ReportInfoPointData content) throws IOException {
      ReportInfoPointV2 result = new ReportInfoPointV2(content);
      initialize(result);
      return result;
    }

    /**
     * Void as the answer type means a successful call yields no data. A non-2xx answer makes
     * execute() throw, and that is how the caller learns of a failure.
     */
    public class ReportInfoPointV2 extends AbstractGoogleJsonClientRequest<Void> {

      private static final String REST_PATH = "reportInfoPointV2";

      protected ReportInfoPointV2(com.appspot.welnovan_info_app_dev.mobileclient.model.ReportInfoPointData content) {
        super(Mobileclient.this, "POST", REST_PATH, content, Void.class);
      }
    }

    public ReportInfoStatistic reportInfoStatistic(com.appspot.welnovan_info_app_dev.mobileclient.model.ReportInfoStatisticData content) throws IOException {
      ReportInfoStatistic result = new ReportInfoStatistic(content);
      initialize(result);
      return result;
    }

    /**
     * Like ReportInfoPointV2, a success gives no data and a failure surfaces as an exception from
     * execute().
     */
    public class ReportInfoStatistic extends AbstractGoogleJsonClientRequest<Void> {

      private static final String REST_PATH = "reportInfoStatistic";

      protected ReportInfoStatistic(com.appspot.welnovan_info_app_dev.mobileclient.model.ReportInfoStatisticData content) {
        super(Mobileclient.this, "POST", REST_PATH, content, Void.class);
      }
    }
  }

  /**
   * Builder for {@link Mobileclient}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false keeps request and response bodies unwrapped, with no legacy data envelope
      // around the JSON.
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
    }

    /** Builds a new instance of {@link Mobileclient}. */
    @Override
    public Mobileclient build() {
      return new Mobileclient(this);
    }

    /**
     * Overridden only to narrow the return type to Builder, so chained calls keep the subtype and
     * still end in build().
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }
  }
}
