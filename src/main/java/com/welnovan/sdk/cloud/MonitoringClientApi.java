/*
 * Uploads a batch of welnovan statistics to the monitoring endpoint of the generated Monitoring
 * library and records when the last upload succeeded. monitorWelnovanStats runs
 * monitorWelnovanStatsRequest by name through TimeoutRequest with the 30 second limit. The request
 * method sends the list with a Bearer API key and maps HTTP 401 and 400 to UnauthorizedException
 * and BadRequestException. The Blukiistats controller is built lazily and discarded when the
 * server environment changes.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;

import com.appspot.welnovan_info_app_dev.monitoring.Monitoring;
import com.appspot.welnovan_info_app_dev.monitoring.model.BlukiiStat;
import com.appspot.welnovan_info_app_dev.monitoring.model.WelnovanStatPostRequest;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class MonitoringClientApi extends ClientApiBase {
    private Monitoring.Blukiistats mBlukiStatsController;

    private final AuthClientApi authClientApi;

    /**
     * The API-key check runs first, so a failing check leaves no instance.
     */
    MonitoringClientApi(Context context, AuthClientApi authClientApi) throws UnauthorizedException {
        super(context);
        this.checkApiKeyAuth(authClientApi);

        this.authClientApi = authClientApi;
    }

    private void initMonitoringClient()
    {
        BlkiLog.debug("initMonitoringClient server=" + getApiBaseUrl());

        Monitoring.Builder builder = new Monitoring.Builder(getHttpTransport(), getJsonFactory(), null)
                .setApplicationName(getUserAgent())
                .setRootUrl(getApiBaseUrl());
        
        mBlukiStatsController = builder.build().blukiistats();
    }

    @Override
    protected void onChangedServerEnvironment() {
        super.onChangedServerEnvironment();
        // Dropping the controller makes the next welnovanStats() call rebuild it against the new
        // base URL.
        mBlukiStatsController = null;
    }

    private Monitoring.Blukiistats welnovanStats() {
        if(null == mBlukiStatsController) {
            initMonitoringClient();
        }

        return mBlukiStatsController;
    }

    //
    // WelnovanStats
    //
    void monitorWelnovanStats(final List<BlukiiStat> list, final Context context) throws Exception {
        // Set timeout for this upload explicitely to 30 sec.
        new TimeoutRequest<Void>(this,
                "monitorWelnovanStatsRequest",
                new Object[]{list, context},
                new Class<?>[]{List.class, Context.class}).run(TimeoutRequest.TIMEOUT_LONG);
    }

    void monitorWelnovanStatsRequest(List<BlukiiStat> list, Context context) throws UnauthorizedException, BadRequestException, IOException {
        // An empty list returns at once: no request is made and the last push time stays
        // unchanged. A null list throws NullPointerException here, outside the try, so this method
        // does not log it.
        if(list.size() == 0) {
            return;
        }

        try {
            WelnovanStatPostRequest postRequest = new WelnovanStatPostRequest();
            postRequest.setItems(list);

            Monitoring.Blukiistats.Create create = welnovanStats().create(postRequest);

            create.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getApiKey());

            create.execute();

            // Reached only after execute returns without throwing, so the stored value marks the
            // last successful push. It is text in the default locale's date-time style, not a
            // number.
            String dateTime = SimpleDateFormat.getDateTimeInstance().format(new Date());

            CloudPreferences.getInstance().setLastMonitoringPush(context, dateTime);
        }
        catch (GoogleJsonResponseException ex) {
            if(ex.getStatusCode() == 401) {
                BlkiLog.warn("MonitoringJob: monitorWelnovanStatsRequest.error: Unauthorized");
                throw new UnauthorizedException();
            }
            else if(ex.getStatusCode() == 400) {
                BlkiLog.warn("MonitoringJob: monitorWelnovanStatsRequest.error: BadRequest: " + ex.getMessage());
                throw new BadRequestException(ex.getDetails().getMessage());
            }
            else {
                BlkiLog.error("MonitoringJob: monitorWelnovanStatsRequest.responseError: " + ex.getMessage());
                throw ex;
            }
        }
        catch (Exception ex) {
            // Rethrowing ex compiles under the narrower throws clause because Java's precise
            // rethrow lets it carry only the checked exceptions that the try block can throw.
            BlkiLog.error("MonitoringJob: monitorWelnovanStatsRequest.Error: " + ex);
            throw ex;
        }
    }
}
