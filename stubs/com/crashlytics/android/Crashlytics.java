// Stand-in for Crashlytics (crash reporting SDK), not the real SDK.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The Crashlytics kit handed to Fabric.with.
 */
public class Crashlytics extends Kit {
}
