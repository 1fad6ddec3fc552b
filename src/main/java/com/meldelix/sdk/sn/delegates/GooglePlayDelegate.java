/*
 * Google Play Games delegate around one GamesClient, which reports back through this object's
 * onConnected and onConnectionFailed. connectToSN stores the app id and listener, then connects;
 * success records a GooglePlay UserSession and answers the token, and failure launches the
 * resolution activity unless one is already pending. sResolvingError is static and saved and
 * restored by onSaveInstanceState and onCreate, so a recreated activity does not launch a second
 * resolution screen.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.GamesClient;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.misocial.Cache;
import com.meldelix.sdk.misocial.MiSocial;

/**
 * Google Play Games: sign-in and achievements. A failed sign-in starts its resolution screen once;
 * the "resolving error" state lives across the activity's recreation through the static
 * onSaveInstanceState and onCreate, and the resolution's result comes back through authorizeCallback.
 */
public class GooglePlayDelegate extends SocialNetworkDelegate
        implements GamesClient.ConnectionCallbacks, GamesClient.OnConnectionFailedListener {
    private static final String TAG = "GooglePlayDelegate";
    private static final String STATE_RESOLVING_ERROR = "com.meldelix.sdk.sn.delegates.resolving_error";

    /**
     * Shared by all instances; true from launching a resolution until its result reaches
     * authorizeCallback.
     */
    private static boolean sResolvingError = false;

    private final GamesClient mGamesClient;
    private String mAppId;
    /**
     * Set by connectToSN and answered later by onConnected or authorizeCallback, so connectToSN
     * has to run before either of them fires.
     */
    private SocialResponseListener<String> mConnectListener;

    public GooglePlayDelegate(Activity activity, Context context, UserSessionManager sessionManager, Cache cache) {
        super(activity, context, sessionManager, cache);
        // This object serves as both the connection callbacks and the failure listener.
        mGamesClient = new GamesClient(context, this, this);
    }

    public static void onCreate(Bundle savedInstanceState) {
        // A null Bundle, as on a first launch, clears the flag; otherwise the saved value is
        // restored, with false when the key is missing.
        sResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
    }

    public static void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_RESOLVING_ERROR, sResolvingError);
    }

    @Override
    public boolean isConnected() {
        return mGamesClient.isConnected();
    }

    @Override
    public void connectToSN(String appId, Bundle optionalArgs, SocialResponseListener<String> listener) {
        mAppId = appId;
        mConnectListener = listener;
        mGamesClient.connect();
    }

    @Override
    public void onConnected() {
        // Player id and token are read from the client at connect time; the session's first and
        // last fields are null.
        mSessionManager.addSession(SNID.GooglePlay, new UserSession(null, mGamesClient.getCurrentPlayerId(), mAppId,
                mGamesClient.getToken(), null));
        mConnectListener.onRequestComplete(mGamesClient.getToken());
    }

    @Override
    public void onConnectionFailed(int errorCode, Intent resolution) {
        // A failure while a resolution is pending is only logged, so only one resolution screen is
        // shown at a time.
        if (sResolvingError) {
            // The pending resolution's result still comes back through authorizeCallback.
            Log.d(TAG, "Already resolving a sign-in error " + errorCode);
            return;
        }
        // The flag is set before the activity starts, so a failure reported meanwhile takes the
        // branch above.
        sResolvingError = true;
        mActivity.startActivityForResult(resolution, MiSocial.REQUEST_CODE_RESOLVE_CONNECTION_ERROR);
    }

    @Override
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, such as the achievements screen, are ignored here.
        if (requestCode != MiSocial.REQUEST_CODE_RESOLVE_CONNECTION_ERROR) {
            return;
        }
        // The flag is cleared whatever the outcome, so a later failure can start a new resolution.
        sResolvingError = false;
        if (resultCode == Activity.RESULT_OK) {
            // On success the client connects again and onConnected answers the stored listener;
            // otherwise the Activity result code is passed on as the error code.
            mGamesClient.connect();
        } else {
            mConnectListener.onError(resultCode, "Google Play sign-in was not resolved");
        }
    }

    @Override
    public void disconnectFromSN(SocialResponseListener<Integer> listener) {
        // Disconnects the client, drops the stored session and answers the listener at once.
        mGamesClient.disconnect();
        mSessionManager.removeSession(SNID.GooglePlay);
        listener.onRequestComplete(STATUS_DISCONNECTED);
    }

    @Override
    public void unlockAchievement(String achievementId) {
        // While not signed in, the unlock is dropped with a warning and not queued.
        if (!mGamesClient.isConnected()) {
            Log.w(TAG, "Not signed in, can't unlock " + achievementId);
            return;
        }
        mGamesClient.unlockAchievement(achievementId);
    }

    @Override
    public void showAchievements() {
        if (!mGamesClient.isConnected()) {
            Log.w(TAG, "Not signed in, can't show achievements");
            return;
        }
        // The achievements screen is started under its own request code, which authorizeCallback
        // skips.
        mActivity.startActivityForResult(mGamesClient.getAchievementsIntent(), MiSocial.REQUEST_CODE_SHOW_ACHIEVEMENTS);
    }
}
