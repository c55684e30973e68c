// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's platform-backed Element (obfuscated name e), as o and m use it.
 */
class e extends Element {
    android.renderscript.Element f_3;

    e(RenderScript script, android.renderscript.Element element) {
        this.f_3 = element;
    }

    android.renderscript.Element b() {
        return f_3;
    }
}
