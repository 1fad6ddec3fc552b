/*
 * Lazily created singleton that forwards in-app purchase results to the configured server. A
 * builder has to be set through setHttpClientBuilder first, which hasInitialized reports.
 * handleActivityResult then filters for the purchase request, packs the purchase data and
 * signature extras into a form and posts it on a new thread, only logging the status and body.
 */
package com.meldelix.sdk.economy;

import android.app.Activity;
import android.content.Intent;

import com.meldelix.core.util.Log;
import com.meldelix.game.ConfigManager;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilder;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's economy: hands in-app purchase results to the economy server, which checks the
 * receipt. Nothing is checked here.
 */
public class EconomyManager {

    private static final String TAG = "EconomyManager";
    /**
     * The purchase flow has to be started with this request code; results carrying any other code
     * are ignored.
     */
    public static final int PURCHASE_REQUEST_CODE = 1001;

    private static EconomyManager sSharedManager = null;

    private EconomyHttpClientBuilder mHttpClientBuilder = null;

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized EconomyManager getSharedManager() {
        if (sSharedManager == null) {
            sSharedManager = new EconomyManager();
        }
        return sSharedManager;
    }

    public void setHttpClientBuilder(EconomyHttpClientBuilder builder) {
        mHttpClientBuilder = builder;
    }

    public boolean hasInitialized() {
        return mHttpClientBuilder != null;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results, results for other request codes and results without data
        // all return without sending anything.
        if (requestCode != PURCHASE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final List<NameValuePair> form = new ArrayList<NameValuePair>();
        // The two extras are sent as read; a missing one comes through as a null value.
        form.add(new BasicNameValuePair("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA")));
        form.add(new BasicNameValuePair("INAPP_DATA_SIGNATURE", data.getStringExtra("INAPP_DATA_SIGNATURE")));
        final String url = ConfigManager.appConfig.ServerURL;
        // The URL and client are taken on the calling thread, so the builder has to be set before
        // this call and the URL in effect now is the one posted to.
        final HttpClient client = mHttpClientBuilder.getNewHttpClient(null, null);

        // The network call runs on its own thread so the caller is not blocked; the outcome is
        // only logged and never reported back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                    HttpResponse response = client.execute(post);
                    Log.d(TAG, "receipt check answered " + response.getStatusLine().getStatusCode() + ": "
                            + EntityUtils.toString(response.getEntity()));
                } catch (Exception e) {
                    Log.e(TAG, "receipt check failed", e);
                }
            }
        }).start();
    }
}
