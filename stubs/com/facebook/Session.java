// Stand-in for the Facebook SDK's login Session, not the real SDK.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * A Facebook login. openForRead starts the login screen for a result; an OK result opens the
 * session with this device's user id and a generated access token, anything else fails it.
 * New permissions are granted at once. Nothing goes over the network.
 */
public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_APPLICATION_ID = "com.facebook.APPLICATION_ID";

    private static final String USER_ID = String.valueOf(100000000000000L + new Random().nextInt(Integer.MAX_VALUE));

    private static Session sActiveSession;

    /**
     * Hears every state change of a session.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private final String mApplicationId;
    private final List<String> mPermissions = new ArrayList<String>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private StatusCallback mCallback;

    public Session(String applicationId) {
        mApplicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public void openForRead(Activity activity, List<String> permissions, StatusCallback callback) {
        mCallback = callback;
        mPermissions.addAll(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra(EXTRA_APPLICATION_ID, mApplicationId),
                DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /**
     * @return true when the result was this session's login
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mState != SessionState.CREATED) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            mAccessToken = UUID.randomUUID().toString().replace("-", "");
            mState = SessionState.OPENED;
            mCallback.call(this, mState, null);
        } else {
            mState = SessionState.CLOSED_LOGIN_FAILED;
            mCallback.call(this, mState, new FacebookException("Login cancelled"));
        }
        return true;
    }

    public void requestNewReadPermissions(Activity activity, List<String> permissions, StatusCallback callback) {
        // Permissions are granted at once and the activity is ignored. The SDK shows a permission
        // screen and calls back later.
        grant(permissions, callback);
    }

    public void requestNewPublishPermissions(Activity activity, List<String> permissions,
                                             SessionDefaultAudience audience, StatusCallback callback) {
        grant(permissions, callback);
    }

    private void grant(List<String> permissions, StatusCallback callback) {
        for (String permission : permissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        callback.call(this, mState, null);
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        // No callback is told of the CLOSED state here, whereas the SDK notifies its status
        // callbacks of every state change.
        mState = SessionState.CLOSED;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * The signed-in user's id (the real SDK asks the Graph API for it).
     */
    public String getUserId() {
        return isOpened() ? USER_ID : null;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }
}
