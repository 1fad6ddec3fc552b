/*
 * An enum singleton that owns one daemon worker thread. Every request, queued or immediate, is
 * sent on it in submission order, so one slow request delays all later ones. Each send builds a
 * fresh HTTP client with the current curl flag, posts the request's headers and body, buffers the
 * reply, and lets the request parse it. It then shuts the client down and calls the listener with
 * the status. Queued requests are batched per client: each enqueue schedules a drain task, and
 * whichever drain runs first sends everything pending.
 */
package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.game.CurlHttpClientBuilder;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests one after another on a background thread and hands each answer to the request's
 * listener (on that thread). Requests go through the stock DefaultHttpClient, or through the curl
 * client once setUseCurl(true) was called.
 */
public enum ConnectionManager {
    INSTANCE;

    private static final String TAG = "ConnectionManager";

    /**
     * Volatile, so a change from any thread is seen by the worker at its next send. It applies to
     * requests sent after the change.
     */
    private static volatile boolean sUseCurl;

    /**
     * A single thread keeps sends strictly one at a time; the daemon flag keeps it from holding
     * the process open.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ConnectionManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Context mContext;

    public static void setUseCurl(boolean use) {
        sUseCurl = use;
    }

    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Sends the request off the calling thread. A non-immediate request of a client waits in the
     * client's queue, which passes through the client's preQueueDispatch before it is sent.
     *
     * @param client the request's client, or null
     */
    public void executeRequest(final BaseRequest<?> request, final BaseClient client) {
        // Only queued requests that have a client are batched. A queued request sent without a
        // client goes out directly, like an immediate one.
        if (client != null && !request.isImmediate()) {
            client.enqueue(request);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // One batch may have several drain tasks scheduled. For example, three queued
                    // requests schedule three tasks: the first takes all three requests, and the
                    // other two find an empty queue and do nothing.
                    List<BaseRequest<?>> queue = client.takeQueue();
                    if (!queue.isEmpty()) {
                        for (BaseRequest<?> queued : client.preQueueDispatch(queue)) {
                            send(queued);
                        }
                    }
                }
            });
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    send(request);
                }
            });
        }
    }

    /**
     * Failures while building, sending or parsing are folded into status 0, with the exception
     * text as the message and null content.
     */
    private <T> void send(BaseRequest<T> request) {
        int code;
        String message = null;
        Header[] headers = null;
        T content = null;
        HttpClient httpClient = null;
        try {
            HttpPost post = new HttpPost(request.getUrl());
            Map<String, String> requestHeaders = request.getHeaders();
            if (requestHeaders != null) {
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    post.setHeader(header.getKey(), header.getValue());
                }
            }
            if (request.getBody() != null) {
                post.setEntity(new ByteArrayEntity(request.getBody()));
            }

            // A new client for each request, shut down in finally, so no connection is kept
            // between requests.
            httpClient = new CurlHttpClientBuilder(sUseCurl).getNewHttpClient(null, null);
            HttpResponse response = httpClient.execute(post);

            code = response.getStatusLine().getStatusCode();
            message = response.getStatusLine().getReasonPhrase();
            headers = response.getAllHeaders();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Buffering reads the whole body into memory, so the entity stays readable after
                // the client is shut down. HttpPostRequest depends on this, because it hands the
                // entity itself to its listener.
                content = request.parseResponse(new BufferedHttpEntity(entity));
            }
        } catch (Exception e) {
            Log.e(TAG, "request to " + request.getUrl() + " failed", e);
            code = 0;
            message = e.toString();
            content = null;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        ResponseListener<T> listener = request.getListener();
        if (listener == null) {
            return;
        }
        try {
            // Only 2xx counts as success. A 404 goes to onError with its reason phrase and any
            // content parsed from the error body; a failed send arrives as code 0.
            if (code >= 200 && code < 300) {
                listener.onSuccess(code, headers, content);
            } else {
                listener.onError(code, message, content);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "listener of " + request.getUrl() + " failed", e);
        }
    }
}
