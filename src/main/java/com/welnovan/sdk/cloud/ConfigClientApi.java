/*
 * Client for the configuration and firmware endpoints of the cloud backend, usable only with an
 * authenticated AuthClientApi. Each public call except the firmware lookup hands doRequest to a
 * TimeoutRequest, along with an action name and a parameter array. doRequest dispatches to a
 * private method that builds the endpoint request, attaches the bearer token and executes it, then
 * translates HTTP errors into the base class's exception types. Endpoint objects are built lazily
 * and dropped when the server environment changes, so the next call rebuilds them against the new
 * base URL.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;

import com.appspot.welnovan_info_app_dev.config.Config;
import com.appspot.welnovan_info_app_dev.config.ConfigRequest;
import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration;
import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationCollection;
import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfigurationsData;
import com.appspot.welnovan_info_app_dev.config.model.GetWelnovanConfigurationsData;
import com.appspot.welnovan_info_app_dev.config.model.ResponseData;
import com.appspot.welnovan_info_app_dev.devices.Devices;
import com.appspot.welnovan_info_app_dev.devices.model.FirmwareDownloadData;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ConfigClientApi - Interface to call the welnovan.config backend.
 */
class ConfigClientApi extends ClientApiBase {
    /**
     * Action keys that doRequest switches on; each public wrapper passes one of them with its
     * arguments packed in an Object array.
     */
    private static final String ACTION_GETBLUKIIDATA = "ACTION_GETBLUKIIDATA";
    private static final String ACTION_GETCONFIGDATA = "ACTION_GETCONFIGDATA";
    private static final String ACTION_SETCONFIGDATA = "ACTION_SETCONFIGDATA";
    private static final String ACTION_ASSIGNBLUKIIS = "ACTION_ASSIGNBLUKIIS";

    private final AuthClientApi authClientApi;
    private Config.ConfigEndpointsApi configEndpoint;
    private Devices.Firmwares mFirmwaresController;

    ConfigClientApi(Context context, AuthClientApi authClientApi) throws UnauthorizedException {
        super(context);

        // Throws before the field is assigned, so an instance always starts with an authenticated
        // client.
        checkTokenAuth(authClientApi);

        this.authClientApi = authClientApi;
    }

    private void initConfigClient() {

        BlkiLog.debug("initConfigClient: server=" + getApiBaseUrl());

        // The request initializer is null, so no headers are added here; each request method sets
        // its own Authorization header.
        Config.Builder builder = new Config.Builder(
                getHttpTransport(), getJsonFactory(), null)
                .setApplicationName(getUserAgent())
                .setRootUrl(getApiBaseUrl());

        Devices.Builder builder2 = new Devices.Builder(
                getHttpTransport(), getJsonFactory(), null)
                .setApplicationName(getUserAgent())
                .setRootUrl(getApiBaseUrl());

        // Both endpoints are built together, so whichever getter first finds its field null
        // initializes the other one as well.
        Config config = builder.build();
        Devices devices = builder2.build();

        configEndpoint = config.configEndpointsApi();
        mFirmwaresController = devices.firmwares();
    }

    @Override
    protected void onChangedServerEnvironment() {
        super.onChangedServerEnvironment();

        // Clearing both fields after the base URL is reset makes getConfigEndpoint and firmwares
        // rebuild from the new URL on next use.
        configEndpoint = null;
        mFirmwaresController = null;
    }

    private Config.ConfigEndpointsApi getConfigEndpoint() {
        if (configEndpoint == null) {
            initConfigClient();
        }

        return configEndpoint;
    }

    private Devices.Firmwares firmwares() {
        if (mFirmwaresController == null) {
            initConfigClient();
        }

        return mFirmwaresController;
    }

    private Object doRequest(String action, Object... params) throws Exception {
        BlkiLog.debug("doRequest: " + action);
        try {
            // An action not matched here falls through to the final return of null.
            switch (action) {
                case ACTION_GETBLUKIIDATA:
                    return getWelnovanDataRequest((String) params[0]);
                case ACTION_GETCONFIGDATA:
                    // The casts must match the order in which the public wrapper packed the
                    // arguments: timestamp, status flag, id list.
                    return getConfigDataRequest((Long) params[0], (Boolean) params[1], (List<String>) params[2]);
                case ACTION_SETCONFIGDATA:
                    return setConfigDataRequest((List<WelnovanConfiguration>) params[0]);
                case ACTION_ASSIGNBLUKIIS:
                    return assignBlukiisRequest((String) params[0]);
            }
        } catch (GoogleJsonResponseException e) {

            if (e.getStatusCode() == 401) { // Unauthorized
                // Only the TOKEN_EXPIRED detail triggers a reset. The retry builds a new request
                // and so reads getToken() again. It runs inside this catch block, so its own
                // failures go straight to the caller.
                if (UNAUTHORIZED_STATUS_TOKEN_EXPIRED.equals(e.getDetails().getMessage())) {
                    BlkiLog.debug("doRequest: Token has been expired => reset");
                    authClientApi.resetToken();

                    return doRequest(action, params);
                } else {
                    BlkiLog.warn("doRequest.error: Unauthorized");
                    throw new UnauthorizedException();
                }
            } else if (e.getStatusCode() == 400) { // BadRequest
                BlkiLog.warn("doRequest.error: BadRequest: " + e.getMessage());
                // The caller reads the server's detail text from getMessage() and the NODATA kind
                // from the cause.
                throw new BadRequestException(e.getDetails().getMessage());
            } else {
                // Any status code other than 401 and 400 is rethrown unchanged after logging.
                BlkiLog.error("doRequest.responseError: " + e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            BlkiLog.error("doRequest.error: " + e.getMessage());
            throw e;
        }

        return null;
    }

    WelnovanConfiguration getWelnovanData(String welnovanId) throws Exception {
        BlkiLog.debug("getWelnovanData: " + welnovanId);
        // TimeoutRequest receives the method name with parameter types (String, Object[]) matching
        // doRequest, plus the action and packed arguments. The result of run(30000L) is cast here
        // to the expected type.
        TimeoutRequest req = new TimeoutRequest(this, "doRequest", new Object[] { ACTION_GETBLUKIIDATA, new Object[] { welnovanId } },
                new Class[] { String.class, Object[].class });

        // A null result, as doRequest gives for an unmatched action, casts to null without error.
        return (WelnovanConfiguration)req.run(30000L);
    }

    private WelnovanConfiguration getWelnovanDataRequest(String welnovanId) throws Exception {
        BlkiLog.debug("getWelnovanDataRequest: " + welnovanId);
        Config.ConfigEndpointsApi.GetWelnovanConfiguration req = getConfigEndpoint().getWelnovanConfiguration(welnovanId);
        // The token is read at request build time, so a token reset before a retry takes effect on
        // the next build.
        req.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getToken());

        WelnovanConfiguration welnovanConfiguration = req.execute();

        return welnovanConfiguration;
    }

    List<WelnovanConfiguration> getConfigData(long timeStamp, boolean onlyStatus, List<String> serialNo) throws Exception {
        BlkiLog.debug("getConfigData: timeStamp=" + timeStamp);
        TimeoutRequest req = new TimeoutRequest(this, "doRequest", new Object[] { ACTION_GETCONFIGDATA, new Object[] { timeStamp, onlyStatus, serialNo } },
                new Class[] { String.class, Object[].class });

        return (List<WelnovanConfiguration>)req.run(30000L);
    }

    private List<WelnovanConfiguration> getConfigDataRequest(long timeStamp, boolean onlyStatus, List<String> serialNo) throws Exception {
        GetWelnovanConfigurationsData welnovanConfigurationsData = new GetWelnovanConfigurationsData();

        welnovanConfigurationsData.setTimeStamp(timeStamp);
        welnovanConfigurationsData.setOnlyStatus(onlyStatus);
        welnovanConfigurationsData.setWelnovanIds(serialNo);

        ConfigRequest req = getConfigEndpoint().getWelnovanConfigurationsGet(welnovanConfigurationsData);
        req.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getToken());

        WelnovanConfigurationCollection welnovanConfigurationCollection
                = (WelnovanConfigurationCollection) req.execute();

        List<WelnovanConfiguration> configData = new ArrayList<>();
        // Either a null collection or null items yields an empty list, so callers never receive
        // null from this path.
        if (welnovanConfigurationCollection != null && welnovanConfigurationCollection.getItems() != null) {
            configData = welnovanConfigurationCollection.getItems();
        }

        BlkiLog.debug("getConfigDataRequest: configData.size=" + configData.size());

        return configData;
    }

    Map<String, String> setConfigData(List<WelnovanConfiguration> welnovanConfigurations) throws Exception {
        BlkiLog.debug("setConfigData");
        TimeoutRequest req = new TimeoutRequest(this, "doRequest", new Object[] { ACTION_SETCONFIGDATA, new Object[] { welnovanConfigurations } },
                new Class[] { String.class, Object[].class });

        return (Map<String, String>)req.run(30000L);
    }

    private Map<String, String> setConfigDataRequest(List<WelnovanConfiguration> welnovanConfigurations) throws Exception {
        BlkiLog.debug("setConfigDataRequest: push count=" + welnovanConfigurations.size());

        for (WelnovanConfiguration c : welnovanConfigurations) {
            BlkiLog.debug("setConfigDataRequest modified: " + c.getId());
        }

        WelnovanConfigurationsData welnovanConfigurationsData = new WelnovanConfigurationsData();
        // The request is flagged as coming from a client before the configurations are attached.
        welnovanConfigurationsData.setClient(true);
        welnovanConfigurationsData.setWelnovanConfigurations(welnovanConfigurations);

        Config.ConfigEndpointsApi.SetWelnovanConfigurations req = getConfigEndpoint().setWelnovanConfigurations(welnovanConfigurationsData);

        req.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getToken());

        ResponseData welnovanError = req.execute();

        Map<String, String> data = new HashMap<>();
        // The returned map holds only those response-data entries whose key and value are both
        // non-null, which the code logs as errors. A response without data gives an empty map.
        if (welnovanError != null && welnovanError.getData() != null) {
            Set<Map.Entry<String, String>> set = welnovanError.getData().entrySet();

            for (Map.Entry<String, String> entry : set) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    BlkiLog.debug("setConfigDataRequest response error: " + entry.getKey() + "=" + entry.getValue());
                    data.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        return data;
    }

    ResponseData assignBlukiis(String password) throws Exception {
        BlkiLog.debug("assignBlukiis");
        TimeoutRequest req = new TimeoutRequest(this, "doRequest", new Object[] { ACTION_ASSIGNBLUKIIS, new Object[] { password } },
                new Class[] { String.class, Object[].class });

        return (ResponseData)req.run(30000L);
    }

    private ResponseData assignBlukiisRequest(String password) throws Exception {
        // The password goes straight into the endpoint call, and the server's response is returned
        // as is.
        Config.ConfigEndpointsApi.AssignBlukiis req = getConfigEndpoint().assignBlukiis(password);

        req.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getToken());

        return req.execute();
    }

    FirmwareDownloadData getFirmwareDownloadData(String hardwareId, String firmwareId) throws Exception {
        // Unlike the other calls, this one skips TimeoutRequest and doRequest. An expired token is
        // therefore not reset and retried, and HTTP errors reach the caller as the client library
        // raises them.
        Devices.Firmwares.Downloadurl req = firmwares().downloadurl(hardwareId, firmwareId);
        req.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getToken());

        return req.execute();
    }

}
