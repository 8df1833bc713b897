/*
 * Holds a DeviceDiscoveryWorker inside a started and bound service, used below the manager's job
 * threshold. The manager binds, takes this instance from ServiceBinder, calls initialize with the
 * settings, and then calls startDiscovery and stopDiscovery, which forward to the worker and do
 * nothing before initialize.
 */
package com.welnovan.sdk.info;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

@Deprecated
public final class DeviceDiscoveryService extends Service  {

    private SdkLogger sdkLogger = new SdkLogger(DeviceDiscoveryService.class.getSimpleName());


    /**
     * The same binder goes to every client; getService gives in-process callers the service object
     * itself.
     */
    private final IBinder mBinder = new ServiceBinder();
    private DeviceDiscoveryWorker worker;

    @Override
    public IBinder onBind(Intent intent) {
        sdkLogger.debug("onBind Service");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sdkLogger.debug("onUnbind Service");

        return super.onUnbind(intent);
    }


    class ServiceBinder extends Binder {
        DeviceDiscoveryService getService() {
            return DeviceDiscoveryService.this;
        }
    }



    void initialize(DiscoverySettings discoverySettings){
        worker = new DeviceDiscoveryWorker(this, discoverySettings );
    }

    void startDiscovery(boolean newStart, long nextScanTime) {
        sdkLogger.debug("startDiscovery: newStart="+newStart+", nextScanTime="+nextScanTime);
        if (worker != null)
            worker.startDiscovery( newStart, nextScanTime);
    }

    void stopDiscovery(){
        sdkLogger.debug("stopDiscovery");
        if (worker != null)
            worker.stopDiscovery(false);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //keep service running, until stopSelf is called
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        sdkLogger.debug("onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops any running worker before the service is torn down.
        stopDiscovery();
        super.onDestroy();
        stopSelf();
    }

}
