// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the support library's RenderScript context. Its scripts run in Java on this
 * machine, so create() makes no native context, and the platform-backed RenderScriptThunker (used
 * by ScriptIntrinsicBlurThunker and TypeThunker) is never made.
 */
public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
