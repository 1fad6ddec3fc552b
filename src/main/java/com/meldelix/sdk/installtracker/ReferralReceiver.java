/*
 * Saves the referrer string from the store's install-referrer broadcast in a private preferences
 * file, where getReferralString reads it back later.
 */
package com.meldelix.sdk.installtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the install referrer that the store broadcasts (com.android.vending.INSTALL_REFERRER).
 */
public class ReferralReceiver extends BroadcastReceiver {

    private static final String PREFERENCES_NAME = "com.meldelix.sdk.installtracker.ReferralReceiver";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and a broadcast without a referrer extra leaves any earlier
        // value in place.
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            String referrer = intent.getStringExtra(KEY_REFERRER);
            if (referrer != null) {
                SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                // commit writes synchronously, so the value is stored before onReceive returns; a
                // later broadcast overwrites it.
                preferences.edit().putString(KEY_REFERRER, referrer).commit();
            }
        }
    }

    /**
     * The kept referrer, or "" when none has arrived.
     */
    public static String getReferralString(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_REFERRER, "");
    }
}
