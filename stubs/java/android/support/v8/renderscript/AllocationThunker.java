// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's platform-backed Allocation, as ScriptIntrinsicBlurThunker uses it.
 */
class AllocationThunker extends Allocation {
    android.renderscript.Allocation s;

    android.renderscript.Allocation b() {
        return s;
    }
}
