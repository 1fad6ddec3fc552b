/*
 * Commits an editor's pending changes through apply(), which updates memory at once and writes to
 * disk in the background, so no result is returned.
 */
package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

/**
 * Saves preference edits without blocking the caller.
 */
public final class SharedPreferencesCompat {

    private SharedPreferencesCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
