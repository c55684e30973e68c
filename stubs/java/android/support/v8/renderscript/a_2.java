// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's Allocation base (obfuscated name a_2).
 */
public class a_2 {
}
