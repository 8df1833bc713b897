package com.welnovan.sdk.config;

/**
 * Answers to a read or write request on a Welnovan.
 */
public interface ResponseListener {
    void onResponse(ResponseData responseData);

    void onNotify(ResponseData responseData);

    void onError(ResponseError responseError);
}
