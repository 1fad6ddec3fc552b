/*
 * Base class for a social network delegate. Subclasses must report whether they are connected,
 * connect and disconnect; the request, achievement and activity-result hooks are optional and
 * default to refusing. The four constructor arguments are kept in final protected fields that
 * subclasses read directly. Each refusal message is built from getClass().getSimpleName(), so it
 * names the concrete subclass rather than this base.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.misocial.Cache;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * One social network as MiSocial drives it. What a network can't do answers the listener's
 * onError, or is logged where there is no listener.
 */
public abstract class SocialNetworkDelegate {
    /**
     * The tag is this base class's name, so warnings from every subclass are logged under one tag;
     * only the message tells which network refused.
     */
    private static final String TAG = "SocialNetworkDelegate";

    /**
     * What disconnectFromSN answers once the network's session is gone.
     */
    public static final int STATUS_DISCONNECTED = 1;

    protected final Activity mActivity;
    protected final Context mContext;
    protected final UserSessionManager mSessionManager;
    protected final Cache mCache;

    public SocialNetworkDelegate(Activity activity, Context context, UserSessionManager sessionManager, Cache cache) {
        mActivity = activity;
        mContext = context;
        mSessionManager = sessionManager;
        mCache = cache;
    }

    public abstract boolean isConnected();

    public abstract void connectToSN(String appId, Bundle optionalArgs, SocialResponseListener<String> listener);

    public abstract void disconnectFromSN(SocialResponseListener<Integer> listener);

    /**
     * Every activity result reaches every delegate; a network ignores the request codes it did not issue.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void sendRequestToFriendsWithSnuids(JSONArray friendSnUids, String message, String description,
                                               Bundle optionalArgs,
                                               SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
        // The listener is called synchronously, before the method returns, and is dereferenced
        // without a check. Code 0 carries no meaning of its own, so callers can tell this refusal
        // apart only by its message.
        listener.onError(0, getClass().getSimpleName() + " can't send requests");
    }

    public void unlockAchievement(String achievementId) {
        // String concatenation accepts null, so a null achievementId is logged as the text null
        // instead of throwing.
        Log.w(TAG, getClass().getSimpleName() + " has no achievements, can't unlock " + achievementId);
    }

    public void showAchievements() {
        Log.w(TAG, getClass().getSimpleName() + " has no achievements to show");
    }
}
