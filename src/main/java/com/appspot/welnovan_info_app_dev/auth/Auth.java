package com.appspot.welnovan_info_app_dev.auth;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for Auth (v1): session tokens for a user and the check of an app's API key.
 *
 * <p>
 * Callers set the credentials as request headers (Basic user:password and X-APIKEY for a token,
 * Bearer token to delete it, X-APIKEY to verify a key) and then call execute().
 * </p>
 */
@SuppressWarnings("javadoc")
public class Auth extends AbstractGoogleJsonClient {

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://api-host.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "auth/v1/";

  /**
   * @param builder builder
   */
  Auth(Builder builder) {
    super(builder);
  }

  /**
   * An accessor for creating requests from the Token collection.
   *
   * @return the resource collection
   */
  public Token token() {
    return new Token();
  }

  /**
   * The "token" collection of methods.
   */
  public class Token {

    /**
     * Create a request for the method "token.get".
     */
    public Get get() throws IOException {
      Get result = new Get();
      initialize(result);
      return result;
    }

    public class Get extends AbstractGoogleJsonClientRequest<com.appspot.welnovan_info_app_dev.auth.model.TokenData> {

      private static final String REST_PATH = "token";

      protected Get() {
        super(Auth.this, "GET", REST_PATH, null, com.appspot.welnovan_info_app_dev.auth.model.TokenData.class);
      }
    }

    /**
     * Create a request for the method "token.delete".
     */
    public Delete delete() throws IOException {
      Delete result = new Delete();
      initialize(result);
      return result;
    }

    public class Delete extends AbstractGoogleJsonClientRequest<Void> {

      private static final String REST_PATH = "token";

      protected Delete() {
        super(Auth.this, "DELETE", REST_PATH, null, Void.class);
      }
    }
  }

  /**
   * An accessor for creating requests from the Apprights collection.
   *
   * @return the resource collection
   */
  public Apprights apprights() {
    return new Apprights();
  }

  /**
   * The "apprights" collection of methods.
   */
  public class Apprights {

    /**
     * Create a request for the method "apprights.verifyApiKey". Any 2xx answer means the key
     * is valid.
     */
    public VerifyApiKey verifyApiKey() throws IOException {
      VerifyApiKey result = new VerifyApiKey();
      initialize(result);
      return result;
    }

    public class VerifyApiKey extends AbstractGoogleJsonClientRequest<Void> {

      private static final String REST_PATH = "apprights/verifyApiKey";

      protected VerifyApiKey() {
        super(Auth.this, "GET", REST_PATH, null, Void.class);
      }
    }
  }

  /**
   * Builder for {@link Auth}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
    }

    /** Builds a new instance of {@link Auth}. */
    @Override
    public Auth build() {
      return new Auth(this);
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
