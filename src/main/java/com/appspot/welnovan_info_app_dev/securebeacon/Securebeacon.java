package com.appspot.welnovan_info_app_dev.securebeacon;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for Securebeacon (v1): resolves encrypted secure-beacon advertisements to
 * the beacons they stand for.
 */
@SuppressWarnings("javadoc")
public class Securebeacon extends AbstractGoogleJsonClient {

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://api-host.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "securebeacon/v1/";

  /**
   * @param builder builder
   */
  Securebeacon(Builder builder) {
    super(builder);
  }

  /**
   * An accessor for creating requests from the SecureBeaconEndpointsApi collection.
   *
   * @return the resource collection
   */
  public SecureBeaconEndpointsApi secureBeaconEndpointsApi() {
    return new SecureBeaconEndpointsApi();
  }

  /**
   * The "secureBeaconEndpointsApi" collection of methods.
   */
  public class SecureBeaconEndpointsApi {

    /**
     * Create a request for the method "secureBeaconEndpointsApi.getSecureBeacons".
     *
     * @param content the keys "UUID-major-minor" of the encrypted advertisements
     */
    public GetSecureBeacons getSecureBeacons(com.appspot.welnovan_info_app_dev.securebeacon.model.StringList content) throws IOException {
      GetSecureBeacons result = new GetSecureBeacons(content);
      initialize(result);
      return result;
    }

    public class GetSecureBeacons extends AbstractGoogleJsonClientRequest<com.appspot.welnovan_info_app_dev.securebeacon.model.SecureBeaconCollection> {

      private static final String REST_PATH = "getSecureBeacons";

      protected GetSecureBeacons(com.appspot.welnovan_info_app_dev.securebeacon.model.StringList content) {
        super(Securebeacon.this, "POST", REST_PATH, content, com.appspot.welnovan_info_app_dev.securebeacon.model.SecureBeaconCollection.class);
      }
    }
  }

  /**
   * Builder for {@link Securebeacon}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
    }

    /** Builds a new instance of {@link Securebeacon}. */
    @Override
    public Securebeacon build() {
      return new Securebeacon(this);
    }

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
