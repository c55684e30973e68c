package android.support.v8.renderscript;

import android.renderscript.BaseObj;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Wraps a platform ScriptIntrinsicBlur. Every RSRuntimeException from the platform calls is
 * rethrown as whatever f.a returns.
 */
class m extends l {
   ScriptIntrinsicBlur b;

   @Override
   Script a() {
      return this.b();
   }

   @Override
   BaseObj c() {
      return this.b();
   }

   ScriptIntrinsicBlur b() {
      return this.b;
   }

   protected m(int id, RenderScript script) {
      super(id, script);
   }

   /**
    * script must be an h and element an e, or the casts throw ClassCastException. The instance is
    * always built with id 0.
    */
   public static m b(RenderScript script, d element) {
      h impl = (h)script;
      e holder = (e)element;
      m intrinsic = new m(0, script);

      try {
         intrinsic.b = ScriptIntrinsicBlur.create(impl.s, holder.b());
         return intrinsic;
      } catch (android.renderscript.RSRuntimeException ex) {
         throw f.a(ex);
      }
   }

   @Override
   public void setInput(a_2 input) {
      b allocation = (b)input;

      try {
         this.b.setInput(allocation.b());
      } catch (android.renderscript.RSRuntimeException ex) {
         throw f.a(ex);
      }
   }

   @Override
   public void setRadius(float radius) {
      try {
         this.b.setRadius(radius);
      } catch (android.renderscript.RSRuntimeException ex) {
         throw f.a(ex);
      }
   }

   @Override
   public void forEach(a_2 output) {
      b allocation = (b)output;
      // A null output makes this call a no-op instead of running the blur.
      if (allocation != null) {
         try {
            this.b.forEach(allocation.b());
         } catch (android.renderscript.RSRuntimeException ex) {
            throw f.a(ex);
         }
      }

   }
}
