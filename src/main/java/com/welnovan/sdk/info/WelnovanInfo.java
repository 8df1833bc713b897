package com.welnovan.sdk.info;

import android.content.Context;

import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager of the infodata cache and the info data output conditions.
 * <br>
 * Resolves welnovan ids into info data and info bundle ids into info bundles,
 * using cached entries where available, and reports violations and statistics.
 */
public final class WelnovanInfo {

	/**
	 * Passed as the type argument to reportInfoStatistic.
	 */
	private static final int REPORT_TYPE_SEEN = 0;
	private static final int REPORT_TYPE_CLICK = 1;

	public static final String OUTPUTLANGUAGE_ENGLISH = "en-gb";
	public static final String OUTPUTLANGUAGE_GERMAN = "de-de";
	public static final String OUTPUTLANGUAGE_FRENCH = "fr-fr";

	/**
	 * Default cache timeout of an infodata object (30 minutes).
	 */
	public static final int	 INFODATA_CACHETIMEOUT_DEFAULT = 1000 * 60 * 30;

	private final BackendResolver mBackendResolver;


	public interface OnGetInfoDataListener {
		void onGetInfoData(List<InfoData> infoDataList, boolean cachedValuesOnly);
		void onError(WelnovanCloudError error);
	}

	public interface OnGetInfoBundlesListener {
		void onGetInfoBundles(List<InfoBundleData> infoBundleList, boolean cachedValuesOnly);
		void onError(WelnovanCloudError error);
	}

	/**
     * Implement within your own class to get notified when the report request was complete.
     * The call will be dispatched on the main thread. 
     */
    public interface OnReportListener {
    	public void onReport();
		void onError(WelnovanCloudError error);
	}

	/**
	 * Each instance creates its own resolver, with its own cache database and its own isResolving
	 * flag.
	 */
	WelnovanInfo(Context context) {
		mBackendResolver = new BackendResolver(context);
	}

	/**
	 * Returns the defined cache timeout of an infodata object.
	 *
	 * @see #INFODATA_CACHETIMEOUT_DEFAULT
	 *
	 * @return the cache timeout
	 */
	public int getInfoDatacacheTimeout() {
		return mBackendResolver.getInfoDataCacheTimeout();
	}

	/**
	 * Defines the cache timeout of an infodata object.
	 *
	 * @see #INFODATA_CACHETIMEOUT_DEFAULT
	 *
	 * @param timeout the intended cache timeout
	 */
	public void setInfoDatacacheTimeout(int timeout) {
		mBackendResolver.setInfoDataCacheTimeout(timeout);
	}


	/**
	 * Get data for the given welnovan ids from the cache and resolve unknown ids.
	 *
	 * @param welnovanIds the blukiis for which data are wanted
	 * @param listener will be called on the main thread after the async task finished
	 *
	 * @throws IllegalArgumentException is ids is empty
	 */
	public void getInfoData(List<String> welnovanIds, final OnGetInfoDataListener listener) {
		mBackendResolver.getInfoData(welnovanIds, listener);
	}

	/**
	 * Throws IllegalArgumentException on an empty list. Waits on the calling thread while a
	 * resolve runs, and calls back on the main thread.
	 */
	public void getInfoBundles(List<String> infoBundleIds, final OnGetInfoBundlesListener listener) { mBackendResolver.getInfoBundles(infoBundleIds, listener); }


    /**
     * Report a violation for one of the retrieved info data elements. 
     * 
     * @param infoData the info data
     * @param language the output language
     * @param senderName the senders name
     * @param senderEmail the senders email address
     * @param messageText the message text of the report
     * @param listener will be called on the main thread after the async task finished
     */
    public void reportInfoViolation(InfoData infoData, String language, String senderName, String senderEmail, final String messageText, final OnReportListener listener) {
    	mBackendResolver.reportViolation(infoData, language, senderName, senderEmail, messageText, listener);
    }


	public void reportClick(String welnovanId, long utcTimeStamp, OnReportListener listener) {
		// Sent with type REPORT_TYPE_CLICK, which is 1.
		reportStatistic(welnovanId, utcTimeStamp, REPORT_TYPE_CLICK, listener);
	}

	private void reportStatistic(String welnovanId, long utcTimeStamp, int type, OnReportListener listener) {
		mBackendResolver.reportStatistic(welnovanId, utcTimeStamp, type, listener);
	}

	public static List<String> extractWelnovanIds(List<DiscoveryData> discoveryDataList) {

		List<String> welnovanIds = new ArrayList<>();

		for (DiscoveryData data : discoveryDataList) {
			String id = data.getWelnovanId();

			// Keeps only ids accepted by Util.isBleWelnovanId, in input order. An empty input gives
			// an empty list.
			if (Util.isBleWelnovanId(id)) {
				welnovanIds.add(id);
			}
		}

		return welnovanIds;
	}


    static InfoDataConditionState checkConditionState(String condition, DiscoveryData discovery) {

		BlkiLog.error("checkConditionState: welnovan="+discovery.getWelnovanId()+" condition="+condition);

		// condition must not be null, since isEmpty is called outside the try. An empty condition,
		// or one that fails to parse or evaluate, gives CONDITION_NOT_AVAILABLE, which is also the
		// parser's fallback state.
		if ( !condition.isEmpty()) {

			try {
				JSONConditionParser rootLogic = new JSONConditionParser(condition, InfoDataConditionState.CONDITION_NOT_AVAILABLE);
				return rootLogic.isOutputable(discovery.getBeaconSensorData());
			} catch (Exception e) {
				BlkiLog.error("checkConditionState: invalid condition string: " + condition);
			}
		}

		return InfoDataConditionState.CONDITION_NOT_AVAILABLE;
	}


	public static String convertBarCodeToWelnovanId(String barCode) {
		return TagFormat.parseScannedCode(barCode);
	}

	public static String convertNfcToWelnovanId(String textRecord) {
		return TagFormat.parseNfcTag(textRecord);
	}

}
