/*
 * A single-method seam for sending a request: callers hand over one request and get back a
 * complete response, or an IOException when sending or reading fails.
 */
package com.meldelix.lh;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.io.IOException;

/**
 * Carries one HTTP request the way the engine's curl does and returns the response.
 */
public interface CurlExecute
{
	CloseableHttpResponse execute(HttpUriRequest request) throws IOException;
}
