/*
 * Stores the given activity in a static field; each createCXXContext call replaces the previous
 * one.
 */
package com.meldelix.sdk.cxx;

import android.app.Activity;

/**
 * Keeps the activity that the SDK's native (C++) side works with.
 */
public class CXXContext {

    private static Activity sActivity = null;

    public static void createCXXContext(Activity activity) {
        sActivity = activity;
    }
}
