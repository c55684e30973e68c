// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's exception converter (obfuscated name f), as m and o use it:
 * a platform RenderScript exception is rethrown as it is.
 */
class f {
    static RuntimeException a(android.renderscript.RSRuntimeException ex) {
        return ex;
    }
}
