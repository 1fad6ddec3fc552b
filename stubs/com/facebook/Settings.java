// Stand-in for the Facebook SDK's Settings, not the real SDK.
package com.facebook;

import android.util.Log;

/**
 * SDK-wide settings; the app version is only logged.
 */
public class Settings {

    public static void setAppVersion(String appVersion) {
        Log.d("Settings", "app version " + appVersion);
    }
}
