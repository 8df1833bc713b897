/*
 * Acts as the public entry point to the cloud services. It creates one client per service on first
 * use, gives every client the same AuthClientApi for its token, and forwards each data call to the
 * matching client. Every client made by a getter is recorded in initializedClientApis, so a change
 * of server environment can notify them all. Changing credentials triggers a logout, which closes
 * the session, drops the config, secure-beacon and mobile clients, and resets the config data
 * manager. The auth and monitoring clients are kept. login fetches the token on a background
 * thread and reports the outcome to a listener on the main thread.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration;
import com.appspot.welnovan_info_app_dev.config.model.ResponseData;
import com.appspot.welnovan_info_app_dev.devices.model.FirmwareDownloadData;
import com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfo;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundle;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleRequestInfo;
import com.appspot.welnovan_info_app_dev.monitoring.model.BlukiiStat;
import com.appspot.welnovan_info_app_dev.securebeacon.model.SecureBeacon;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.info.InfoData;
import com.welnovan.sdk.internal.Mirror;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WelnovanCloud {
    public interface OnLoginListener {
        void onLogin();
        void onError(WelnovanCloudError error);
    }

    /**
     * Holds every client created by a getter. onChangedServerEnvironment walks this list, and
     * logout removes the clients it discards.
     */
    private final List<ClientApiBase> initializedClientApis = new ArrayList<>();

    private final Context mContext;
    private AuthClientApi authClientApi;
    private ConfigClientApi configClientApi;
    private SecureBeaconClientApi secureBeaconClientApi;
    private MobileClientApi mobileClientApi;
    private MonitoringClientApi monitoringClientApi;

    WelnovanCloud(Context context) {
        mContext = context;
        // Creates the auth client right away and gives it the API key stored in the cloud
        // preferences.
        getAuthClientApi().setApiKey(CloudPreferences.getInstance().getApiKey(mContext));
    }

    public void setCredentials(String user, String password) {
        boolean changed = getAuthClientApi().setCredentials(user, password);

        // Logs out only when the user or password really differs, so repeating the same
        // credentials keeps the session.
        if(changed){
            logout();
        }
    }

    @Deprecated
    public void setApiKey(String apiKey) {
        BlkiLog.warn("This Method is deprecated. Provide api key instead via Manifest (see WelnovanController for more information).");
    }

    public WelnovanCloudUserRole getUserRole() {
        // The role is reported only while a token is held, otherwise UNKNOWN.
        if(isAuthenticated()) {
            return authClientApi.getRole();
        }

        return WelnovanCloudUserRole.UNKNOWN;
    }

    public boolean isAuthenticated(){
        // Reads authClientApi directly instead of through the getter, so checking does not create
        // the client.
        return (authClientApi != null) && authClientApi.isAuthenticated();
    }

    public void login(OnLoginListener listener) {
        // Runs on the thread pool executor, so the login does not wait behind other AsyncTasks on
        // the default serial executor.
        new LoginTask(listener, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void logout() {
        if(isAuthenticated()) {
            // close deletes the token on the server and clears it locally.
            authClientApi.close();
        }

        // Each client is removed from the list before it is nulled, so later environment changes
        // skip discarded clients. The next getter call builds a fresh one.
        initializedClientApis.remove(configClientApi);
        configClientApi = null;

        initializedClientApis.remove(secureBeaconClientApi);
        secureBeaconClientApi = null;

        initializedClientApis.remove(mobileClientApi);
        mobileClientApi = null;

        try {
            // reset is called by name through Mirror on the config data manager. A failure is only
            // logged and does not stop the logout.
            Mirror.call(WelnovanController.getInstance().getConfigDataManager(), "reset");
        } catch (Exception ex) {
            BlkiLog.error("logout.error: " + ex.getMessage());
        }
    }

    private void onChangedServerEnvironment() {
        // Notifies each recorded client, including the auth client, whose handler closes the
        // session.
        for(ClientApiBase clientApiBase : initializedClientApis) {
            clientApiBase.onChangedServerEnvironment();
        }

        try {
            Mirror.call(WelnovanController.getInstance().getConfigDataManager(), "reset");
        } catch (Exception ex) {
            BlkiLog.error("onChangedServerEnvironment.error: " + ex.getMessage());
        }
    }

    private AuthClientApi getAuthClientApi() {
        if(authClientApi == null) {
            authClientApi = new AuthClientApi(mContext);
            initializedClientApis.add(authClientApi);
        }

        return authClientApi;
    }

    /**
     * Built on first use with the shared auth client and registered for environment-change
     * notices. The service getters below follow the same pattern.
     */
    private ConfigClientApi getConfigClientApi() throws ClientApiBase.UnauthorizedException {
        if(configClientApi == null) {
            configClientApi = new ConfigClientApi(mContext, getAuthClientApi());
            initializedClientApis.add(configClientApi);
        }

        return configClientApi;
    }

    private SecureBeaconClientApi getSecureBeaconClientApi() throws ClientApiBase.UnauthorizedException {
        if(secureBeaconClientApi == null) {
            secureBeaconClientApi = new SecureBeaconClientApi(mContext, getAuthClientApi());
            initializedClientApis.add(secureBeaconClientApi);
        }

        return secureBeaconClientApi;
    }

    private MobileClientApi getMobileClientApi() throws ClientApiBase.UnauthorizedException {
        if(mobileClientApi == null) {
            mobileClientApi = new MobileClientApi(mContext, getAuthClientApi());
            initializedClientApis.add(mobileClientApi);
        }

        return mobileClientApi;
    }

    private MonitoringClientApi getMonitoringClientApi() throws ClientApiBase.UnauthorizedException {
        if(monitoringClientApi == null) {
            monitoringClientApi = new MonitoringClientApi(mContext, getAuthClientApi());
            initializedClientApis.add(monitoringClientApi);
        }

        return monitoringClientApi;
    }

    /**
     * The methods from here on forward to the matching client, creating it if needed, and let its
     * exceptions pass through.
     */
    List<SecureBeacon> getSecureBeacons(List<String> secureBeaconNames) throws Exception {
        return getSecureBeaconClientApi().getSecureBeacons(secureBeaconNames);
    }

    List<WelnovanInfo> getWelnovanInfos(List<String> beaconIds) throws Exception {
        return getMobileClientApi().getWelnovanInfos(beaconIds);
    }

    List<InfoBundle> getInfoBundles(List<InfoBundleRequestInfo> infoBundleRequestInfos) throws Exception {
        return getMobileClientApi().getInfoBundles(infoBundleRequestInfos);
    }

    void reportInfoPoint(InfoData infoData, String bundleId, String infoType, String manager, String deviceId) throws Exception {
        getMobileClientApi().reportInfoPoint(infoData, bundleId, infoType, manager, deviceId);
    }

    void reportInfoStatistic(String timePeriod, long totalCount, int totalKb) throws Exception {
        getMobileClientApi().reportInfoStatistic(timePeriod, totalCount, totalKb);
    }

    WelnovanConfiguration loadWelnovan(String beaconId) throws Exception {
        BlkiLog.debug("loadWelnovan");
        return getConfigClientApi().getWelnovanData(beaconId);
    }

    Map<String,String>  syncUp(List<WelnovanConfiguration> bdinfos) throws Exception {
        BlkiLog.debug("syncUp");
        return getConfigClientApi().setConfigData(bdinfos);
    }

    List<WelnovanConfiguration> syncDown(long modifiedAfter, boolean includeSecure, List<String> beacons) throws Exception {
        BlkiLog.debug("syncDown");
        return getConfigClientApi().getConfigData(modifiedAfter, includeSecure, beacons);
    }

    ResponseData assignBlukiis(String blukiis) throws Exception {
        BlkiLog.debug("assignBlukiis");
        return getConfigClientApi().assignBlukiis(blukiis);
    }

    void monitorWelnovanStats(ArrayList<BlukiiStat> welnovanStats, Context context) throws Exception {
        BlkiLog.debug("MonitoringJob: monitorWelnovanStats");
        getMonitoringClientApi().monitorWelnovanStats(welnovanStats, context);
    }

    FirmwareDownloadData getFirmwareDownloadData(String hardwareId, String firmwareId) throws Exception {
        BlkiLog.debug("getFirmwareDownloadData");
        return getConfigClientApi().getFirmwareDownloadData(hardwareId, firmwareId);
    }

    /**
     * The parameters are unused. The result is null on success, or otherwise the error mapped from
     * the failure.
     */
    private static class LoginTask extends AsyncTask<String, Void, WelnovanCloudError> {
        private OnLoginListener mListener;
        /**
         * Held weakly so a pending login does not keep WelnovanCloud alive.
         */
        private WeakReference<WelnovanCloud> ref;

        LoginTask(OnLoginListener listener, WelnovanCloud welnovanCloud) {
            mListener = listener;
            ref = new WeakReference<>(welnovanCloud);
        }

        @Override
        protected WelnovanCloudError doInBackground(String... params) {
            WelnovanCloud welnovanCloud = ref.get();
            try {
                // Fetching a token is the whole login. On success the token, role and expiry are
                // cached in the auth client.
                welnovanCloud.getAuthClientApi().getToken();
                return null;
            } catch (Exception ex) {
                // The exception's cause, not the exception itself, is mapped to the error.
                return WelnovanCloudError.from(ex.getCause());
            }
        }

        @Override
        protected void onPostExecute(WelnovanCloudError error) {
            if (mListener != null) {
                if(error == null) {
                    mListener.onLogin();
                } else {
                    mListener.onError(error);
                }
            }
        }
    }
}
