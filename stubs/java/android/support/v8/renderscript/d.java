package android.support.v8.renderscript;

/**
 * Stand-in for the support library's Element base (obfuscated name d).
 */
public class d {
}
