// Stand-in for Google Play Games services (sign-in and achievements), not the real SDK.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A Play Games connection. connect() signs in with the device's first Google account (player id
 * from the account, generated token); with no account it fails with a sign-in screen to resolve
 * it. Unlocked achievements are kept per player and listed in the achievements screen's Intent.
 */
public class GamesClient {

    public static final String ACCOUNT_TYPE = "com.google";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_PLAYER_ID = "com.google.android.gms.games.PLAYER_ID";
    public static final String EXTRA_UNLOCKED = "com.google.android.gms.games.UNLOCKED";
    public static final int SIGN_IN_REQUIRED = 4;

    /**
     * This map is static, so unlocks outlive each client and last for the JVM, keyed by player id,
     * rather than going to Play Games.
     */
    private static final Map<String, ArrayList<String>> sUnlocked = new HashMap<String, ArrayList<String>>();

    /**
     * Hears a successful connection.
     */
    public interface ConnectionCallbacks {
        void onConnected();
    }

    /**
     * Hears a failed connection and the screen that can resolve it.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(int errorCode, Intent resolution);
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private String mPlayerId;
    private String mToken;

    public GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    /**
     * This runs synchronously, so the callback fires before connect() returns; the SDK connects in
     * the background and calls back later.
     */
    public void connect() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            mFailedListener.onConnectionFailed(SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN));
            return;
        }
        // The same account name gives the same player id on every connect and run; the SDK gets
        // the id from Play Games.
        mPlayerId = UUID.nameUUIDFromBytes(accounts[0].name.getBytes()).toString();
        mToken = UUID.randomUUID().toString();
        mCallbacks.onConnected();
    }

    public void disconnect() {
        mPlayerId = null;
        mToken = null;
    }

    public boolean isConnected() {
        return mPlayerId != null;
    }

    public String getCurrentPlayerId() {
        return mPlayerId;
    }

    public String getToken() {
        return mToken;
    }

    public void unlockAchievement(String achievementId) {
        if (!isConnected()) {
            throw new IllegalStateException("GamesClient must be connected");
        }
        synchronized (sUnlocked) {
            ArrayList<String> unlocked = sUnlocked.get(mPlayerId);
            if (unlocked == null) {
                unlocked = new ArrayList<String>();
                sUnlocked.put(mPlayerId, unlocked);
            }
            if (!unlocked.contains(achievementId)) {
                unlocked.add(achievementId);
            }
        }
    }

    public Intent getAchievementsIntent() {
        if (!isConnected()) {
            throw new IllegalStateException("GamesClient must be connected");
        }
        synchronized (sUnlocked) {
            ArrayList<String> unlocked = sUnlocked.get(mPlayerId);
            return new Intent(ACTION_SHOW_ACHIEVEMENTS)
                    .putExtra(EXTRA_PLAYER_ID, mPlayerId)
                    .putStringArrayListExtra(EXTRA_UNLOCKED, unlocked == null ? new ArrayList<String>() : new ArrayList<String>(unlocked));
        }
    }
}
