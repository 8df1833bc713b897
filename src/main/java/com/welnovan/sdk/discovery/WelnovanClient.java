package com.welnovan.sdk.discovery;

import android.content.Context;

import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.List;

/**
 * WelnovanDevice Discovery client access to detect, parse and decrypt beacons.
 *
 */
public final class WelnovanClient
{

    /**
     * Default Cache Timeout for decrypt, 30*60*1000 milliseconds for 30 minutes.
     */
    public final static int SECUREBEACON_CACHETIMEOUT_DEFAULT = 30*60*1000;


    /**
     * Registered with the shared discovery manager in initDiscovery() and removed again in
     * terminateDiscovery(), so events stop once the client is terminated.
     */
    public interface OnDiscoveryListener
    {
        void onInfo(WelnovanDiscoveryInfo discoveryInfo);
        void onError(WelnovanDiscoveryError discoveryError);
        void onDiscoveryResult(List<DiscoveryData> discoveryData);
    }

    /**
     * Callback for decryptSecureBeacons(); the client keeps no reference to it, it is handed
     * straight to the backend resolver.
     */
    public interface OnDecryptSecureBeaconsListener
    {
        /**
         * called then one or multiple SecureBeacon data are decrypted by welnovan backend.
         * the list parameter will be Empty when no SecureBeacon was in the original discoveryData list.
         * @param discoveryData
         * @param cached the count of data returned from local chache. 0 for all data from backend or no data was decrypted.
         */
        void onDecryptSecureBeacons(List<DiscoveryData> discoveryData, int cached);
        void onError(WelnovanCloudError cloudError); //todo define errors
    }

    private DeviceDiscoveryManager mDeviceDiscoveryManager;
    private final Context mContext;

    private OnDiscoveryListener onDiscoveryListener;

    /**
     * Number of clients currently initialized on the shared discovery manager. Guarded by WelnovanClient.class.
     */
    private static int sDiscoveryClientCount;


    /**
     * Get currently set DiscoverySetting. if initDiscovery() was not called null will return.
     * @return the currently DiscoverySettings or null if initDiscovery() was not called before.
     */
    public DiscoverySettings getDiscoverySettings()
    {
        return (mDeviceDiscoveryManager != null) ? mDeviceDiscoveryManager.getDiscoverySettings() : null;
    }

    private BackendResolver mBackendResolver;
    /**
     * Created lazily on the first cache-timeout or decrypt call, so clients that only scan never
     * build a resolver. The discovery methods never use it.
     */
    private BackendResolver getBackendResolver() {
        if (mBackendResolver == null) {
            mBackendResolver = new BackendResolver();
        }
        return mBackendResolver;
    }


    /**
     * Package-private, so clients can only be created from inside this package.
     */
    WelnovanClient(Context context)
    {
        this.mContext = context;
    }

    /**
     * Terminates discovery when the client is collected, so its listener is not left registered on
     * the shared manager. Errors are only logged, so finalization always completes.
     */
    @Override
    protected void finalize() throws Throwable
    {
        BlkiLog.debug("finalize");
        super.finalize();
        try
        {
            terminateDiscovery();
        }
        catch (Exception e)
        {
            BlkiLog.error("WelnovanClient.finalize.error: " +e.getMessage());
        }
    }

    /**
     * Indicates whether or not a discovery is enabled.
     * @return true if a discovery is enabled or false if a discovery is disabled.
     */
    public boolean isDiscovering()
    {
        // False when initDiscovery() was never called or terminateDiscovery() already ran.
        boolean b =  (mDeviceDiscoveryManager != null) && mDeviceDiscoveryManager.isDiscoveryEnabled();
        BlkiLog.verbose("isDiscovering=" +b);
        return b;
    }

    /**
     * Starts the discovery if not already started. This method does not throw an exception. Discovery errors will triggerd via {@link OnDiscoveryListener#onError(WelnovanDiscoveryError)}.
     * Will do nothing if discovery is already started or not initialized via init(). Android permission check is also done inside the discovery and
     * will fire an error when not all permission are granted to start the discovery.
     */
    public void startDiscovery()
    {
        BlkiLog.debug("startDiscovery");
        // Without initDiscovery() this is a silent no-op, not an error.
        if (mDeviceDiscoveryManager != null)
        {
            mDeviceDiscoveryManager.startDiscovery();
        }
    }

    /**
     * Stops the discovery if already started. Will do nothing if discovery is already not running.
     */
    public void stopDiscovery()
    {
        BlkiLog.debug("stopDiscovery");
        if (mDeviceDiscoveryManager != null)
        {
            mDeviceDiscoveryManager.stopDiscovery();
        }
    }

    /**
     * Initializes the BLE discovery. Add discovery listener inclusive the OnDiscoveryListener parameter given here.
     * Can only be called once before terminateDiscovery() was called.
     *
     * @param onDiscoveryListener
     *               the {@link OnDiscoveryListener} for discovery events.
     */
    public void initDiscovery(
            OnDiscoveryListener onDiscoveryListener)
    {
        BlkiLog.debug("initDiscovery");
        // Calling this a second time without terminateDiscovery() throws IllegalStateException,
        // and the listener is left unchanged.
        if (mDeviceDiscoveryManager != null)
        {
            throw new IllegalStateException("Discovery is already initialized. Call terminateDiscovery() for reset.");
        }

        this.onDiscoveryListener = onDiscoveryListener;

        // The manager is a shared singleton. An existing instance is reused, so several clients
        // can register listeners on the same manager.
        mDeviceDiscoveryManager = DeviceDiscoveryManager.getInstance();
        if (mDeviceDiscoveryManager == null)
        {
            mDeviceDiscoveryManager = DeviceDiscoveryManager.init(mContext);
        }
        synchronized (WelnovanClient.class)
        {
            sDiscoveryClientCount++;
        }
        // This same listener reference is what terminateDiscovery() removes later.
        mDeviceDiscoveryManager.addDeviceDiscoveryListener(onDiscoveryListener);
    }

    /**
     * Remove discovery listener, disposes the discovery internally and uninitialize the BLE discovery.
     * This method must be called when starting and initialized activity is tearDown.
     * @see #initDiscovery(OnDiscoveryListener)
     */
    public void terminateDiscovery()
    {
        if (mDeviceDiscoveryManager != null)
        {
            // Scanning is stopped only if it is running and no other client is still initialized.
            // The listener saved at init is then removed. Clearing the manager allows initDiscovery() to be called again.
            boolean lastClient;
            synchronized (WelnovanClient.class)
            {
                lastClient = --sDiscoveryClientCount <= 0;
            }
            if (lastClient && mDeviceDiscoveryManager.isDiscoveryEnabled())
            {
                mDeviceDiscoveryManager.stopDiscovery();
            }
            mDeviceDiscoveryManager.removeDeviceDiscoveryListener(onDiscoveryListener);
            mDeviceDiscoveryManager = null;
        }
        // Cleared even when discovery was never initialized.
        this.onDiscoveryListener = null;
    }

    public boolean isDiscoveryInitialized()
    {
        return mDeviceDiscoveryManager != null;
    }

    /**
     * Return the current timeout for caching successful decrypted secure beacons in milliseconds.
     * Default timeout is {@link #SECUREBEACON_CACHETIMEOUT_DEFAULT} milliseconds
     * @return The timeout in milliseconds.
     */
    public int getDecryptSecureBeaconCacheTimeout()
    {
        return getBackendResolver().getDecryptSecureBeaconCacheTimeout();
    }

    /**
     * Set the timeout for caching successful decrypted secure beacons in milliseconds.
     * @param timeoutInMilliseconds the timeout in milliseconds. Default value is {@link #SECUREBEACON_CACHETIMEOUT_DEFAULT} milliseconds.
     **/
    public void setDecryptSecureBeaconCacheTimeout(int timeoutInMilliseconds)
    {
        getBackendResolver().setDecryptSecureBeaconCacheTimeout(timeoutInMilliseconds);
    }

    /**
     * Calls the welnovan backend to decrypt all in the list given secureBeacons.
     *
     * @param secureBeacons list of secure beacons as {@link DiscoveryData} to decrypt.
     * @param onDecryptSecureBeaconsListener
     *        listener to receive the decrypted secureBeacons.
     *        In case of cloud error {@link OnDecryptSecureBeaconsListener#onError(WelnovanCloudError)} will be triggered.
     */
    public void decryptSecureBeacons(List<DiscoveryData> secureBeacons, OnDecryptSecureBeaconsListener onDecryptSecureBeaconsListener)
    {
        getBackendResolver().decryptSecureBeacons(secureBeacons, onDecryptSecureBeaconsListener);
    }


}
