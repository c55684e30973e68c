package android.support.v8.renderscript;

/**
 * Stand-in for the support library's Allocation base (obfuscated name a_2).
 */
public class a_2 {
}
