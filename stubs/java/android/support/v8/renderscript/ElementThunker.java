// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's platform-backed Element, as TypeThunker and
 * ScriptIntrinsicBlurThunker use it.
 */
class ElementThunker extends Element {
    android.renderscript.Element f_3;

    ElementThunker(RenderScript script, android.renderscript.Element element) {
        this.f_3 = element;
    }

    android.renderscript.Element b() {
        return f_3;
    }
}
