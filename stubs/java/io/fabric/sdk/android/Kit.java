// Stand-in for the Fabric SDK, which can't be had here (see README).
package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: the base of the kits Fabric.with starts.
 */
public abstract class Kit {
}
