/*
 * Process-wide entry point that hands out the SDK's component objects. init creates the single
 * instance once and getInstance returns it, so init must run first. The discovery, info, config
 * data and cloud getters each build their object on the first call through Util.createInstance
 * with the stored context, then cache it. Device configs are built fresh on every call from that
 * context and a BluetoothDevice.
 */
package com.welnovan.sdk.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.DataManager;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import com.welnovan.sdk.discovery.WelnovanClient;
import com.welnovan.sdk.info.WelnovanInfo;
import com.welnovan.sdk.internal.ApiKeyValidator;
import com.welnovan.sdk.logging.BlkiLog;

public final class WelnovanController {

    private WelnovanClient mWelnovanClient;
    private DataManager mDataManager;
    private WelnovanInfo mWelnovanInfo;
    private WelnovanCloud mWelnovanCloud;
    /**
     * Stored as given rather than converted to the application context, and passed to every
     * component this controller creates.
     */
    private final Context mContext;

    /*
    -------------------------------------------------------------------------------
        C C L A S S  S T A T I C  P A R T
    -------------------------------------------------------------------------------
     */

    private static WelnovanController mInstance;

    private WelnovanController(Context aContext) {

        mContext = aContext;
        // If this check throws, init never assigns mInstance, so init can be called again.
        ApiKeyValidator.requireApiKey(aContext);

    }

    public static synchronized WelnovanController init(Context aContext) {

        // A second init fails even with a different context; later callers must use getInstance.
        if (mInstance != null) {

            throw new RuntimeException("WelnovanController has been initialized yet, please call getInstance() instead!");

        }

        mInstance = new WelnovanController(aContext);

        return mInstance;

    }

    public static synchronized WelnovanController getInstance() {

        if (mInstance == null) {

            throw new RuntimeException("WelnovanController has not been initialized yet, please call init() instead!");

        }

        return mInstance;

    }

    /*
    -------------------------------------------------------------------------------
        C C L A S S  M E T H O D S
    -------------------------------------------------------------------------------
     */

    public synchronized WelnovanClient getDiscoveryClient() {

        // A failed creation is only logged and leaves the field null, so this call returns null
        // and the next call tries again.
        if (mWelnovanClient == null) {

            try {

                mWelnovanClient = (WelnovanClient) Util.createInstance(WelnovanClient.class.getName(), mContext, Context.class);

            } catch (Exception e) {

                BlkiLog.error("getDiscoveryClient.error: " + e.getMessage());

            }

        }

        return mWelnovanClient;

    }

    public synchronized WelnovanInfo getInfoClient() {

        if (mWelnovanInfo == null) {

            try {

                mWelnovanInfo = (WelnovanInfo) Util.createInstance(WelnovanInfo.class.getName(), mContext, Context.class);

            } catch (Exception e) {

                BlkiLog.error("getWelnovanInfoClient.error: " + e.getMessage());

            }

        }

        return mWelnovanInfo;

    }

    public synchronized DataManager getConfigDataManager() {

        if (mDataManager == null) {

            try {

                mDataManager = (DataManager) Util.createInstance(DataManager.class.getName(), mContext, Context.class);

            } catch (Exception e) {

                BlkiLog.error("getConfigDataManager.error: " + e.getMessage());

            }

        }

        return mDataManager;

    }

    /**
     * The cast to T is unchecked, but the class built is aType itself, so the result matches T
     * whenever creation succeeds.
     */
    @SuppressWarnings("unchecked")
    private <T extends Welnovan> T getNewWelnovanConfig(BluetoothDevice aDevice, Class<T> aType) {

        try {

            // Each class built here needs a constructor taking exactly (Context, BluetoothDevice);
            // a missing one, or any exception while building, is logged and yields null.
            Object[] pvParams = new Object[]{mContext, aDevice};
            Class<?>[] pvTypes = new Class<?>[]{Context.class, BluetoothDevice.class};

            return (T)Util.createInstance(aType.getName(), pvParams, pvTypes);

        } catch (Exception e) {

            BlkiLog.error("getNewWelnovanConfig.error: " + e.getMessage());

        }

        return null;

    }

    /**
     * Neither cached nor synchronized, so every call returns a new object for the given device.
     */
    public Welnovan getNewWelnovanConfig(BluetoothDevice aDevice) {

        return getNewWelnovanConfig(aDevice, Welnovan.class);

    }

    public SmartBeacon getNewSmartBeaconConfig(BluetoothDevice aDevice) {

        return getNewWelnovanConfig(aDevice, SmartBeacon.class);

    }

    public SmartKey getNewSmartKeyConfig(BluetoothDevice aDevice) {

        return getNewWelnovanConfig(aDevice, SmartKey.class);

    }

    /**
     * Follows the same lazy, retry-on-failure pattern as the other getters; synchronized so
     * concurrent callers share one cloud object.
     */
    public synchronized WelnovanCloud getCloud() {

        if (mWelnovanCloud == null) {

            try {

                mWelnovanCloud = (WelnovanCloud) Util.createInstance(WelnovanCloud.class.getName(), mContext, Context.class);

            } catch (Exception e) {

                BlkiLog.error("getCloud.error: " + e.getMessage());

            }

        }

        return mWelnovanCloud;

    }

}
