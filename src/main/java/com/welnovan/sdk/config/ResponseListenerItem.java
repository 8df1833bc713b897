/*
 * Pairs a response listener with the action whose response it waits for, so the two travel as one
 * item. The constructor sets both, the setters may replace either later, and neither is checked
 * for null.
 */
package com.welnovan.sdk.config;

class ResponseListenerItem {

    ResponseListener mResponseListener;
    WelnovanAction mWelnovanAction;

    ResponseListenerItem(ResponseListener responseListener, WelnovanAction welnovanAction) {
        this.mResponseListener = responseListener;
        this.mWelnovanAction = welnovanAction;
    }

    ResponseListener getResponseListener() {
        return mResponseListener;
    }

    public void setResponseListener(ResponseListener mResponseListener) {
        this.mResponseListener = mResponseListener;
    }

    public WelnovanAction getWelnovanAction() {
        return mWelnovanAction;
    }

    public void setWelnovanAction(WelnovanAction welnovanAction) {
        this.mWelnovanAction = welnovanAction;
    }
}
