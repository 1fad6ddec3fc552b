// Stand-in for the Crittercism crash reporting SDK, not the real SDK.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Logs the app id it is started with and each breadcrumb; reports nothing.
 */
public class Crittercism {

    public static void initialize(Context context, String appId) {
        Log.d("Crittercism", "initialized with app id " + appId);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d("Crittercism", "breadcrumb: " + breadcrumb);
    }
}
