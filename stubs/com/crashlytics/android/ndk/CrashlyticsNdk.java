// Stand-in for Crashlytics NDK (native crash reporting), not the real SDK.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * The native crash kit handed to Fabric.with.
 */
public class CrashlyticsNdk extends Kit {
}
