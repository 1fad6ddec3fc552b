/*
 * Holds what ConnectionManager needs to send one POST: URL, headers, body and listener, all fixed
 * at construction. It also carries the immediate flag, which decides whether a client's queue is
 * bypassed. Subclasses supply parseResponse to turn the reply into the listener's content type.
 */
package com.meldelix.core.net.request;

import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;
import java.util.Map;

/**
 * An HTTP POST for ConnectionManager: url, headers, body and the listener of its answer, whose
 * content type T the request makes from the reply's entity. A request is queued (non-immediate)
 * unless setIsImmediate(true) is called.
 */
public abstract class BaseRequest<T> {

    private final String mUrl;
    private final Map<String, String> mHeaders;
    private final byte[] mBody;
    private final ResponseListener<T> mListener;
    /**
     * Defaults to false. It must be set before executeRequest, which reads it once to choose
     * between queueing and sending directly.
     */
    private boolean mIsImmediate;

    protected BaseRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<T> listener) {
        mUrl = url;
        mHeaders = headers;
        mBody = body;
        mListener = listener;
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public byte[] getBody() {
        return mBody;
    }

    public ResponseListener<T> getListener() {
        return mListener;
    }

    public boolean isImmediate() {
        return mIsImmediate;
    }

    public void setIsImmediate(boolean isImmediate) {
        mIsImmediate = isImmediate;
    }

    /**
     * Makes the listener's content from the reply's (buffered) entity.
     */
    public abstract T parseResponse(HttpEntity entity) throws IOException;
}
