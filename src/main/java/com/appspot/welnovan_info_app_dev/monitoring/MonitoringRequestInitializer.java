package com.appspot.welnovan_info_app_dev.monitoring;

/**
 * Monitoring request initializer for setting properties like key and userIp.
 *
 * <p>
 * The simplest usage is to use it to set the key parameter:
 * </p>
 *
 * <pre>
   public static final GoogleClientRequestInitializer KEY_INITIALIZER =
       new MonitoringRequestInitializer(KEY);
 * </pre>
 *
 * <p>
 * There is also a constructor to set both the key and userIp parameters:
 * </p>
 *
 * <pre>
   public static final GoogleClientRequestInitializer INITIALIZER =
       new MonitoringRequestInitializer(KEY, USER_IP);
 * </pre>
 *
 * <p>
 * If you want to implement custom logic, extend it like this:
 * </p>
 *
 * <pre>
   public static class MyRequestInitializer extends MonitoringRequestInitializer {

     {@literal @}Override
     public void initializeMonitoringRequest(MonitoringRequest<?> request) {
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
   public static class MyRequestInitializer2 extends MonitoringRequestInitializer {

     public MyRequestInitializer2() {
       super(KEY, USER_IP);
     }

     {@literal @}Override
     public void initializeMonitoringRequest(MonitoringRequest<?> request) {
       // custom logic
     }
   }
 * </pre>
 */
public class MonitoringRequestInitializer extends com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer {

  /**
   * With no key and no userIp set, only logic added by a subclass in initializeMonitoringRequest
   * affects requests.
   */
  public MonitoringRequestInitializer() {
  }

  /**
   * @param key API key or {@code null} to leave it unchanged
   */
  public MonitoringRequestInitializer(String key) {
    // A null key leaves the key already on each request unchanged.
    super(key);
  }

  /**
   * @param key API key or {@code null} to leave it unchanged
   * @param userIp user IP or {@code null} to leave it unchanged
   */
  public MonitoringRequestInitializer(String key, String userIp) {
    super(key, userIp);
  }

  /**
   * Final so a subclass cannot skip the common key and userIp handling. Subclasses hook in through
   * initializeMonitoringRequest instead.
   */
  @Override
  public final void initializeJsonRequest(com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<?> request)
      throws java.io.IOException {
    // Common parameters go first, so custom logic that runs after them can still overwrite key or
    // userIp.
    super.initializeJsonRequest(request);
    // The cast requires this initializer to be installed only on a Monitoring client, whose
    // requests all extend MonitoringRequest. Any other request type throws ClassCastException.
    initializeMonitoringRequest((MonitoringRequest<?>) request);
  }

  /**
   * Initializes Monitoring request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest)}.
   * </p>
   *
   * @throws java.io.IOException I/O exception
   */
  protected void initializeMonitoringRequest(MonitoringRequest<?> request) throws java.io.IOException {
  }
}
