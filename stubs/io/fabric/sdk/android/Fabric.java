// Stand-in for Fabric (crash reporting SDK), not the real SDK.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Logs the kits it is started with; reports nothing.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            // Kits are only named in the log and never started, as the SDK would start them.
            Log.d("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
