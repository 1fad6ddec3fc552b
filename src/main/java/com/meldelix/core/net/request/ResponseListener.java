/*
 * The callback pair that a request's answer arrives through. ConnectionManager calls both on its
 * worker thread, and content may be null when no body was parsed.
 */
package com.meldelix.core.net.request;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;

/**
 * Receives the answer to a request: a 2xx reply through onSuccess, any other status or a failure
 * to send through onError (status 0 when no reply came).
 */
public interface ResponseListener<T> extends Serializable {

    void onSuccess(int responseCode, Header[] headers, T content);

    void onError(int errorCode, String errorMessage, T content);
}
