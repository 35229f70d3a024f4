/*
 * Pairs a request as first built with its copy carrying added headers; both are public fields
 * filled by the constructor, with plain getters and no other logic.
 */
package com.lanvitor.android.sai2.sai.bean;

import okhttp3.Request;

public class RequestWrapper {
    public Request originRequest;
    public Request signedRequest;

    public RequestWrapper(Request originRequest, Request signedRequest) {
        this.originRequest = originRequest;
        this.signedRequest = signedRequest;
    }

    public Request getOriginRequest() {
        return this.originRequest;
    }

    public Request getSignedRequest() {
        return this.signedRequest;
    }
}
