/*
 * Skybox shader that exposes the position attribute location and sets the matrix and cube-map
 * sampler uniforms. Locations are looked up once, when the object is built. A renderer calls
 * use(), then setUniforms with the combined view-projection matrix and cube-map texture ID, and
 * then binds vertex data to getPositionLocation().
 */
package com.lanvibex.viewer.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.lanvibex.viewer.ResourceIds;

public class SkyboxShaderProgram extends ShaderProgram {
   /**
    * Field initializers run after super(), so programId is already linked here.
    */
   private final int aPositionLocation = GLES20.glGetAttribLocation(this.programId, "a_Position");
   private final int uMatrixLocation = GLES20.glGetUniformLocation(this.programId, "u_Matrix");
   private final int uTextureLocation = GLES20.glGetUniformLocation(this.programId, "u_TextureUnit");

   public SkyboxShaderProgram(Context context) {
      super(context, ResourceIds.ShaderIds.skybox_vertex_shader, ResourceIds.ShaderIds.skybox_fragment_shader);
   }

   public void setUniforms(float[] matrix, int textureId) {
      // One matrix, not transposed, read from offset 0.
      GLES20.glUniformMatrix4fv(this.uMatrixLocation, 1, false, matrix, 0);
      // The sampler uniform is given unit 0 to match GL_TEXTURE0.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureId);
      GLES20.glUniform1i(this.uTextureLocation, 0);
   }

   /**
    * The location where vertex positions must be bound before drawing.
    */
   public int getPositionLocation() {
      return this.aPositionLocation;
   }
}
