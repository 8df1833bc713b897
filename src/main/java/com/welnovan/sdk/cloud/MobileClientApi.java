/*
 * Sends the SDK's content queries and reports to the mobile client endpoint of the generated
 * Mobileclient library. Each package-level call wraps a matching *Request method in a
 * TimeoutRequest, which invokes that method by name on a worker thread and gives up after 3 or 30
 * seconds while the request may still be running. Every *Request method fills a request model with
 * the application id (info lookups and statistics also carry the device id), sets an Authorization
 * header of "Bearer " plus the API key, executes it, and maps HTTP 401 and 400 to
 * UnauthorizedException and BadRequestException. The endpoint client is built on first use and
 * dropped whenever the server environment changes.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;

import com.appspot.welnovan_info_app_dev.mobileclient.Mobileclient;
import com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfo;
import com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfoCollection;
import com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanRequestInfo;
import com.appspot.welnovan_info_app_dev.mobileclient.model.GetBlukiisInfoData;
import com.appspot.welnovan_info_app_dev.mobileclient.model.GetInfoBundlesData;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundle;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleCollection;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleRequestInfo;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoPointV2;
import com.appspot.welnovan_info_app_dev.mobileclient.model.OutputInfoV2;
import com.appspot.welnovan_info_app_dev.mobileclient.model.ReportInfoPointData;
import com.appspot.welnovan_info_app_dev.mobileclient.model.ReportInfoStatisticData;
import com.welnovan.sdk.info.InfoData;
import com.welnovan.sdk.info.InfoOutputData;
import com.welnovan.sdk.info.OutputType;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MobileClientApi extends ClientApiBase {
    /**
     * Null until first use and after a server environment change; read only through
     * getMobileClientApi, which rebuilds it from the current base URL.
     */
    private Mobileclient.MobileClientApi api;

    private final String applicationId;
    private final String deviceId;

    private final AuthClientApi authClientApi;

    /**
     * The API-key check runs before any field is set, so when it throws UnauthorizedException no
     * instance is returned. Device and application ids are read once here and reused for every
     * request.
     */
    MobileClientApi(Context context, AuthClientApi authClientApi) throws UnauthorizedException {
        super(context);
        this.checkApiKeyAuth(authClientApi);

        this.authClientApi = authClientApi;

        deviceId = Util.getDeviceId(context);
        applicationId = Util.getApplicationId(context);
    }

    private void initMobileClient()
    {
        BlkiLog.debug("initMobileClient server=" + getApiBaseUrl());

        // The third builder argument, the request initializer, is null; authorization is instead
        // set on each request's headers right before execute.
        Mobileclient.Builder builder = new Mobileclient.Builder(getHttpTransport(), getJsonFactory(), null)
                .setApplicationName(getUserAgent())
                .setRootUrl(getApiBaseUrl());
        
        api = builder.build().mobileClientApi();
    }

    @Override
    protected void onChangedServerEnvironment() {
        super.onChangedServerEnvironment();
        // Clearing the client makes the next getMobileClientApi call build a new one against the
        // new base URL.
        api = null;
    }

    private Mobileclient.MobileClientApi getMobileClientApi() {
        if(null == api) {
            initMobileClient();
        }

        return api;
    }

    /**
     * A WelnovanInfo passes only if it has a non-empty id, an info point with at least one welnovan,
     * and at least one output info. Every output info needs a known type and a non-null url.
     */
    private boolean validateWelnovanInfo(WelnovanInfo welnovanInfo) {
        // A null welnovanInfo throws NullPointerException here; in getWelnovanInfosRequest that
        // lands in the general catch, so one null item fails the whole request instead of being
        // skipped.
        if(null == welnovanInfo.getId() || welnovanInfo.getId().isEmpty()) {
            BlkiLog.error("validateWelnovanInfo: welnovanInfo.id missing");
            return false;
        }

        InfoPointV2 ip = welnovanInfo.getInfoPoint();
        if(null == ip) {
            BlkiLog.error("validateWelnovanInfo: infopoint missing");
            return false;
        }

        // Only a null or empty list is rejected; the welnovan entries themselves are not
        // inspected.
        if(null == ip.getBlukiis() || ip.getBlukiis().isEmpty()) {
            BlkiLog.error("validateWelnovanInfo: infopoint.blukiis missing");
            return false;
        }

        if(null == ip.getOutputInfos() || ip.getOutputInfos().isEmpty()) {
            BlkiLog.error("validateWelnovanInfo: infopoint.outputInfos missing");
            return false;
        }

        // One bad language entry rejects the whole WelnovanInfo, not just that language.
        for(String infoOutputLanguage : ip.getOutputInfos().keySet()) {
            // A null value in the map makes oi.getType() throw inside the try below, so it is
            // logged as an invalid type and rejects the info.
            OutputInfoV2 oi = ip.getOutputInfos().get(infoOutputLanguage);

            try {
                String outputType = oi.getType();
                if(null == outputType) {
                    BlkiLog.error("validateWelnovanInfo: outputInfo.type missing");
                    return false;
                }

                // The return value is unused; only the check matters. An unknown or differently
                // cased name throws IllegalArgumentException, which the catch turns into false.
                OutputType.valueOf(outputType);
            }
            catch (Exception ex) {
                BlkiLog.error("validateWelnovanInfo: outputInfo.type invalid");
                return false;
            }

            // An empty url string passes; only null is rejected.
            if(null == oi.getUrl()) {
                BlkiLog.error("validateWelnovanInfo: outputInfo.url missing");
                return false;
            }
        }

        return true;
    }

    /**
     * The method name string and the parameter types {List.class} must match getWelnovanInfosRequest
     * exactly. Renaming either side only fails at runtime. Uses the short 3 s timeout.
     */
    List<WelnovanInfo> getWelnovanInfos(final List<String> list) throws Exception {
        BlkiLog.verbose("getWelnovanInfos");

        return new TimeoutRequest<List<WelnovanInfo>>(this,
                "getWelnovanInfosRequest",
                new Object[]{list},
                new Class<?>[]{List.class}).run();
    }

    /**
     * Returns only entries that pass validateWelnovanInfo. The list is empty, never null, when the
     * server sends nothing usable. A null list throws from list.toString() before any request is
     * made.
     */
    List<WelnovanInfo> getWelnovanInfosRequest(List<String> list) throws Exception {
        // Starts empty so that a response without usable data still returns a non-null list.
        List<WelnovanInfo> result = new ArrayList<WelnovanInfo>();

        try {
            BlkiLog.debug("getWelnovanInfosRequest.applicationId=" + applicationId);
            BlkiLog.debug("getWelnovanInfosRequest.List=" + list.toString());

            final GetBlukiisInfoData getBlukiisInfoData = new GetBlukiisInfoData();
            getBlukiisInfoData.setDeviceId(deviceId);
            getBlukiisInfoData.setApplicationId(applicationId);
            List<WelnovanRequestInfo> blukiisList = new ArrayList<WelnovanRequestInfo>();
            // Each id becomes one WelnovanRequestInfo in the same order; duplicates are sent as
            // given, so ["a","a"] yields two entries.
            for(String welnovanId : list) {
                WelnovanRequestInfo welnovan = new WelnovanRequestInfo();
                welnovan.setId(welnovanId);
                blukiisList.add(welnovan);
            }
            getBlukiisInfoData.setBlukiis(blukiisList);

            Mobileclient.MobileClientApi.GetBlukiisInfoV2 getBlukiisInfoV2 = getMobileClientApi().getBlukiisInfoV2(getBlukiisInfoData);
            // The API key is read on every request, so a key changed in authClientApi applies to
            // the next call without rebuilding the client.
            getBlukiisInfoV2.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getApiKey());

            WelnovanInfoCollection welnovanInfoCollection = getBlukiisInfoV2.execute();

            // A null collection, null items and empty items are all treated alike: logged, with an
            // empty list returned. Items that fail validation are dropped with only the
            // validator's log line, so three items with one missing its info point yield a list of
            // two.
            if(null != welnovanInfoCollection && null != welnovanInfoCollection.getItems() && !welnovanInfoCollection.getItems().isEmpty()) {
                for(WelnovanInfo welnovanInfo : welnovanInfoCollection.getItems()) {
                    if(validateWelnovanInfo(welnovanInfo)) {
                        result.add(welnovanInfo);
                    }
                }
            }
            else {
                BlkiLog.debug("getWelnovanInfosRequest: No Output Info for infoPointIdList found");
            }
        }
        catch (GoogleJsonResponseException ex) {
            // A 401 becomes UnauthorizedException without the server message, a 400 becomes
            // BadRequestException carrying the server's error detail message, and any other status
            // is rethrown unchanged.
            if(ex.getStatusCode() == 401) {
                BlkiLog.warn("getWelnovanInfosRequest.error: Unauthorized");
                // When this reaches TimeoutRequestRunnable as an InvocationTargetException, the
                // caller of getWelnovanInfos sees it only as the cause of a plain Exception,
                // because only socket timeouts are mapped differently there.
                throw new UnauthorizedException();
            }
            else if(ex.getStatusCode() == 400) {
                BlkiLog.warn("getWelnovanInfosRequest.error: BadRequest: " + ex.getMessage());
                throw new BadRequestException(ex.getDetails().getMessage());
            }
            else {
                BlkiLog.error("getWelnovanInfosRequest.responseError: " + ex.getMessage());
                throw ex;
            }
        }
        catch (Exception ex) {
            // Exceptions thrown from the catch above are not caught here, since sibling catch
            // clauses only cover the try block; this handler logs and rethrows other failures,
            // such as I/O errors or a null list.
            BlkiLog.error("getWelnovanInfosRequest.Error: " + ex);
            throw ex;
        }

        return result;
    }

    //
    // InfoBundles
    //

    List<InfoBundle> getInfoBundles(final List<InfoBundleRequestInfo> list) throws Exception {
        // The same 3 s default timeout and name-based dispatch as getWelnovanInfos apply; the
        // string and List.class must match getInfoBundlesRequest exactly.
        BlkiLog.verbose("getInfoBundles");

        return new TimeoutRequest<List<InfoBundle>>(this,
                "getInfoBundlesRequest",
                new Object[]{list},
                new Class<?>[]{List.class}).run();
    }

    /**
     * Unlike getWelnovanInfosRequest, bundles are returned without validation and no device id is
     * sent.
     */
    List<InfoBundle> getInfoBundlesRequest(List<InfoBundleRequestInfo> list) throws Exception {
        List<InfoBundle> result = new ArrayList<InfoBundle>();

        try {
            // A null list throws NullPointerException here, before any request is made, and the
            // general catch logs and rethrows it.
            BlkiLog.debug("getInfoBundlesRequest.List=" + list.toString());

            final GetInfoBundlesData getInfoBundlesData = new GetInfoBundlesData();
            getInfoBundlesData.setApplicationId(applicationId);
            // The caller's request infos are sent unchanged; no per-id entries are built here,
            // unlike getWelnovanInfosRequest.
            getInfoBundlesData.setInfoBundles(list);

            Mobileclient.MobileClientApi.GetInfoBundles getInfoBundles = getMobileClientApi().getInfoBundles(getInfoBundlesData);
            getInfoBundles.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getApiKey());

            InfoBundleCollection infoBundleCollection = getInfoBundles.execute();

            if(null != infoBundleCollection && null != infoBundleCollection.getItems() && !infoBundleCollection.getItems().isEmpty()) {
                // The collection's own item list replaces the empty result; an empty or missing
                // collection leaves the empty list in place.
                result = infoBundleCollection.getItems();
            }
            else {
                BlkiLog.debug("getInfoBundlesRequest: No InfoBundles found");
            }
        }
        catch (GoogleJsonResponseException ex) {
            // The status mapping is the same as in getWelnovanInfosRequest.
            if(ex.getStatusCode() == 401) {
                BlkiLog.warn("getInfoBundlesRequest.error: Unauthorized");
                throw new UnauthorizedException();
            }
            else if(ex.getStatusCode() == 400) {
                BlkiLog.warn("getInfoBundlesRequest.error: BadRequest: " + ex.getMessage());
                throw new BadRequestException(ex.getDetails().getMessage());
            }
            else {
                BlkiLog.error("getInfoBundlesRequest.responseError: " + ex.getMessage());
                throw ex;
            }
        }
        catch (Exception ex) {
            BlkiLog.error("getInfoBundlesRequest.Error: " + ex);
            throw ex;
        }

        return result;
    }

    //
    // REPORTING
    //
    void reportInfoPoint(final InfoData infoData, final String languageCode, final String senderName, final String senderEmail, final String message) throws Exception
    {
        // The parameter types below, InfoData.class and four String.class, must match
        // reportInfoPointRequest's declaration exactly, or the name-based lookup fails at runtime.
        // On a timeout the caller gets TimeoutException while the upload thread may still finish
        // sending the report.
        BlkiLog.verbose("reportInfoPoint");

        // Set timeout for this upload explicitely to 30 sec.
        new TimeoutRequest<Void>(this,
                "reportInfoPointRequest",
                new Object[]{infoData, languageCode, senderName, senderEmail, message},
                new Class<?>[]{InfoData.class, String.class, String.class, String.class, String.class}).run(TimeoutRequest.TIMEOUT_LONG);
    }

    void reportInfoPointRequest(InfoData infoData, String languageCode, String senderName, String senderEmail, String message) throws Exception
    {
        try
        {
            // languageCode is not among these checks. The NullPointerException thrown here goes to
            // the general catch below, which logs and rethrows it.
            if(null == senderName || null == senderEmail || null == message || null == infoData) {
                throw new NullPointerException();
            }
            
            final ReportInfoPointData reportInfoPointData = new ReportInfoPointData();
            reportInfoPointData.setApplicationId(applicationId);
            reportInfoPointData.setSenderName(senderName);
            reportInfoPointData.setSenderEmail(senderEmail);
            // Each occurrence of the platform line separator is replaced, so "Hi\nthere" becomes
            // "Hi<br/>there" where the separator is "\n". Other line break sequences are left
            // untouched.
            reportInfoPointData.setMessageText(message.replace(System.getProperty("line.separator"), "<br/>"));

            // The value is read by method name through Util.invokeMethod rather than by a direct
            // getter call, then cast to Long. Renaming that method or changing its return type
            // therefore fails only at runtime.
            reportInfoPointData.setInfoProviderId((Long)Util.invokeMethod(infoData, "getInfoProviderId"));
            // The info point id is the string form of the welnovan list, not a single id.
            reportInfoPointData.setInfoPointId(infoData.getWelnovanList().toString());
            reportInfoPointData.setInfoPointName(infoData.getName());

            reportInfoPointData.setOutputInfoLanguageCode(languageCode);

            // The lookup key is languageCode itself. A language without output data fails with
            // BadRequestException before anything is sent, and the general catch below logs and
            // rethrows it.
            InfoOutputData infoOutputData = infoData.getOutputDataList().get(languageCode);
            if(null == infoOutputData) {
                throw new BadRequestException("no output data for language found");
            }

            reportInfoPointData.setInfoPointPreviewUrl(infoOutputData.getPreviewUrl());
            reportInfoPointData.setOutputInfoUrl(infoOutputData.getUrl());
            reportInfoPointData.setOutputInfoType(infoOutputData.getOutputType().toString());
            reportInfoPointData.setOutputInfoTitle(infoOutputData.getTitle());
            reportInfoPointData.setOutputInfoAudioFileUrl(infoOutputData.getUrlExtra());
            reportInfoPointData.setOutputInfoTextToSpeech(infoOutputData.getPlainTextExtra());

            // The time stamp is read by name like the provider id above, so the same runtime-only
            // failure applies.
            reportInfoPointData.setTimeStamp((Long)Util.invokeMethod(infoData, "getTimeStamp"));

            Mobileclient.MobileClientApi.ReportInfoPointV2 reportInfoPointV2 = getMobileClientApi().reportInfoPointV2(reportInfoPointData);
            reportInfoPointV2.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getApiKey());

            // The response is ignored; success means only that execute returned without throwing.
            reportInfoPointV2.execute();
        } catch (GoogleJsonResponseException ex) {
            if(ex.getStatusCode() == 401) {
                BlkiLog.warn("reportInfoPointRequest.error: Unauthorized");
                throw new UnauthorizedException();
            }
            else if(ex.getStatusCode() == 400) {
                BlkiLog.warn("reportInfoPointRequest.error: BadRequest: " + ex.getMessage());
                throw new BadRequestException(ex.getDetails().getMessage());
            }
            else {
                BlkiLog.error("reportInfoPointRequest.responseError: " + ex.getMessage());
                throw ex;
            }
        }
        catch (Exception ex) {
            BlkiLog.error("reportInfoPointRequest.Error: " + ex);
            throw ex;
        }
    }

    /**
     * long.class and int.class are needed because the request method takes primitives; the boxed
     * Long and Integer in the argument array would not match those parameter types in a signature
     * lookup.
     */
    void reportInfoStatistic(String welnovanId, long timeStamp, int type) throws Exception
    {
        BlkiLog.verbose("reportInfoStatistic");

        // Set timeout for this upload explicitely to 30 sec.
        new TimeoutRequest<Void>(this,
                "reportInfoStatisticRequest",
                new Object[]{welnovanId, timeStamp, type},
                new Class<?>[]{String.class, long.class, int.class}).run(TimeoutRequest.TIMEOUT_LONG);
    }

    void reportInfoStatisticRequest(String welnovanId, long timeStamp, int type) throws Exception
    {
        try {
            BlkiLog.debug("reportInfoStatisticRequest.welnovanId=" + welnovanId);
            // timeStamp is taken as milliseconds since the epoch and only formatted for the log;
            // the raw value is what gets sent.
            BlkiLog.debug("reportInfoStatisticRequest.timeStamp=" + new Date(timeStamp).toString());

            final ReportInfoStatisticData reportInfoStatisticData = new ReportInfoStatisticData();
            reportInfoStatisticData.setApplicationId(applicationId);
            reportInfoStatisticData.setWelnovanId(welnovanId);
            // Unlike reportInfoPointRequest, this report includes the device id.
            reportInfoStatisticData.setDeviceId(deviceId);
            reportInfoStatisticData.setType(type);
            reportInfoStatisticData.setTimeStamp(timeStamp);

            Mobileclient.MobileClientApi.ReportInfoStatistic reportInfoStatistic = getMobileClientApi().reportInfoStatistic(reportInfoStatisticData);
            reportInfoStatistic.getRequestHeaders().setAuthorization("Bearer " + authClientApi.getApiKey());

            // The response is ignored; errors map to exceptions exactly as in the other requests.
            reportInfoStatistic.execute();
        } catch (GoogleJsonResponseException ex) {
            if(ex.getStatusCode() == 401) {
                BlkiLog.warn("reportInfoStatisticRequest.error: Unauthorized");
                throw new UnauthorizedException();
            }
            else if(ex.getStatusCode() == 400) {
                BlkiLog.warn("reportInfoStatisticRequest.error: BadRequest: " + ex.getMessage());
                throw new BadRequestException(ex.getDetails().getMessage());
            }
            else {
                BlkiLog.error("reportInfoStatisticRequest.responseError: " + ex.getMessage());
                throw ex;
            }
        }
        catch (Exception ex) {
            BlkiLog.error("reportInfoStatisticRequest.Error: " + ex);
            throw ex;
        }
    }
}
