// Stand-in for the support library's RenderScript, which can't be had here (see README).
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's ScriptIntrinsicBlur base (obfuscated name l): set input,
 * set radius, and run into an output.
 */
public abstract class l {
    protected l(int id, RenderScript script) {
    }

    /** The platform script behind this one, if any. */
    abstract android.renderscript.Script a();

    /** The platform object behind this one, if any. */
    abstract android.renderscript.BaseObj c();

    public abstract void setInput(a_2 input);

    public abstract void setRadius(float radius);

    public abstract void forEach(a_2 output);
}
