// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's ScriptIntrinsicBlur, computed in Java: a Gaussian blur of
 * every channel, sigma = 0.4 * radius + 0.6 over ceil(radius) cells each side, a vertical pass
 * then a horizontal one, with edges clamped, as RenderScript's CPU blur does.
 */
public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    protected ScriptIntrinsicBlur(int id, RenderScript script) {
    }

    public static ScriptIntrinsicBlur create(RenderScript script, Element element) {
        // The element is ignored; the support library throws RSIllegalArgumentException unless it
        // is U8 or U8_4.
        return new ScriptIntrinsicBlur(0, script);
    }

    /** The platform script behind this one, if any. */
    android.renderscript.Script a() {
        return null;
    }

    /** The platform object behind this one, if any. */
    android.renderscript.BaseObj c() {
        return null;
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setRadius(float r) {
        if (r <= 0 || r > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        radius = r;
    }

    /** Blurs the input into the output, which has the input's size. */
    public void forEach(Allocation output) {
        if (output == null || input == null) {
            return;
        }
        int width = Math.max(input.type.a, 1);
        int height = input.cells.length / width;
        double sigma = 0.4 * radius + 0.6;
        int reach = (int) Math.ceil(radius);
        float[] weights = new float[2 * reach + 1];
        double sum = 0;
        for (int k = -reach; k <= reach; k++) {
            sum += Math.exp(-k * k / (2 * sigma * sigma));
        }
        for (int k = -reach; k <= reach; k++) {
            weights[k + reach] = (float) (Math.exp(-k * k / (2 * sigma * sigma)) / sum);
        }

        // Vertical pass into four float channels per cell, in ARGB order.
        float[] tmp = new float[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int k = -reach; k <= reach; k++) {
                    int cell = input.cells[Math.min(Math.max(y + k, 0), height - 1) * width + x];
                    for (int ch = 0; ch < 4; ch++) {
                        tmp[(y * width + x) * 4 + ch] += weights[k + reach] * ((cell >>> (24 - 8 * ch)) & 0xFF);
                    }
                }
            }
        }
        // Horizontal pass, rounded back to 8-bit channels.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = 0;
                for (int ch = 0; ch < 4; ch++) {
                    float value = 0;
                    for (int k = -reach; k <= reach; k++) {
                        value += weights[k + reach] * tmp[(y * width + Math.min(Math.max(x + k, 0), width - 1)) * 4 + ch];
                    }
                    cell |= Math.min(Math.max((int) (value + 0.5f), 0), 255) << (24 - 8 * ch);
                }
                output.cells[y * width + x] = cell;
            }
        }
    }
}
