/*
 * Copies vertex floats into a direct, native-order buffer that GLES can read from client memory.
 * The buffer then points a shader attribute at an interleaved slice of that data.
 */
package com.lanvibex.viewer.data;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {
   private final FloatBuffer buffer;

   public VertexBuffer(float[] vertexData) {
      // Each float takes 4 bytes. After put the position is at the end, so bindAttribute must set
      // it before GL reads.
      this.buffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData);
   }

   /**
    * offset counts floats and stride counts bytes. The position is reset to 0
    * afterwards.
    */
   public void bindAttribute(int offset, int attributeLocation, int componentCount, int stride) {
      ((Buffer)this.buffer).position(offset);
      // GL reads from the buffer's current position, which is why the offset is set first.
      GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false, stride, this.buffer);
      GLES20.glEnableVertexAttribArray(attributeLocation);
      ((Buffer)this.buffer).position(0);
   }
}
