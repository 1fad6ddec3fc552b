/*
 * Process-wide singleton that posts named events to a fixed tracking URL. Each public event method
 * funnels into post, which builds a form from the event name, the app id, the client id read once
 * at construction and any extra fields. post then gets a client from CurlHttpClientBuilder using
 * the static curl flag and sends the form on its own thread, logging the answer.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;

import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.game.CurlHttpClientBuilder;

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
 * Reports install and lifecycle events to the install tracking server. Each event is a form post
 * with the event name, app id and client id, sent off the calling thread.
 */
public class InstallTracker {

    private static final String TAG = "InstallTracker";
    private static final String TRACKER_URL = "https://api.tracking.example/installtracker";

    private static InstallTracker sInstance = null;
    /**
     * Static, so it applies to every later post; a post whose client is already built keeps the
     * value it was built with.
     */
    private static boolean sUseCurl = false;

    /**
     * Read once when the singleton is made and sent with every event.
     */
    private final String mClientId;

    private InstallTracker(Context context) {
        mClientId = ClientIdUtil.getClientId(context);
    }

    public static synchronized InstallTracker getInstance(Context context) {
        if (sInstance == null) {
            // Only the first caller's context is used, and only to read the client id.
            sInstance = new InstallTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    public static void setUseCurl(boolean useCurl) {
        sUseCurl = useCurl;
    }

    public void appLaunch(String appId) {
        post("appLaunch", appId);
    }

    public void appOpen(String appId) {
        post("appOpen", appId);
    }

    public void appClose(String appId) {
        post("appClose", appId);
    }

    public void paymentReceived(String appId, float amount) {
        // The amount is sent as the float's decimal string, so 4.99f becomes "4.99" and 5f becomes
        // "5.0".
        post("paymentReceived", appId, new BasicNameValuePair("amount", String.valueOf(amount)));
    }

    public void networkMap(String appId, String snid, String snuid) {
        post("networkMap", appId, new BasicNameValuePair("snid", snid), new BasicNameValuePair("snuid", snuid));
    }

    public void ftueComplete(String appId, String snid, String snuid) {
        post("ftueComplete", appId, new BasicNameValuePair("snid", snid), new BasicNameValuePair("snuid", snuid));
    }

    private void post(final String event, String appId, NameValuePair... extras) {
        final List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("event", event));
        form.add(new BasicNameValuePair("appId", appId));
        form.add(new BasicNameValuePair("clientId", mClientId));
        // Extras follow the three fixed fields, in the order given.
        for (NameValuePair extra : extras) {
            form.add(extra);
        }
        // The client is built on the calling thread with the curl flag as it is at this moment.
        final HttpClient client = new CurlHttpClientBuilder(sUseCurl).getNewHttpClient(null, null);

        // Each event gets its own thread, so the order in which events reach the server is not
        // tied to the order of the calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost post = new HttpPost(TRACKER_URL);
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                    HttpResponse response = client.execute(post);
                    Log.d(TAG, event + " answered " + response.getStatusLine().getStatusCode() + ": "
                            + EntityUtils.toString(response.getEntity()));
                } catch (Exception e) {
                    Log.e(TAG, event + " failed", e);
                }
            }
        }).start();
    }
}
