package com.appspot.welnovan_info_app_dev.devices;

/**
 * Devices request initializer for setting properties like key and userIp.
 *
 * <p>
 * The simplest usage is to use it to set the key parameter:
 * </p>
 *
 * <pre>
public static final GoogleClientRequestInitializer KEY_INITIALIZER =
    new DevicesRequestInitializer(KEY);
 * </pre>
 *
 * <p>
 * There is also a constructor to set both the key and userIp parameters:
 * </p>
 *
 * <pre>
public static final GoogleClientRequestInitializer INITIALIZER =
    new DevicesRequestInitializer(KEY, USER_IP);
 * </pre>
 *
 * <p>
 * If you want to implement custom logic, extend it like this:
 * </p>
 *
 * <pre>
public static class MyRequestInitializer extends DevicesRequestInitializer {

  {@literal @}Override
  public void initializeDevicesRequest(DevicesRequest<?> request) {
    // custom logic
  }
}
 * </pre>
 *
 * <p>
 * Finally, to set the key and userIp parameters and insert custom logic, extend it like this:
 * </p>
 *
 * <pre>
public static class MyRequestInitializer2 extends DevicesRequestInitializer {

  public MyRequestInitializer2() {
    super(KEY, USER_IP);
  }

  {@literal @}Override
  public void initializeDevicesRequest(DevicesRequest<?> request) {
    // custom logic
  }
}
 * </pre>
 */
public class DevicesRequestInitializer extends com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer {

  /**
   * Sets neither key nor userIp; only initializeDevicesRequest in a subclass has any effect.
   */
  public DevicesRequestInitializer() {
    super();
  }

  /**
   * @param key API key or {@code null} to leave it unchanged
   */
  public DevicesRequestInitializer(String key) {
    // A null key leaves each request's key as it was instead of clearing it.
    super(key);
  }

  /**
   * @param key API key or {@code null} to leave it unchanged
   * @param userIp user IP or {@code null} to leave it unchanged
   */
  public DevicesRequestInitializer(String key, String userIp) {
    super(key, userIp);
  }

  @Override
  public final void initializeJsonRequest(com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<?> request) throws java.io.IOException {
    // Key and userIp are applied first, so initializeDevicesRequest sees them and can overwrite
    // them.
    super.initializeJsonRequest(request);
    // Every request passed here is cast to DevicesRequest; any other request type throws
    // ClassCastException. This method is final, so subclasses hook in through
    // initializeDevicesRequest.
    initializeDevicesRequest((DevicesRequest<?>) request);
  }

  /**
   * Initializes Devices request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest)}.
   * </p>
   *
   * @throws java.io.IOException I/O exception
   */
  protected void initializeDevicesRequest(DevicesRequest<?> request) throws java.io.IOException {
    // Default implementation does nothing.
  }

}
