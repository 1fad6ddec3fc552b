/*
 * Factory that EconomyManager calls once per purchase report for a fresh HttpClient; it passes
 * null for both the connection manager and the params.
 */
package com.meldelix.sdk.economy.core;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * Makes the HTTP client each economy request is sent with.
 */
public interface EconomyHttpClientBuilder {

    HttpClient getNewHttpClient(ClientConnectionManager manager, HttpParams params);
}
