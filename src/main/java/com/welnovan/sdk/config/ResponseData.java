package com.welnovan.sdk.config;

/**
 * The answer to an action; the data item is null when the device sent no data.
 */
public class ResponseData<T> {
    private final WelnovanAction action;
    private final WelnovanDataItem<T> data;

    ResponseData(WelnovanAction action, WelnovanDataItem<T> data) {
        this.action = action;
        this.data = data;
    }

    public WelnovanAction getAction() {
        return action;
    }

    public WelnovanDataItem<T> getData() {
        return data;
    }
}
