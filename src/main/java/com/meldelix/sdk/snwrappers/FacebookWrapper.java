/*
 * Static helpers that work on Facebook's process-wide active session rather than through a
 * delegate instance. Both permission requests first go through openSession. When it returns null,
 * the listener has already had its error and nothing is sent to the SDK. Otherwise the request
 * goes to the SDK along with a StatusCallback from answerPermissions, and that callback answers
 * the listener later. The Graph API version is read straight from the linked SDK.
 */
package com.meldelix.sdk.snwrappers;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.internal.ServerProtocol;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.misocial.MiSocial;

import java.util.List;

import org.json.JSONArray;

/**
 * Facebook calls that need no delegate: new permissions for the open session (answered with all
 * of the session's permissions) and the Graph API version.
 */
public class FacebookWrapper {

    public static void requestNewReadPermissions(Activity activity, List<String> permissions,
                                                 SocialResponseListener<JSONArray> listener) {
        Session session = openSession(listener);
        if (session != null) {
            session.requestNewReadPermissions(activity, permissions, answerPermissions(listener));
        }
    }

    public static void requestNewPublishPermissions(Activity activity, List<String> permissions,
                                                    MiSocial.DefaultAudience audience,
                                                    SocialResponseListener<JSONArray> listener) {
        Session session = openSession(listener);
        if (session != null) {
            // The audience is converted by enum constant name, so MiSocial.DefaultAudience and
            // SessionDefaultAudience must keep matching constant names. A name the SDK enum lacks
            // makes valueOf throw IllegalArgumentException before any request is made.
            session.requestNewPublishPermissions(activity, permissions,
                    SessionDefaultAudience.valueOf(audience.name()), answerPermissions(listener));
        }
    }

    public static String getFacebookGraphAPIVersion() {
        return ServerProtocol.GRAPH_API_VERSION;
    }

    /**
     * The active session when it is open, else null after telling the listener.
     */
    private static Session openSession(SocialResponseListener<JSONArray> listener) {
        Session session = Session.getActiveSession();
        // A session that exists but is not yet opened is refused just like a missing one.
        if (session == null || !session.isOpened()) {
            listener.onError(0, "No open Facebook session");
            return null;
        }
        return session;
    }

    private static Session.StatusCallback answerPermissions(final SocialResponseListener<JSONArray> listener) {
        // The callback ignores the SessionState it is given. Any state change that arrives without
        // an exception counts as success.
        return new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (exception != null) {
                    // Exception.getMessage() may be null, so the listener can receive a null
                    // message with code 0.
                    listener.onError(0, exception.getMessage());
                } else {
                    // The JSONArray is built from the session's permission list through the
                    // Collection constructor, so it keeps the list's order.
                    listener.onRequestComplete(new JSONArray(session.getPermissions()));
                }
            }
        };
    }
}
