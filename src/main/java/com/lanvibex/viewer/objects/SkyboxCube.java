/*
 * Holds the cube's eight corner positions and 36 byte indices. bindData attaches the positions to
 * the skybox program, and draw then issues one indexed triangle call.
 */
package com.lanvibex.viewer.objects;

import android.opengl.GLES20;

import com.lanvibex.viewer.data.VertexBuffer;
import com.lanvibex.viewer.programs.SkyboxShaderProgram;

import java.nio.ByteBuffer;

/**
 * A unit cube around the camera, drawn from the inside as 12 indexed triangles.
 */
public class SkyboxCube {
   private final VertexBuffer vertexBuffer = new VertexBuffer(new float[]{
         -1, 1, 1, 1, 1, 1, -1, -1, 1, 1, -1, 1,
         -1, 1, -1, 1, 1, -1, -1, -1, -1, 1, -1, -1});
   private final ByteBuffer indexBuffer = ByteBuffer.allocateDirect(36).put(new byte[]{
         1, 3, 0, 0, 3, 2, 4, 6, 5, 5, 6, 7, 0, 2, 4, 4, 2, 6,
         5, 7, 1, 1, 7, 3, 5, 1, 4, 4, 1, 0, 6, 2, 7, 7, 2, 3});

   public SkyboxCube() {
      // put left the position at 36, and glDrawElements reads indices from the buffer's current
      // position, so the buffer is rewound here.
      indexBuffer.position(0);
   }

   public void bindData(SkyboxShaderProgram program) {
      vertexBuffer.bindAttribute(0, program.getPositionLocation(), 3, 0);
   }

   public void draw() {
      // Unsigned byte indices are enough because every index is below 8.
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, 36, GLES20.GL_UNSIGNED_BYTE, indexBuffer);
   }
}
