// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's Element. The only kind made is U8_4: four 8-bit channels per
 * cell, the layout of an ARGB_8888 bitmap.
 */
public class Element {
    /** Four 8-bit channels per cell. */
    public static Element U8_4(RenderScript script) {
        // A new object each call, where the support library returns one cached per RenderScript
        // context.
        return new Element();
    }
}
