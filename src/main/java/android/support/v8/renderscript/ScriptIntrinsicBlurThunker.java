/*
 * Adapts the platform blur intrinsic to the support-library ScriptIntrinsicBlur API. The static
 * b(RenderScript, Element) factory builds a wrapper with id 0 and stores in field b the platform
 * object created from the thunker script and element. setInput, setRadius and forEach unwrap their
 * AllocationThunker arguments and forward to that object. a(), c() and b() all return field b, so
 * the factory must finish before any other call.
 */
package android.support.v8.renderscript;

import android.renderscript.BaseObj;
import android.renderscript.Script;

/**
 * Wraps a platform ScriptIntrinsicBlur. Every RSRuntimeException from the platform calls is
 * rethrown as whatever ExceptionThunker.convertException returns.
 */
class ScriptIntrinsicBlurThunker extends ScriptIntrinsicBlur {
   android.renderscript.ScriptIntrinsicBlur b;

   @Override
   Script a() {
      return this.b();
   }

   @Override
   BaseObj c() {
      return this.b();
   }

   android.renderscript.ScriptIntrinsicBlur b() {
      return this.b;
   }

   protected ScriptIntrinsicBlurThunker(int id, RenderScript script) {
      super(id, script);
   }

   /**
    * script must be a RenderScriptThunker and element an ElementThunker, or the casts throw
    * ClassCastException. The instance is always built with id 0.
    */
   public static ScriptIntrinsicBlurThunker b(RenderScript script, Element element) {
      RenderScriptThunker impl = (RenderScriptThunker)script;
      ElementThunker holder = (ElementThunker)element;
      ScriptIntrinsicBlurThunker intrinsic = new ScriptIntrinsicBlurThunker(0, script);

      try {
         // Field b is assigned only when create returns, and the wrapper is returned only then; if
         // create throws, only the converted exception leaves the method.
         intrinsic.b = android.renderscript.ScriptIntrinsicBlur.create(impl.s, holder.b());
         return intrinsic;
      } catch (android.renderscript.RSRuntimeException ex) {
         throw ExceptionThunker.convertException(ex);
      }
   }

   @Override
   public void setInput(Allocation input) {
      // input must be an AllocationThunker; a null input passes the cast and then throws
      // NullPointerException at allocation.b().
      AllocationThunker allocation = (AllocationThunker)input;

      try {
         this.b.setInput(allocation.b());
      } catch (android.renderscript.RSRuntimeException ex) {
         throw ExceptionThunker.convertException(ex);
      }
   }

   @Override
   public void setRadius(float radius) {
      try {
         this.b.setRadius(radius);
      } catch (android.renderscript.RSRuntimeException ex) {
         throw ExceptionThunker.convertException(ex);
      }
   }

   @Override
   public void forEach(Allocation output) {
      AllocationThunker allocation = (AllocationThunker)output;
      // A null output makes this call a no-op instead of running the blur.
      if (allocation != null) {
         try {
            this.b.forEach(allocation.b());
         } catch (android.renderscript.RSRuntimeException ex) {
            throw ExceptionThunker.convertException(ex);
         }
      }

   }
}
