/*
 * Routes every request this DefaultHttpClient would send to a CurlExecute, so these execute
 * overloads never use the connection manager or params given to the constructor. The executor is
 * looked up on each call, so one installed later in ExecuteRequestProvider applies from the next
 * request on.
 */
package com.meldelix.lh;

import com.meldelix.core.net.request.ExecuteRequestProvider;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

/**
 * A DefaultHttpClient whose requests go through CurlExecute (ExecuteRequestProvider's, or its own
 * CurlExecuteImpl while the provider has none) instead of its connection manager.
 */
public class CurlHttpClientOrgApache extends DefaultHttpClient
{
	public CurlHttpClientOrgApache(ClientConnectionManager manager, HttpParams params)
	{
		super(manager, params);
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException
	{
		return curl().execute(request);
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException
	{
		// The target host and context are ignored; the request must be an HttpUriRequest carrying
		// its full URI, or the cast throws ClassCastException.
		return curl().execute((HttpUriRequest) request);
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException
	{
		return curl().execute((HttpUriRequest) request);
	}

	/**
	 * While the provider returns null, each call gets a fresh CurlExecuteImpl; that class holds no
	 * state, so nothing carries over between requests.
	 */
	private static CurlExecute curl()
	{
		CurlExecute curl = ExecuteRequestProvider.GetCurlExecute();
		return (curl != null) ? curl : new CurlExecuteImpl();
	}
}
