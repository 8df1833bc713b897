/*
 * Resolves welnovan ids into InfoData and bundle ids into InfoBundleData. It reads
 * InfoCacheDataBase first and asks WelnovanCloud, through reflective calls, only for ids the cache
 * does not know; replies are written to the cache and then read back from it. getInfoData and
 * getInfoBundles share the isResolving flag: each waits until it is false, sets it, and starts an
 * AsyncTask whose background step clears it, so at most one resolve of either kind runs at a time.
 * Violation and statistic reports ignore that flag. Every task answers its listener on the main
 * thread, with errors mapped by errorOfException.
 */
package com.welnovan.sdk.info;

import android.content.Context;
import android.os.AsyncTask;

import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundle;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleRequestInfo;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleItem;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoPointV2;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Mediator between the welnovan info cache and the generated cloud api class.
 */
class BackendResolver {

	/**
	 * Cloud client taken once from the WelnovanController singleton and handed to the report tasks
	 * through their constructors.
	 */
	private final WelnovanCloud mWelnovanCloud;
	/**
	 * Shared guard for both resolve kinds; volatile because it is set on the caller's thread and
	 * cleared on an AsyncTask worker thread, and the waiting loops must see that write.
	 */
	private volatile boolean isResolving = false;
	private final InfoCacheDataBase mCacheDataBase;


	BackendResolver(Context context) {
		mWelnovanCloud = WelnovanController.getInstance().getCloud();
		mCacheDataBase = new InfoCacheDataBase(context);
	}

	/**
	 * Both timeout accessors only forward to the cache database.
	 */
	int getInfoDataCacheTimeout() {
		return mCacheDataBase.getInfoDataCacheTimeout();
	}

	void setInfoDataCacheTimeout(int timeout) {
		mCacheDataBase.setInfoDataCacheTimeout(timeout);
	}


	/**
	 * Get data for the given welnovan ids from the cache and resolve unknown ids.
	 * <br>
	 * <b>Important</b>
	 * 1. Only one resolve may run at a time, a new call waits for the running one
	 * 2. The listener will be called in the main thread.
	 *
	 * @param welnovanIds the blukiis for which data are wanted
	 * @param listener will be called on the main thread after the async task finished
	 *
	 * @throws IllegalArgumentException is ids is empty
	 */
	public synchronized void getInfoData(List<String> welnovanIds, final WelnovanInfo.OnGetInfoDataListener listener) {

		BlkiLog.debug("getInfoData");

		// Checked before the wait, so an empty list throws on the caller's thread and never sets
		// isResolving.
		if (welnovanIds.isEmpty()) {
			throw new IllegalArgumentException("welnovanIds must not be empty");
		}

		// Random tag used only in the wait log lines, to tell one waiting call's messages apart
		// from another's.
		int id = new SecureRandom().nextInt();

		// Polls every 100 ms; the method is synchronized, so while one caller waits here, further
		// calls to getInfoData or getInfoBundles block on the monitor rather than in this loop.
		while (isResolving) {
			try {
				BlkiLog.warn("getInfoData: last resolve is still running: id="+id);
				Thread.sleep(100);
			} catch (Exception e) {
				BlkiLog.error("getInfoData: last resolve is still running: id="+id);
				// If the sleep is interrupted, the listener gets SERVER_ERROR right away on the
				// calling thread and no task is started.
				listener.onError(WelnovanCloudError.SERVER_ERROR);
				return;
			}
		}

		// Set before the task starts so a call arriving in between already waits; GetInfoDataTask
		// clears it in its finally block or in onCancelled.
		isResolving = true;

		GetInfoDataTask task = new GetInfoDataTask(this, welnovanIds, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs on the task's worker thread. Adds found entries to resultList and returns true only
	 * when the cache covered every requested id, in which case no request is made.
	 */
	@SuppressWarnings("unchecked")
	private boolean resolveInfoData(List<String> welnovanIds, List<InfoData> resultList) {

		BlkiLog.debug("resolveInfoData: blukiis="+welnovanIds);

		mCacheDataBase.cleanCache();

		// prepare lists for cache and manager response
		List<String> blukiis = new ArrayList<>(welnovanIds),
				cachedInfoPointList = new ArrayList<>();

		// fill arrays with available data, build id list for manager
		for (InfoData data : mCacheDataBase.getInfoDataList(welnovanIds)) {
			// An entry with a null id is cached but unresolved: it is left out of the result, yet
			// its ids are still removed below so they are not requested again. Example: request
			// [a, b, c], cache holds a resolved and b unresolved, so the result gets a and only
			// [c] is sent.
			if (data.getId() != null) {
				resultList.add(data);
			}

			// cached blukiis need no request
			blukiis.removeAll(data.getWelnovanList());
		}

		boolean cachedValuesOnly = blukiis.isEmpty();

		if (!cachedValuesOnly) {
			try {
				BlkiLog.debug("resolveInfoData: request "+blukiis.size()+" elements");

				// The unchecked cast is why the method suppresses warnings; the request carries
				// only the ids the cache lacked.
				List<com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfo> infoData =
						(List<com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfo>) Util.invokeMethod(mWelnovanCloud, "getWelnovanInfos", blukiis, List.class);


				// A null reply writes nothing to the cache and leaves the unresolved marks
				// untouched.
				if (infoData != null) {

					BlkiLog.debug("resolveInfoData: resolved="+infoData.size());

					if (!infoData.isEmpty()) {
						// insert resolved data into cache
						for (com.appspot.welnovan_info_app_dev.mobileclient.model.WelnovanInfo info : infoData) {
							InfoPointV2 infoPoint = info.getInfoPoint();
							// A null bundle list only changes the log output; the info point is
							// cached either way.
							List<InfoBundleItem> list = infoPoint.getInfoBundleItems();

							if (list == null) {
								BlkiLog.verbose("resolveInfoData: infopoint=" + infoPoint.getId() + " is master of 0 bundles");
							}
							else {
								BlkiLog.verbose("resolveInfoData: infopoint=" + infoPoint.getId() + " is master of " + list.size() + " bundles");

								for (InfoBundleItem item : list) {
									BlkiLog.verbose("resolveInfoData: infopoint=" + infoPoint.getId() + " is master of bundle=" + item.getId());
								}
							}

							// Each reply is stored before results are read back, so returned
							// objects come from the cache in the same form as cached hits.
							mCacheDataBase.setInfoPoint(infoPoint);
							// Collects the WelnovanInfo id, not the info point id, so the cache
							// lookup and the removeAll below match the requested welnovan ids.
							cachedInfoPointList.add(info.getId());
						}


						// add requested data to result array

						resultList.addAll(mCacheDataBase.getInfoDataList(cachedInfoPointList));

						// What remains are ids the service gave no answer for.
						blukiis.removeAll(cachedInfoPointList);
					}
					// set the remaining external welnovan's as unresolved
					BlkiLog.debug("resolveInfoData: unresolved blukiis="+blukiis);
					// Runs even when the reply list was empty, so every unanswered id is marked
					// unresolved.
					mCacheDataBase.setUnresolvedWelnovanIds(blukiis);
				}
			} catch (Exception e) {
				// Any failure, reflective or remote, is swallowed: resultList keeps the cached
				// hits already added and the method still returns false.
				BlkiLog.info("resolveInfoData: request to manager failed, resolve cached data only");
			}
		}
		else {
			BlkiLog.debug("resolveInfoData: all blukiis are cached");
		}
		return cachedValuesOnly;
	}

	/**
	 * Report a violation for one of the retrieved info data elements.
	 * <br>
	 * <b>Important</b>
	 * The listener will be called in the main thread.
	 *
	 * @param infoData the info data
	 * @param language the output language
	 * @param senderName the senders name
	 * @param senderEmail the senders email address
	 * @param messageText the message text of the report
	 * @param listener will be called on the main thread after the async task finished
	 */
	void reportViolation(InfoData infoData, String language, String senderName, String senderEmail, final String messageText, final WelnovanInfo.OnReportListener listener) {

		BlkiLog.debug("reportViolation");

    	// Not synchronized and does not touch isResolving, so reports can run while a resolve is
    	// active.
    	ReportViolationTask reportViolationTask = new ReportViolationTask(
                this, mWelnovanCloud, infoData, language, senderName, senderEmail, messageText, listener
        );

    	reportViolationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same wait-and-flag steps as getInfoData, on the same monitor and flag, so a bundle resolve
	 * never overlaps a data resolve.
	 */
	synchronized void getInfoBundles(List<String> infoBundleIds, final WelnovanInfo.OnGetInfoBundlesListener listener) {
		BlkiLog.debug("getInfoBundles");

		if (infoBundleIds.isEmpty()) {
			throw new IllegalArgumentException("infoBundleIds must not be empty");
		}

		while (isResolving) {
			try {
				BlkiLog.warn("getInfoBundles: last resolve is still running");
				Thread.sleep(100);
			} catch (Exception e) {
				BlkiLog.error("getInfoBundles: last resolve is still running");
				listener.onError(WelnovanCloudError.SERVER_ERROR);
				return;
			}
		}

		isResolving = true;

		GetInfoBundlesTask task = new GetInfoBundlesTask(this, infoBundleIds, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Bundle counterpart of resolveInfoData: a cached entry with a null name counts as unresolved,
	 * is kept out of the result and is not requested again. Unlike the data path, a failed request
	 * returns true.
	 */
	@SuppressWarnings("unchecked")
	private boolean resolveInfoBundles(List<String> infoBundleIds, List<InfoBundleData> result) {
		BlkiLog.debug("resolveInfoBundles: count="+infoBundleIds.size());

		mCacheDataBase.cleanCache();

		// prepare lists for cache and manager response
		List<String> unresolvedBundleIds = new ArrayList<>(infoBundleIds);

		// fill arrays with available data, build id list for manager
		for (InfoBundleData data : mCacheDataBase.getInfoBundleDataList(infoBundleIds)) {
			if (data.getName() != null) {
				result.add(data);
				BlkiLog.debug("resolveInfoBundles: cached resolved: " + data.getId());
			} else {
				BlkiLog.debug("resolveInfoBundles: cached unresolved: " + data.getId());
			}

			// cached bundles need no request
			unresolvedBundleIds.remove(data.getId());
		}

		boolean cachedValuesOnly = unresolvedBundleIds.isEmpty();

		if ( !cachedValuesOnly) {
			try {
				BlkiLog.debug("resolveInfoBundles: requested=" + unresolvedBundleIds.size() + ", elements=" + unresolvedBundleIds);

				List<String> list = new ArrayList<>();
				List<InfoBundleRequestInfo> requestList = new ArrayList<>();
				List<InfoBundle> infoData;

				for (String id : unresolvedBundleIds) {
					// The service takes decoded request objects, not the string ids used as cache
					// keys.
					requestList.add(mCacheDataBase.decodeId(id));
				}

				infoData = (List<InfoBundle>) Util.invokeMethod(mWelnovanCloud, "getInfoBundles", requestList, List.class);


				if (infoData != null) {

					BlkiLog.debug("resolveInfoBundles: resolved=" + infoData.size());


					if ( !infoData.isEmpty()) {
						list = new ArrayList<>();

						for (InfoBundle bundle : infoData) {
							mCacheDataBase.setBundle(bundle);
							// encodeId rebuilds the string key from provider id and bundle id; the
							// cache lookup and the removeAll below compare these keys with the
							// requested ids.
							list.add(mCacheDataBase.encodeId(bundle.getInfoProviderId(), bundle.getId()));
							BlkiLog.verbose("resolveInfoBundles: resolved.id="+bundle.getId());
						}

						result.addAll(mCacheDataBase.getInfoBundleDataList(list));

						unresolvedBundleIds.removeAll(list);
					}


					BlkiLog.debug("resolveInfoBundles: unresolved bundles="+unresolvedBundleIds);

					// Runs whenever a reply arrives, even an empty one, so all unanswered ids are
					// marked unresolved.
					mCacheDataBase.setUnresolvedBundleIds(unresolvedBundleIds);
				}
			} catch (Exception e) {
				BlkiLog.info("resolveInfoData: request to manager failed, resolve cached data only");
				// Tells the listener that only cached bundles are in the result.
				cachedValuesOnly = true;
			}
		}
		else {
			BlkiLog.debug("resolveInfoBundles: all bundles are cached");
		}
		BlkiLog.debug("resolveInfoBundles: result count="+result.size());

		return cachedValuesOnly;
	}

	void reportStatistic(String welnovanId, long utcTimeStamp, int type, WelnovanInfo.OnReportListener listener) {
		BlkiLog.debug("reportStatistic");

    	ReportStatisticTask reportStatisticTask = new ReportStatisticTask(
                this, mWelnovanCloud, welnovanId, utcTimeStamp, type, listener
        );
    	reportStatisticTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Maps e.getCause(), not e itself, through WelnovanCloudError.from via reflection. If that call
	 * fails, SERVER_ERROR is returned.
	 */
	private static WelnovanCloudError errorOfException(Throwable e) {

    	WelnovanCloudError result = null;

    	try {
    		result = (WelnovanCloudError) Util.invokeMethod(WelnovanCloudError.class, "from", e.getCause(), Throwable.class);
		} catch (Exception e1) {
			e1.printStackTrace();
			result = WelnovanCloudError.SERVER_ERROR;
		}

    	return result;
	}

	/**
	 * Runs resolveInfoData off the main thread and delivers the outcome on it; mCachedValuesOnly
	 * and mInfoDataList are filled in doInBackground and read in onPostExecute.
	 */
	private static class GetInfoDataTask extends AsyncTask<String, Void, WelnovanCloudError> {

		/**
		 * Weak so a pending task does not keep the resolver alive.
		 */
		private WeakReference<BackendResolver> ref;
    	List<String> mBlukiisIds;
    	List<InfoData> mInfoDataList = new ArrayList<>();
    	WelnovanInfo.OnGetInfoDataListener mListener;
    	boolean mCachedValuesOnly = false;

    	GetInfoDataTask(BackendResolver resolver, List<String> blukiisIds, WelnovanInfo.OnGetInfoDataListener listener) {
    		ref = new WeakReference<>(resolver);
    		mBlukiisIds = blukiisIds;
    		mListener = listener;
		}

		@Override
		protected WelnovanCloudError doInBackground(String... params) {
    		BackendResolver resolver = ref.get();

			// With the resolver gone, null is returned, which onPostExecute reports as success
			// with an empty list; isResolving is not touched on this path.
			if (resolver == null) {
				return null;
			}

			BlkiLog.debug("Starting GetInfoDataTask");

			try {
				mCachedValuesOnly = resolver.resolveInfoData(mBlukiisIds, mInfoDataList);
			}
			catch (Exception e) {
				BlkiLog.error("GetInfoDataTask.error: " + e.getMessage());
				return errorOfException(e);
			}
			finally {
				BlkiLog.debug("Finishing GetInfoDataTask");
				// Cleared in finally so a thrown exception does not leave later calls waiting in
				// the poll loop.
				resolver.isResolving = false;
			}

    		return null;
		}

		@Override
		protected void onCancelled() {
			BackendResolver resolver = ref.get();

			if (resolver != null) {
				BlkiLog.error("Cancelling GetInfoDataTask");
				// Also clears the flag on cancellation, so waiting callers can proceed.
				resolver.isResolving = false;
			}
		}

		@Override
		protected void onPostExecute(WelnovanCloudError error) {
			if (mListener != null) {
				// A null error means success, including the case where the resolver had already
				// been collected.
				if (error == null)
					mListener.onGetInfoData(mInfoDataList, mCachedValuesOnly);
				else
					mListener.onError(error);
			}
		}
	}


	/**
	 * Bundle twin of GetInfoDataTask, with the same flag handling and result delivery.
	 */
	private static class GetInfoBundlesTask extends AsyncTask<String, Void, WelnovanCloudError> {

		private WeakReference<BackendResolver> ref;
		List<InfoBundleData> mInfoBundleList = new ArrayList<>();
		List<String> mInfoBundleIds;
		WelnovanInfo.OnGetInfoBundlesListener mListener;
		boolean mCachedValuesOnly = false;

		GetInfoBundlesTask(BackendResolver resolver, List<String> infoBundleIds, WelnovanInfo.OnGetInfoBundlesListener listener) {
			ref = new WeakReference<>(resolver);
			mInfoBundleIds = infoBundleIds;
			mListener = listener;
		}

		@Override
		protected WelnovanCloudError doInBackground(String... params) {
			BackendResolver resolver = ref.get();

			if (resolver == null) {
				return null;
			}

			BlkiLog.debug("Starting GetInfoBundlesTask");

			try {
				mCachedValuesOnly = resolver.resolveInfoBundles(mInfoBundleIds, mInfoBundleList);
			}
			catch (Exception e) {
				BlkiLog.error("GetInfoBundlesTask.error: " + e.getMessage());
				return errorOfException(e);
			}
			finally {
				BlkiLog.debug("Finishing GetInfoBundlesTask");
				resolver.isResolving = false;
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			BackendResolver resolver = ref.get();

			if (resolver != null) {
				BlkiLog.error("Cancelling GetInfoBundlesTask");
				resolver.isResolving = false;
			}
		}

		@Override
		protected void onPostExecute(WelnovanCloudError error) {
			if (mListener != null) {
				if (error == null)
					mListener.onGetInfoBundles(mInfoBundleList, mCachedValuesOnly);
				else
					mListener.onError(error);
			}
		}
	}

	/**
	 * Sends one violation report through reportInfoPoint; it keeps its own cloud client and uses
	 * the resolver reference only to stop early when the resolver is gone.
	 */
	private static class ReportViolationTask extends AsyncTask<String, Void, WelnovanCloudError> {
    	
		private WeakReference<BackendResolver> ref;
		WelnovanCloud mWelnovanCloud;
    	InfoData mInfoData; 
    	String mLanguage;
    	String mSenderName;
    	String mSenderEmail;
    	String mMessageText;
    	WelnovanInfo.OnReportListener mListener;
    	
    	ReportViolationTask(BackendResolver resolver, WelnovanCloud welnovanCloud, InfoData infoData, String language, String senderName, String senderEmail, String messageText, WelnovanInfo.OnReportListener listener) {
			ref = new WeakReference<>(resolver);
    		mWelnovanCloud = welnovanCloud; 
        	mInfoData = infoData; 
        	mLanguage = language;
        	mSenderName = senderName;
        	mSenderEmail = senderEmail;
        	mMessageText = messageText;
        	mListener = listener;
		}

    	@Override
    	protected WelnovanCloudError doInBackground(String... params) {
			BackendResolver resolver = ref.get();

			if (resolver == null) {
				return null;
			}

			BlkiLog.debug("Starting ReportViolationTask");

			try {
    			Object[] arguments = new Object[] {mInfoData, mLanguage, mSenderName, mSenderEmail, mMessageText};
				Class<?>[] parameterTypes = new Class<?>[] {InfoData.class, String.class, String.class, String.class, String.class};

				Util.invokeMethod(mWelnovanCloud, "reportInfoPoint", arguments, parameterTypes);
	        }
    		catch (InvocationTargetException e) {
				BlkiLog.error("ReportViolationTask.error: " + e.getTargetException().getMessage());
				return errorOfException(e.getTargetException());
			}
    		catch (Exception e) {
				BlkiLog.error("ReportViolationTask.error: " + e.getMessage());
				return errorOfException(e);
			}
			finally {
				BlkiLog.debug("Finishing ReportViolationTask");
			}

			return null;
    	}

		@Override
		protected void onPostExecute(WelnovanCloudError error) {
			if (mListener != null) {
				if (error == null)
					mListener.onReport();
				else
					mListener.onError(error);
			}
		}
	}

	/**
	 * Same structure as ReportViolationTask, sending one statistic event of the given type through
	 * reportInfoStatistic.
	 */
	private static class ReportStatisticTask extends AsyncTask<String, Void, WelnovanCloudError> {

		private WeakReference<BackendResolver> ref;
		WelnovanCloud mWelnovanCloud;
		String mWelnovanId;
		long mTimeStamp;
		int mType;
		WelnovanInfo.OnReportListener mListener;

		ReportStatisticTask(BackendResolver resolver, WelnovanCloud welnovanCloud, String welnovanId, long timeStamp, int type, WelnovanInfo.OnReportListener listener) {
			ref = new WeakReference<>(resolver);
			mWelnovanCloud = welnovanCloud;
			mWelnovanId = welnovanId;
			mTimeStamp = timeStamp;
			mType = type;
			mListener = listener;
		}

		@Override
		protected WelnovanCloudError doInBackground(String... params) {
			BackendResolver resolver = ref.get();

			if (resolver == null) {
				return null;
			}

			BlkiLog.debug("Starting ReportStatisticTask");

			try {
				Object[] args = new Object[] {mWelnovanId, mTimeStamp, mType};
				// The primitive long and int types describe the target signature, while the values
				// are carried boxed in the Object array.
				Class<?>[] types = new Class<?>[] {String.class, long.class, int.class};

				Util.invokeMethod(mWelnovanCloud, "reportInfoStatistic", args, types);
			}
			catch (InvocationTargetException e) {
				BlkiLog.error("ReportStatisticTask.error: " + e.getTargetException().getMessage());
				return errorOfException(e.getTargetException());
			}
			catch (Exception e) {
				BlkiLog.error("ReportStatisticTask.error: " + e.getMessage());
				return errorOfException(e);
			}
			finally {
				BlkiLog.debug("Finishing ReportStatisticTask");
			}
			return null;
		}

		@Override
		protected void onPostExecute(WelnovanCloudError error) {
			// Both report tasks end with onReport on success or onError with the mapped error.
			if (mListener != null) {
				if (error == null)
					mListener.onReport();
				else
					mListener.onError(error);
			}
		}

	}

}
