// Stand-in for Fabric's Kit (crash reporting SDK), not the real SDK.
package io.fabric.sdk.android;

/**
 * A component handed to Fabric.with.
 */
public abstract class Kit {
}
