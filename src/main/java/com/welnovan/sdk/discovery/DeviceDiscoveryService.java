package com.welnovan.sdk.discovery;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welnovan.sdk.logging.BlkiLog;

/**
 * Service hosting the discovery worker while the manager is bound to it. Scans start only through
 * binder calls, never through start intents.
 */
public final class DeviceDiscoveryService extends Service {

    private final IBinder mBinder = new ServiceBinder();
    private DeviceDiscoveryWorker worker;

    @Override
    public IBinder onBind(Intent intent) {
        BlkiLog.debug("onBind Service");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        BlkiLog.debug("onUnbind Service");

        return super.onUnbind(intent);
    }

    /**
     * Initialize the service with the discovery settings
     *
     * @param discoverySettings  the discovery settings
     */
    void initialize(DiscoverySettings discoverySettings){
        // Replaces any previous worker. Scan start and stop calls before this are ignored.
        worker = new DeviceDiscoveryWorker(discoverySettings);
    }

    /**
     * Start the scan job on the discovery worker
     *
     * @param delay the delay after which the scan must be started
     * @param continuous whether the discovery type is continuous (false -> short)
     */
    void startScanJob(int delay, boolean continuous){
        BlkiLog.debug("startScanJob: delay="+delay+", continuous="+continuous);
        if(worker != null) worker.startScanJob(getApplicationContext(), delay, continuous, null);
    }

    /**
     * the method to stop the scan by the service
     */
    void stopScanJob(){
        BlkiLog.debug("stopScanJob");
        if(worker != null) worker.stopScanJob(getApplicationContext());
    }

    @Override
    public void onCreate() {
        BlkiLog.debug("onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(worker != null) worker.onDestroy();
        // The worker is destroyed after the framework teardown, so no scan keeps running once the
        // service is gone.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the system kills the service it is not recreated. The manager restarts it
        // on the next startDiscovery.
        return Service.START_NOT_STICKY;
    }

    class ServiceBinder extends Binder {
        /**
         * Returns the service instance itself, which works only for clients in the same process.
         */
        DeviceDiscoveryService getService() {
            return DeviceDiscoveryService.this;
        }
    }
}
