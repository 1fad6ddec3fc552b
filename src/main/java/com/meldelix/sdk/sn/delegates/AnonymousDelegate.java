/*
 * Delegate for anonymous sign-in. Connection state is just whether the session manager holds an
 * Anonymous session. Connecting runs AnonymousAuth and answers with that session's token, and
 * disconnecting removes the session and answers STATUS_DISCONNECTED at once.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.misocial.Cache;

/**
 * The anonymous (device) sign-in through AnonymousAuth; connected while an Anonymous session exists.
 */
public class AnonymousDelegate extends SocialNetworkDelegate {

    public AnonymousDelegate(Activity activity, Context context, UserSessionManager sessionManager, Cache cache) {
        super(activity, context, sessionManager, cache);
    }

    @Override
    public boolean isConnected() {
        return mSessionManager.hasSession(SNID.Anonymous);
    }

    /**
     * Answers the Anonymous session's token once AnonymousAuth has signed in.
     */
    @Override
    public void connectToSN(String appId, Bundle optionalArgs, final SocialResponseListener<String> listener) {
        // The AnonymousAuth object is not kept; its listener passes errors through with their code
        // and message unchanged.
        new AnonymousAuth(mContext, appId, new AnonymousAuth.AnonymousAuthListener() {
            @Override
            public void onSuccess(String zid) {
                // The token is read from the stored Anonymous session rather than from the zid
                // passed in, so that session has to exist by the time onSuccess runs.
                listener.onRequestComplete(mSessionManager.getSession(SNID.Anonymous).getToken());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void disconnectFromSN(SocialResponseListener<Integer> listener) {
        // Only the stored session is removed; the listener is answered synchronously.
        mSessionManager.removeSession(SNID.Anonymous);
        listener.onRequestComplete(STATUS_DISCONNECTED);
    }
}
