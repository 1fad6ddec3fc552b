/*
 * The base of ConnectionManager clients. It keeps the application context and a synchronized list
 * of pending non-immediate requests. ConnectionManager enqueues each such request, later takes the
 * whole list at once, and passes it through preQueueDispatch.
 */
package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of ConnectionManager. Its queued (non-immediate) requests are handed to
 * preQueueDispatch before they are sent, so it may reorder, merge or drop them.
 */
public abstract class BaseClient {

    protected final Context mContext;

    private final List<BaseRequest<?>> mQueue = new ArrayList<BaseRequest<?>>();

    public BaseClient(Context context) {
        // Keeps the application context rather than the one passed in; a null context stays null.
        mContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * @param currentQueue the requests queued since the last dispatch, oldest first
     * @return the requests to send
     */
    public abstract List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> currentQueue);

    synchronized void enqueue(BaseRequest<?> request) {
        mQueue.add(request);
    }

    /**
     * Copies and clears under the lock, so a request enqueued concurrently lands in the next batch
     * instead of being lost or sent twice.
     */
    synchronized List<BaseRequest<?>> takeQueue() {
        List<BaseRequest<?>> queue = new ArrayList<BaseRequest<?>>(mQueue);
        mQueue.clear();
        return queue;
    }
}
