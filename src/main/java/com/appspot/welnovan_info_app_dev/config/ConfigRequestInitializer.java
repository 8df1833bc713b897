package com.appspot.welnovan_info_app_dev.config;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Config request initializer for setting properties like key and userIp.
 *
 * <p>
 * The simplest usage is to use it to set the key parameter:
 * </p>
 *
 * <pre>   public static final GoogleClientRequestInitializer KEY_INITIALIZER =
 *       new ConfigRequestInitializer(KEY);</pre>
 *
 * <p>
 * There is also a constructor to set both the key and userIp parameters:
 * </p>
 *
 * <pre>   public static final GoogleClientRequestInitializer INITIALIZER =
 *       new ConfigRequestInitializer(KEY, USER_IP);</pre>
 *
 * <p>
 * If you want to implement custom logic, extend it like this:
 * </p>
 *
 * <pre>   public static class MyRequestInitializer extends ConfigRequestInitializer {</pre>
 *
 * <pre>     {@code @Override}
 *       public void initializeConfigRequest(ConfigRequest<?> request) {
 *         // custom logic
 *       }
 *   }</pre>
 *
 * <p>
 * Finally, to set the key and userIp parameters and insert custom logic, extend it like this:
 * </p>
 *
 * <pre>   public static class MyRequestInitializer2 extends ConfigRequestInitializer {</pre>
 *
 * <pre>     public MyRequestInitializer2() {
 *         super(KEY, USER_IP);
 *       }</pre>
 *
 * <pre>     {@code @Override}
 *       public void initializeConfigRequest(ConfigRequest<?> request) {
 *         // custom logic
 *       }
 *   }</pre>
 */
public class ConfigRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

  /**
   * Sets neither key nor userIp, so only the initializeConfigRequest hook has any effect.
   */
  public ConfigRequestInitializer() {}

  /**
   * @param key API key or {@code null} to leave it unchanged
   */
  public ConfigRequestInitializer(String key) {
    // A null key leaves each request's own key unchanged.
    super(key);
  }

  /**
   * @param key API key or {@code null} to leave it unchanged
   * @param userIp user IP or {@code null} to leave it unchanged
   */
  public ConfigRequestInitializer(String key, String userIp) {
    super(key, userIp);
  }

  /**
   * Final so subclasses cannot skip the key and userIp step. Custom logic goes into
   * initializeConfigRequest instead.
   */
  @Override
  public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request)
      throws IOException {
    // The key and userIp are applied first, so the hook below sees them and can overwrite them.
    super.initializeJsonRequest(request);
    // Assumes every request passed in is a ConfigRequest. Attaching this initializer to another
    // client's requests would throw ClassCastException.
    initializeConfigRequest((ConfigRequest<?>) request);
  }

  /**
   * Initializes Config request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
   * </p>
   *
   * @throws IOException I/O exception
   */
  protected void initializeConfigRequest(ConfigRequest<?> request) throws IOException {
  }
}
