/*
 * Wraps a platform Type so support-library code can read its dimensions and element. The
 * constructor stores the platform Type, copies its properties through l(), wraps its Element in an
 * ElementThunker and registers the wrapper in the static map j. a(Type) uses that map to find the
 * wrapper for a platform Type. The factory a(RenderScript, Element, ...) builds a platform Type
 * with Type.Builder and wraps it the same way.
 */
package android.support.v8.renderscript;

import android.renderscript.BaseObj;
import android.renderscript.Type;

import java.util.HashMap;

class TypeThunker extends n {
   /**
    * Maps each platform Type to its TypeThunker. The constructor adds every new instance, so a(Type) can
    * find it later.
    */
   static HashMap<Type, n> j = new HashMap<>();
   Type i;

   @Override
   BaseObj c() {
      return this.k();
   }

   Type k() {
      return this.i;
   }

   /**
    * Copies sizes, face, mipmap and yuv flags from the platform Type into inherited fields, then
    * calls j().
    */
   void l() {
      this.a = this.i.getX();
      this.b = this.i.getY();
      this.c = this.i.getZ();
      this.e = this.i.hasFaces();
      this.d = this.i.hasMipmaps();
      this.f_3 = this.i.getYuv();
      this.j();
   }

   TypeThunker(RenderScript script, Type type) {
      super(0, script);
      this.i = type;

      try {
         this.l();
         this.h = new ElementThunker(script, type.getElement());
      } catch (android.renderscript.RSRuntimeException ex) {
         throw ExceptionThunker.convertException(ex);
      }

      // Registration runs only after l() and the Element wrap succeed, so a constructor that
      // throws never leaves an entry in j.
      synchronized (j) {
         j.put(this.i, this);
      }

   }

   /**
    * Returns null for a Type that no constructor has wrapped.
    */
   static n a(Type type) {
      return j.get(type);
   }

   /**
    * Example: x=640, y=480, z=0 builds a 640 by 480 type with no Z size set, no mipmaps, no faces
    * and no yuv format.
    */
   static n a(RenderScript script, Element element, int x, int y, int z, boolean mipmaps, boolean faces, int yuv) {
      ElementThunker holder = (ElementThunker)element;
      RenderScriptThunker impl = (RenderScriptThunker)script;

      try {
         Type.Builder builder = new Type.Builder(impl.s, holder.f_3);
         // Sizes of zero or less, and a yuv of zero or less, keep the builder defaults. Mipmaps
         // and faces are only set when true.
         if (x > 0) {
            builder.setX(x);
         }

         if (y > 0) {
            builder.setY(y);
         }

         if (z > 0) {
            builder.setZ(z);
         }

         if (mipmaps) {
            builder.setMipmaps(mipmaps);
         }

         if (faces) {
            builder.setFaces(faces);
         }

         if (yuv > 0) {
            builder.setYuvFormat(yuv);
         }

         Type created = builder.create();
         TypeThunker thunker = new TypeThunker(script, created);
         thunker.l();
         return thunker;
      } catch (android.renderscript.RSRuntimeException ex) {
         throw ExceptionThunker.convertException(ex);
      }
   }
}
