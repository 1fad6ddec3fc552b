/*
 * Builds DAPI requests for one server URL. The app id, token and zid come from whatever session
 * UserSessionManager holds for the current network at the moment each request is built. Immediate
 * calls go straight to ConnectionManager's executor. Queued calls collect in this client's queue
 * and are dispatched through preQueueDispatch, which here passes them on unchanged.
 */
package com.meldelix.core.dapi;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends DAPI calls to one server with the app id, zid and token of the session of its network.
 * call() sends at once to the given listener; queue() goes through the client's queue and answers
 * the non-immediate listener set at the time of the queue() call.
 */
public class DAPIClient extends BaseClient {

    private final String mUrl;
    private SNID mSnid;
    private ResponseListener<DAPIResponse> mNonImmediateListener;

    public DAPIClient(Context context, String url, SNID snid) {
        super(context);
        mUrl = url;
        mSnid = snid;
    }

    /**
     * Affects only requests built afterwards; requests already built keep the values they
     * captured.
     */
    public void setSocialNetworkId(SNID snid) {
        mSnid = snid;
    }

    public void setNonImmediateResponseListener(ResponseListener<DAPIResponse> listener) {
        mNonImmediateListener = listener;
    }

    public void call(String action, String params, ResponseListener<DAPIResponse> listener) {
        DAPIRequest request = request(action, params, listener);
        request.setIsImmediate(true);
        ConnectionManager.INSTANCE.executeRequest(request, this);
    }

    public void queue(String action, String params) {
        DAPIRequest request = request(action, params, mNonImmediateListener);
        request.setIsImmediate(false);
        ConnectionManager.INSTANCE.executeRequest(request, this);
    }

    private DAPIRequest request(String action, String params, ResponseListener<DAPIResponse> listener) {
        // With no session for the network, the request carries a null app id, token and zid, which
        // DAPIRequest writes as JSON null.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnid);
        if (session == null) {
            return new DAPIRequest(mUrl, action, params, null, mSnid, null, null, listener);
        }
        // The token is JSON-quoted here because DAPIRequest puts authToken into the body as raw
        // text. A token abc becomes "abc" with the quotes included.
        String token = (session.getToken() != null) ? JSONObject.quote(session.getToken()) : null;
        return new DAPIRequest(mUrl, action, params, session.getAppId(), mSnid, token, session.mZid, listener);
    }

    /**
     * Sends the queue as taken, oldest first, without merging or dropping anything.
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> currentQueue) {
        return currentQueue;
    }
}
