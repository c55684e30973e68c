// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the support library's Allocation, held in Java memory: one premultiplied ARGB int
 * per cell, as RenderScript keeps a bitmap's bytes.
 */
public class Allocation {
    public enum MipmapControl { MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE }

    public static final int USAGE_SHARED = 0x0080;

    final n type;
    final int[] cells;

    private Allocation(n type) {
        this.type = type;
        this.cells = new int[type.j()];
    }

    /** For the platform-backed AllocationThunker, which keeps no cells of its own. */
    Allocation() {
        this.type = null;
        this.cells = null;
    }

    /** Copies the bitmap's pixels into a new allocation of its size. Mipmaps are not made. */
    public static Allocation createFromBitmap(RenderScript script, Bitmap bitmap, MipmapControl mips, int usage) {
        n type = new n(0, script);
        type.a = bitmap.getWidth();
        type.b = bitmap.getHeight();
        type.d = mips == MipmapControl.MIPMAP_FULL;
        type.h = Element.U8_4(script);
        Allocation allocation = new Allocation(type);
        bitmap.getPixels(allocation.cells, 0, type.a, 0, 0, type.a, type.b);
        for (int i = 0; i < allocation.cells.length; i++) {
            int alpha = Color.alpha(allocation.cells[i]);
            allocation.cells[i] = scale(allocation.cells[i], alpha, 255);
        }
        return allocation;
    }

    /** A blank allocation of the given type. */
    public static Allocation createTyped(RenderScript script, n type) {
        return new Allocation(type);
    }

    public n getType() {
        return type;
    }

    /** Writes the cells into a bitmap of the same size. */
    public void copyTo(Bitmap bitmap) {
        int[] pixels = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            int alpha = Color.alpha(cells[i]);
            pixels[i] = alpha == 0 ? 0 : scale(cells[i], 255, alpha);
        }
        // No size or format check is made, unlike the support library, which throws when the
        // bitmap does not match the allocation's size or element.
        bitmap.setPixels(pixels, 0, type.a, 0, 0, type.a, Math.max(type.b, 1));
    }

    /** Scales the colour channels of an ARGB value by numerator / denominator, keeping alpha. */
    private static int scale(int argb, int numerator, int denominator) {
        return Color.argb(Color.alpha(argb),
                Math.min(255, (Color.red(argb) * numerator + denominator / 2) / denominator),
                Math.min(255, (Color.green(argb) * numerator + denominator / 2) / denominator),
                Math.min(255, (Color.blue(argb) * numerator + denominator / 2) / denominator));
    }
}
