/*
 * Facebook delegate built on the SDK's static active Session. connectToSN makes a new session
 * active and opens it for read, recording a Facebook UserSession once it opens; the login
 * activity's result reaches that session through authorizeCallback. sendRequestToFriendsWithSnuids
 * shows the requests dialog on the active session and reports the recipients both to the Cache and
 * to the listener.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.misocial.Cache;
import com.meldelix.sdk.misocial.MiSocial;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Facebook login and app requests through the Facebook SDK. The login's activity result comes
 * back through authorizeCallback.
 */
public class FacebookDelegate extends SocialNetworkDelegate {

    public FacebookDelegate(Activity activity, Context context, UserSessionManager sessionManager, Cache cache) {
        super(activity, context, sessionManager, cache);
    }

    @Override
    public boolean isConnected() {
        Session session = Session.getActiveSession();
        // Connected only when an active session exists and is open; a session that is still
        // opening counts as not connected.
        return session != null && session.isOpened();
    }

    /**
     * Opens a new active session with the read permissions listed under MiSocial.PERMISSIONS_KEY
     * and answers its access token.
     */
    @Override
    public void connectToSN(String appId, Bundle optionalArgs, final SocialResponseListener<String> listener) {
        // With no args or no permission list, an empty read-permission list is passed.
        ArrayList<String> permissions = optionalArgs == null ? null : optionalArgs.getStringArrayList(MiSocial.PERMISSIONS_KEY);
        Session session = new Session(appId);
        // The new session replaces any earlier active one before it opens, so authorizeCallback
        // and the other methods act on this one.
        Session.setActiveSession(session);
        session.openForRead(mActivity, permissions == null ? new ArrayList<String>() : permissions, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Any state that is not open is reported as error code 0 with the exception's
                // message, or with the state's name when there is no exception.
                if (state.isOpened()) {
                    // The UserSession keeps the user id, application id and access token; its
                    // first and last fields are null.
                    mSessionManager.addSession(SNID.Facebook, new UserSession(null, session.getUserId(),
                            session.getApplicationId(), session.getAccessToken(), null));
                    listener.onRequestComplete(session.getAccessToken());
                } else {
                    listener.onError(0, exception != null ? exception.getMessage() : state.toString());
                }
            }
        });
    }

    @Override
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // Without an active session the activity result is dropped.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    @Override
    public void disconnectFromSN(SocialResponseListener<Integer> listener) {
        Session session = Session.getActiveSession();
        if (session != null) {
            // closeAndClearTokenInformation also clears the cached token; the stored Facebook
            // session is removed and the listener answered even when there was no active session.
            session.closeAndClearTokenInformation();
        }
        mSessionManager.removeSession(SNID.Facebook);
        listener.onRequestComplete(STATUS_DISCONNECTED);
    }

    /**
     * Shows the requests dialog for the friends (optionalArgs go along as dialog parameters),
     * stores the recipients in the Cache and answers them under the request id.
     */
    @Override
    public void sendRequestToFriendsWithSnuids(JSONArray friendSnUids, String message, String description,
                                               Bundle optionalArgs,
                                               final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
        // The args are copied into a new Bundle so the caller's Bundle is untouched; the message,
        // title and to keys set below override any args of the same name.
        Bundle params = optionalArgs == null ? new Bundle() : new Bundle(optionalArgs);
        ArrayList<String> snuids = new ArrayList<String>();
        for (int i = 0; i < friendSnUids.length(); i++) {
            // Each entry is read with optString, so a numeric id such as 123 becomes "123".
            snuids.add(friendSnUids.optString(i));
        }
        params.putString("message", message);
        params.putString("title", description);
        // The ids are joined with commas, so ["1", "2"] gives to=1,2.
        params.putString("to", TextUtils.join(",", snuids));

        new WebDialog.RequestsDialogBuilder(mActivity, Session.getActiveSession(), params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            listener.onError(0, error.getMessage());
                            return;
                        }
                        ArrayList<Friend> recipients = new ArrayList<Friend>();
                        // Recipients come back under numbered keys to[0], to[1] and so on; reading
                        // stops at the first missing index, so the list is empty when to[0] is
                        // absent.
                        for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
                            recipients.add(new Friend(null, values.getString("to[" + i + "]")));
                        }
                        // The recipients are cached for Facebook before the listener is answered.
                        mCache.storeRequestedFriends(SNID.Facebook, recipients);
                        HashMap<String, ArrayList<Friend>> result = new HashMap<String, ArrayList<Friend>>();
                        // The result holds one entry, mapping the request id from the dialog to
                        // the recipient list.
                        result.put(values.getString("request"), recipients);
                        listener.onRequestComplete(result);
                    }
                })
                .build()
                .show();
    }
}
