/*
 * Supplies HTTP clients to the economy SDK through its builder interface. It chooses once, at
 * construction, between the curl-backed client and the stock DefaultHttpClient, and passes the
 * caller's connection manager and parameters to whichever it builds.
 */
package com.meldelix.game;

import com.meldelix.lh.CurlHttpClientOrgApache;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilder;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpParams;

public class CurlHttpClientBuilder implements EconomyHttpClientBuilder {

    private boolean m_EnableCurl;

    public CurlHttpClientBuilder(boolean enableCurl) {
        m_EnableCurl = enableCurl;
    }

    @Override
    public HttpClient getNewHttpClient(ClientConnectionManager manager, HttpParams params) {
        return m_EnableCurl ? new CurlHttpClientOrgApache(manager, params) : new DefaultHttpClient(manager, params);
    }

}
