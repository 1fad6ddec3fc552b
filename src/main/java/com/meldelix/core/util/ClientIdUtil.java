/*
 * Returns a random UUID string for this install, generating and storing it on the first call.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random client id per install, made on first use and kept in preferences.
 */
public final class ClientIdUtil {

    private static final String PREFERENCES_NAME = "com.meldelix.core.util.ClientIdUtil";
    private static final String KEY_CLIENT_ID = "clientId";

    private ClientIdUtil() {
    }

    public static synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String clientId = prefs.getString(KEY_CLIENT_ID, null);
        // commit writes synchronously, so the id is on disk before it is returned. The method is
        // synchronized, so two concurrent first calls in one process cannot create different ids.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_CLIENT_ID, clientId).commit();
        }
        return clientId;
    }
}
