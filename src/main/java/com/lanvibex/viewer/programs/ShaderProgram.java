/*
 * Base for shader programs. It reads two text resources, compiles and links them into one program
 * at construction, and makes that program current on use(). Subclasses read their locations from
 * programId.
 */
package com.lanvibex.viewer.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.lanvibex.viewer.util.ProgramLinker;
import com.lanvibex.viewer.util.ResourceReader;

abstract class ShaderProgram {
   protected final int programId;

   protected ShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
      // Vertex source goes first, then fragment. Linking here means construction needs a current
      // GL context.
      this.programId = ProgramLinker.linkProgram(ResourceReader.readTextResource(context, vertexShaderResourceId), ResourceReader.readTextResource(context, fragmentShaderResourceId));
   }

   public void use() {
      GLES20.glUseProgram(this.programId);
   }
}
