package com.welnovan.sdk.info;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Provides interface to Welnovan API.
 * <p>
 * In the moment it is responsible for detecting Welnovan devices (beacons).
 */
public final class WelnovanClient
{
    private final SdkLogger sdkLogger = new SdkLogger(WelnovanClient.class.getSimpleName());

    /**
     * The prefix of each code names the stage that failed: discovery service, BLE discovery, or
     * backend resolve.
     */
    public enum ErrorCode
    {
        ERROR_DISCOVERYSERVICE_START_FAILED,
        ERROR_DISCOVERYSERVICE_STOP_FAILED,

        ERROR_DISCOVERY_BLUETOOTH_OFF,
        ERROR_DISCOVERY_STARTBLE_FAILED,
        ERROR_DISCOVERY_STOPBLE_FAILED,

        ERROR_RESOLVE_NOINTERNETCONNECTION,
        ERROR_RESOLVE_BACKEND_CONNECTION_FAILED,
        ERROR_RESOLVE_NODATA,
        ERROR_RESOLVE_INVALID_TAGFORMAT,
        ERROR_RESOLVE_MISSING_PARAMETERS
    }

    public enum InfoCode
    {
        INFO_DISCOVERY_BLESCAN_STARTED,
        INFO_DISCOVERY_BLESCAN_STOPPED,
        INFO_DISCOVERY_BLESCAN_PAUSED
    }

    /**
     * Interface definition for a listener to receive device discovery notifications.
     */
    public static abstract class OnDiscoveryListener
    {
        /**
         * Callback if discovery is initialized and can be used.
         */
        public void onInitialized(Context context)
        {
        }

        /**
         * Callback if discovery is started. Discovery is running from this point.
         */
        public void onDiscoveryStarted()
        {
        }
        /**
         * Callback if some error condition happens. The error code describes details what occurred.
         *
         * @param errorCode Error code
         */
        public void onError(ErrorCode errorCode)
        {
        }

        /**
         * Callback if some information condition happens. The info code  describes details what occurred.
         *
         * @param infoCode Info code
         */
        public void onInfo(InfoCode infoCode)
        {
        }

        /**
         * Callback if devices where discovered.
         */
        public void onDiscoveryResult(ArrayList<OutputElement> foundDevices)
        {
        }
    }

    /**
     * Usage of the Welnovan API depends on a fixed device setup. Use the feature validation to check the requirements.
     */
    private final FeatureValidator featureValidator;

    // hold whole settings
    private final DiscoverySettings discoverySettings;
    /**
     * The same instance is handed to BackendResolver and returned by getResolveSettings(), so
     * changes made by the app are seen on the resolve path.
     */
    private final ResolveSettings resolveSettings;

    private final Context context;
    /**
     * Set by initDiscovery and cleared by terminateDiscovery. Every forwarding callback checks for
     * null, so events that arrive after termination are dropped silently.
     */
    private OnDiscoveryListener onDiscoveryListener;

    /**
     * Null until initDiscovery. Before that, start and stop do nothing, and isDiscovering and
     * isDiscoveryInitialized return false.
     */
    private DeviceDiscoveryJobManager deviceDiscoveryJobManager;

    private final BackendResolver backendResolver;

    // Android SDK version handed to the DeviceDiscoveryJobManager; it does NOT change the Android version at all!
    private int jobServiceSdkVersion = 24;

    /**
     * Creates a new client without starting async steps (async connections to server or whatever).
     * <p>
     * The constructor only saves the given parameter. So it can be re-used for different aspects.
     *
     * @param context Mandatory to be given. Reference to context.
     */
    public WelnovanClient(Context context)
    {
        // Fails fast, because every helper built below keeps this context.
        if (context == null)
        {
            throw new NullPointerException("Context must not be null.");
        }

        this.context = context;

        // featureValidator and resolveSettings must exist before BackendResolver is built, since
        // it receives both.
        this.featureValidator = new FeatureValidator(context);
        this.discoverySettings = new DiscoverySettings();
        this.resolveSettings = new ResolveSettings();

        // the backend Resolver (web service handler)
        backendResolver = new BackendResolver(context, resolveSettings, featureValidator);

    }

    /**
     * Get the feature validator which checks if all requirements are fulfilled.
     *
     * @return FeatureValidator object
     */
    public FeatureValidator getFeatureValidator()
    {
        return featureValidator;
    }

    /**
     * Getter for Resolve Settings.
     * Resolve Settings provide configuration item for Resolve processes.
     */
    public ResolveSettings getResolveSettings()
    {
        return resolveSettings;
    }

    /**
     * Getter for Discovery Settings.
     * Discovery Settings provide configuration item for Discovery processes.
     */
    public DiscoverySettings getDiscoverySettings()
    {
        return discoverySettings;
    }

    /**
     * Finalize override to terminate the discovery
     *
     * @throws Throwable throws error if an exception occur
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Termination errors are logged and not rethrown, so finalization still completes.
        // Finalizer timing is not guaranteed, so call terminateDiscovery explicitly when done.
        sdkLogger.debug("finalize");
        super.finalize();
        try
        {
            terminateDiscovery();

        }
        catch (Exception e)
        {
            sdkLogger.error("WelnovanClient.finalize.error: " +  e.getMessage());
        }
    }

    /**
     * Check if beacon discovering is currently running
     *
     * @return boolean, if scanning is ongoing
     */
    public boolean isDiscovering()
    {
        boolean isScanning = false;
        if (deviceDiscoveryJobManager != null)
        {
            isScanning = deviceDiscoveryJobManager.isBleScanning();
        }

        sdkLogger.debug("isDiscovering=" + isScanning);
        return isScanning;
    }

    /**
     * Start Beacon discovery which finds all Welnovan Beacons and returns found
     * devices to caller via callback (resolved if resolving is enabled).
     */
    public void startDiscovery()
    {
        sdkLogger.debug("startDiscovery");

        // Ignored without any error callback if initDiscovery has not been called.
        if(deviceDiscoveryJobManager != null){
            deviceDiscoveryJobManager.startDiscovery();
        }
    }

    /**
     * Stop Beacon discovery which finds all Welnovan Beacons.
     */
    public void stopDiscovery()
    {
        sdkLogger.debug("stopDiscovery");

        if(deviceDiscoveryJobManager != null) {
            deviceDiscoveryJobManager.stopDiscovery();
        }
    }

    /**
     * Overrides the SDK version handed to the discovery job manager.
     * @param jobServiceSdkVersion SDK version to use
     */
    void setJobServiceSdkVersion(int jobServiceSdkVersion)
    {
        // Only read when initDiscovery builds a job manager. An existing manager keeps the value
        // it was given.
        this.jobServiceSdkVersion = jobServiceSdkVersion;
    }

    /**
     * This must be separately called before discovery is started
     * to set up the discovery job manager which is used by startDiscovery.
     **/
    public void initDiscovery(@NonNull OnDiscoveryListener onDiscoveryListener)
    {
        sdkLogger.debug("initDiscovery");

        // The listener is stored before the manager is created, so any callback the manager raises
        // already finds it set.
        this.onDiscoveryListener = onDiscoveryListener;

        // The current jobServiceSdkVersion is captured here. Set it before this call for it to
        // apply.
        deviceDiscoveryJobManager = new DeviceDiscoveryJobManager(context,discoverySettings,onDeviceDiscoveryListener, jobServiceSdkVersion);
    }

    /**
     * Reverse to InitDiscovery: terminates the discovery of the JobManager object and drops the listener.
     **/
    public void terminateDiscovery()
    {
        // The manager is terminated before the listener is dropped, so events raised during
        // termination still reach the owner. The manager reference itself is kept.
        if (deviceDiscoveryJobManager != null)
        {
            deviceDiscoveryJobManager.terminateDiscovery();
        }

        onDiscoveryListener = null;
    }

    /**
     * Check if discovery process is initialized
     *
     * @return boolean true if discovery is initialized meaning ready for start
     */
    public boolean isDiscoveryInitialized()
    {
        boolean bRet = false;
        if (deviceDiscoveryJobManager != null)
        {
            bRet = deviceDiscoveryJobManager.isDiscoveryInitialized();
        }

        return bRet;
    }

    // callback interface from device discovery
    private final OnDeviceDiscoveryListener onDeviceDiscoveryListener = new OnDeviceDiscoveryListener()
    {
        @Override
        public void onDiscoveryInitialized()
        {
            // call back to owner
			if (onDiscoveryListener != null)
			{
                sdkLogger.debug("onDiscoveryInitialized");
				onDiscoveryListener.onInitialized(context);
			}
        }

        @Override
        public void onDiscoveryStarted()
        {
            // call back to owner
            if (onDiscoveryListener != null)
            {
                sdkLogger.debug("onDiscoveryStarted");
                onDiscoveryListener.onDiscoveryStarted();
            }
        }

        @Override
        public void onDiscoveryResult(ArrayList<OutputElement> outputElements)
        {
            // outputElements must not be null; its size is read unconditionally.
            sdkLogger.debug("onDiscoveryResult: Count=" + outputElements.size());

            // check if resolving is enabled or not
            if (resolveSettings.isResolveEnabled() || (resolveSettings.isResolveSecureBeaconEnabled() && !outputElements.isEmpty()))
            {
                // now lookup for more details
                sdkLogger.debug("onDiscoveryResult: do resolve");
                // The list is resolved when general resolving is on, even if it is empty, or when
                // secure-beacon resolving is on and the list has entries. With only secure-beacon
                // resolving on, an empty list goes straight to the owner unresolved.
                backendResolver.resolveList(outputElements, onResolveListListener);
            }
            else
            {
                // call back to owner
                if (onDiscoveryListener != null)
                {
                    sdkLogger.debug("onDiscoveryResult: call back to owner WITHOUT resolving: count=" + outputElements.size());
                    // The raw discovery list is handed over unchanged.
                    onDiscoveryListener.onDiscoveryResult(outputElements);
                }
            }

        }

        @Override
        public void onDiscoveryError(ErrorCode errorCode)
        {
            if (onDiscoveryListener != null)
            {
                sdkLogger.debug("onDiscoveryError: " + errorCode.toString());
                onDiscoveryListener.onError(errorCode);
            }
        }

        @Override
        public void onDiscoveryInfo(InfoCode infoCode)
        {
            if (onDiscoveryListener != null)
            {
                sdkLogger.debug("onDiscoveryInfo: " + infoCode.toString());
                onDiscoveryListener.onInfo(infoCode);
            }
        }
    };

    /**
     * The resolved list reaches the owner through the same onDiscoveryResult callback as an
     * unresolved one. Resolve failures go to onError instead.
     */
    private final BackendResolver.OnResolveListListener onResolveListListener = new BackendResolver.OnResolveListListener() {
        @Override
        public void onResolveListResult(ArrayList<OutputElement> outputElements)
        {
            // call back to owner
            if (onDiscoveryListener != null)
            {
                sdkLogger.debug("onResolveListResult: call back to owner WITH resolving: count=" + outputElements.size());
                onDiscoveryListener.onDiscoveryResult(outputElements);
            }
        }

        @Override
        public void onResolveListError(ErrorCode errorCode)
        {
            if (onDiscoveryListener != null)
            {
                sdkLogger.debug("onResolveListError: " + errorCode.toString());
                onDiscoveryListener.onError(errorCode);
            }
        }
    };

    /**
     * Interface definition for a listener to receive reportResolvedElement listener calls.
     */
    public static abstract class OnReportResolvedElementListener
    {
        // callback interface if report call is successful
        public void onSuccess()
        {
        }

        // callback interface if an error occur
        public void onError(ErrorCode errorCode)
        {
        }
    }


    // Report a resolved element (delegated to backendResolver)
    public void reportResolvedElement(OutputElement outputElement, String factoryType, String locale,
                                      String appCompanyKey, final OnReportResolvedElementListener onReportResolvedElementListener)
    {
        if (backendResolver != null)
        {
            // onReportResolvedElementListener is called without a null check, so callers must pass
            // a non-null listener.
            backendResolver.reportInfoPoint(outputElement, factoryType, locale, appCompanyKey, new BackendResolver.OnReportInfoPointListener()
            {
                @Override
                public void onReportInfoPointSuccess()
                {
                    sdkLogger.debug("onReportInfoPointSuccess");
                    onReportResolvedElementListener.onSuccess();
                }

                @Override
                public void onReportInfoPointError(ErrorCode errorCode)
                {
                    sdkLogger.debug("onReportInfoPointError: " + errorCode.toString());
                    onReportResolvedElementListener.onError(errorCode);
                }
            });
        }
    }


    // Resolve an Input element to an output element
    public void resolveInputElement(InputElement inputElement, final OnResolveInputElementListener onResolveInputElementListener)
    {
        if (backendResolver != null)
        {
            // A null onResolveInputElementListener is allowed. The outcome is then discarded.
            backendResolver.resolveSingle(inputElement, new BackendResolver.OnResolveSingleListener()
            {
                @Override
                public void onResolveSingleResult(OutputElement resolvedElement)
                {
                    // call back to owner
                    if (onResolveInputElementListener != null)
                    {
                        // resolvedElement must not be null, because its id is read for logging.
                        sdkLogger.debug("onResolveSingleResult: " + resolvedElement.getId());
                        onResolveInputElementListener.onResolveResult(resolvedElement);
                    }
                }

                @Override
                public void onResolveSingleError(InputElement inputElement, ErrorCode errorCode)
                {
                    if (onResolveInputElementListener != null)
                    {
                        sdkLogger.debug("onResolveSingleError: " + errorCode.toString());
                        onResolveInputElementListener.onError(inputElement, errorCode);
                    }
                }
            });
        }
    }

    /**
     * Interface definition for a listener to receive device resolve notifications.
     */
    public static abstract class OnResolveInputElementListener
    {
        // successful resolve input element
        public void onResolveResult(OutputElement resolveResult)
        {
        }

        // error in resolve input element
        public void onError(InputElement inputElement, ErrorCode errorCode)
        {
        }
    }

}
