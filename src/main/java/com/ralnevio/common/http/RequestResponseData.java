package com.ralnevio.common.http;

/**
 * One request from the core, or the answer to it, passed between the core and a data transceiver.
 */
public class RequestResponseData {
    private Object requestResponse;

    public Object getRequestResponse() {
        return requestResponse;
    }

    public void setRequestResponse(Object requestResponse) {
        this.requestResponse = requestResponse;
    }
}
