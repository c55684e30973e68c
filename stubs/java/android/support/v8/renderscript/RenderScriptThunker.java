// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's platform-backed RenderScript, as ScriptIntrinsicBlurThunker and
 * TypeThunker use it. RenderScript.create never makes one.
 */
class RenderScriptThunker extends RenderScript {
    android.renderscript.RenderScript s;
}
