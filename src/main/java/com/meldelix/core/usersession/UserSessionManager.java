/*
 * A process-wide registry holding one session per social network, created on first use and read by
 * DAPIClient and AdDelegate. Every access is synchronized on the instance.
 */
package com.meldelix.core.usersession;

import android.content.Context;

import com.meldelix.core.util.SocialUtil.SNID;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the signed-in session of each social network for the running app.
 */
public class UserSessionManager {

    private static UserSessionManager sInstance;

    /**
     * The EnumMap iterates in SNID declaration order and holds at most one session per network.
     * Adding a session for a network that already has one replaces it.
     */
    private final Map<SNID, UserSession> mSessions = new EnumMap<SNID, UserSession>(SNID.class);

    private UserSessionManager() {
    }

    public static synchronized UserSessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserSessionManager();
        }
        return sInstance;
    }

    public synchronized UserSession getSession(SNID snid) {
        return mSessions.get(snid);
    }

    public synchronized boolean hasSession(SNID snid) {
        return mSessions.containsKey(snid);
    }

    public synchronized void addSession(SNID snid, UserSession session) {
        mSessions.put(snid, session);
    }

    public synchronized void removeSession(SNID snid) {
        mSessions.remove(snid);
    }
}
