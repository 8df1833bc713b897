/*
 * One callback ends a data update, with its status and the performed and failed actions.
 */
package com.welnovan.sdk.config;

import java.util.List;

public interface DataUpdateListener {
    void onDataUpdateDone(DataUpdateStatus status, List<WelnovanAction> performedActions, List<WelnovanAction> failedActions);
}
