/*
 * Fetches secure beacon records for a list of ids from the generated Securebeacon endpoint,
 * authorizing with a token from authClientApi rather than an API key. getSecureBeacons runs the
 * private doRequest dispatcher by name through TimeoutRequest with the 3 second default. doRequest
 * picks the request method by command string and maps server errors; when the server reports the
 * token as expired, it renews the token and retries. The endpoint client is built lazily and
 * dropped when the server environment changes.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;

import com.appspot.welnovan_info_app_dev.securebeacon.Securebeacon;
import com.appspot.welnovan_info_app_dev.securebeacon.model.SecureBeacon;
import com.appspot.welnovan_info_app_dev.securebeacon.model.SecureBeaconCollection;
import com.appspot.welnovan_info_app_dev.securebeacon.model.StringList;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.util.List;

class SecureBeaconClientApi extends ClientApiBase {
    private static final String ACTION_GETSECUREBEACONS = "ACTION_GETSECUREBEACONS";

    private Securebeacon.SecureBeaconEndpointsApi apiSecureBeacon;

    private final AuthClientApi authClientApi;

    SecureBeaconClientApi(Context context, AuthClientApi authClientApi) throws UnauthorizedException {
        super(context);
        // This client uses the token check, not the API-key check used by the mobile and
        // monitoring clients; a failing check leaves no instance.
        this.checkTokenAuth(authClientApi);

        this.authClientApi = authClientApi;
    }

    private void initSecureBeaconClient()
    {
        BlkiLog.debug("initSecureBeaconClient server=" + getApiBaseUrl());

        Securebeacon.Builder builder = new Securebeacon.Builder(getHttpTransport(), getJsonFactory(), null)
                .setApplicationName(getUserAgent())
                .setRootUrl(getApiBaseUrl());

        apiSecureBeacon = builder.build().secureBeaconEndpointsApi();
    }

    @Override
    protected void onChangedServerEnvironment() {
        super.onChangedServerEnvironment();
        apiSecureBeacon = null;
    }

    private Securebeacon.SecureBeaconEndpointsApi getSecureBeaconClientApi() {
        if(null == apiSecureBeacon) {
            initSecureBeaconClient();
        }

        return apiSecureBeacon;
    }

    private Object doRequest(String command, Object ... arguments) throws Exception {
        BlkiLog.debug("doRequest: " + command);

        try {
            switch (command) {
                case ACTION_GETSECUREBEACONS:
                    // Only ACTION_GETSECUREBEACONS is handled; any other command falls through,
                    // and doRequest returns null.
                    return getSecureBeaconsRequest((List<String>) arguments[0]);
                default:
            }
        }
        catch (GoogleJsonResponseException ex) {
            if(ex.getStatusCode() == 401) {
                String errorMessage = ex.getDetails().getMessage();
                // On a 401 whose detail message is exactly "TOKEN_EXPIRED", the token is reset and
                // the same command runs again by recursion, and the retried request reads the
                // token again via getToken. Each further expired-token 401 repeats this, and all
                // attempts count against the single TimeoutRequest limit.
                if("TOKEN_EXPIRED".equals(errorMessage)) {
                    BlkiLog.debug("doRequest: Token has been expired => reset");
                    authClientApi.resetToken();

                    return doRequest(command, arguments);
                }
                else {
                    BlkiLog.error("doRequest.error: Unauthorized");
                    throw new UnauthorizedException();
                }
            }
            else if(ex.getStatusCode() == 400) {
                BlkiLog.error("doRequest.error: BadRequest: " + ex.getMessage());
                throw new BadRequestException(ex.getDetails().getMessage());
            }
            else {
                BlkiLog.error("doRequest.responseError: " + ex.getMessage());
                throw ex;
            }
        }
        catch (Exception ex) {
            // allg. exceptions
            BlkiLog.error("doRequest.error: " + ex.getMessage());
            throw ex;
        }

        return null;
    }

    private List<SecureBeacon> getSecureBeaconsRequest(List<String> blukiis) throws Exception {
        final StringList param = new StringList();
        param.setValues(blukiis);

        final Securebeacon.SecureBeaconEndpointsApi.GetSecureBeacons request = getSecureBeaconClientApi().getSecureBeacons(param);
        request.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getToken());

        final SecureBeaconCollection secureBeacons = request.execute();
        // A missing collection gives null; otherwise the items are returned as the collection
        // holds them, so callers must expect null.
        if (null != secureBeacons) {
            return secureBeacons.getItems();
        } else {
            return null;
        }
    }

    List<SecureBeacon> getSecureBeacons(final List<String> blukiis) throws Exception {
        // A null list throws NullPointerException here, before any thread starts. TimeoutRequest
        // logs this call as doRequest(ACTION_GETSECUREBEACONS) because it appends the first
        // parameter to the name.
        BlkiLog.debug("getSecureBeacons: " + blukiis.toString());

        // doRequest takes its arguments as varargs, so they are passed as Object[]
        return new TimeoutRequest<List<SecureBeacon>>(this,
                "doRequest",
                new Object[]{ACTION_GETSECUREBEACONS, new Object[]{blukiis}},
                new Class<?>[]{String.class, Object[].class}).run();
    }
}
