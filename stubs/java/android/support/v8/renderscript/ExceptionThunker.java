// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's exception converter, as ScriptIntrinsicBlurThunker and
 * TypeThunker use it: a platform RenderScript exception is rethrown as it is.
 */
class ExceptionThunker {
    /**
     * The support library instead converts it into its own android.support.v8.renderscript
     * exception classes.
     */
    static RuntimeException convertException(android.renderscript.RSRuntimeException ex) {
        return ex;
    }
}
