// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's Type, called n here because TypeThunker, which extends it,
 * imports the platform Type: sizes x, y, z (a, b, c), mipmaps (d), cube faces (e), yuv format (f_3)
 * and element (h).
 */
public class n {
    int a;
    int b;
    int c;
    boolean d;
    boolean e;
    int f_3;
    Element h;

    n(int id, RenderScript script) {
    }

    /** The platform Type behind this one, if any. */
    android.renderscript.BaseObj c() {
        return null;
    }

    /** The number of cells of the base level: x * y * z, times six for cube faces. */
    int j() {
        return Math.max(a, 1) * Math.max(b, 1) * Math.max(c, 1) * (e ? 6 : 1);
    }
}
