/*
 * A request type for callers that want the raw reply. The body and headers are sent as given, and
 * the buffered entity from ConnectionManager is passed on unchanged, so the listener can read it
 * after the connection is closed.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.Map;

/**
 * A plain POST whose listener gets the reply's entity as it is.
 */
public class HttpPostRequest extends BaseRequest<HttpEntity> {

    public HttpPostRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        super(url, headers, body, listener);
    }

    @Override
    public HttpEntity parseResponse(HttpEntity entity) {
        return entity;
    }
}
