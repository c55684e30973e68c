/*
 * Compiles a vertex shader and a fragment shader, links them into a program, and logs compile or
 * link errors under the tag ProgramLinker; a return value of 0 means failure.
 */
package com.lanvibex.viewer.util;

import android.opengl.GLES20;
import android.util.Log;

public class ProgramLinker {
   /** Compiles both shaders and links them; returns the program id, or 0 on failure. */
   public static int linkProgram(String vertexShaderCode, String fragmentShaderCode) {
      int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
      int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
      int programId = GLES20.glCreateProgram();
      // Both shaders are compiled before this check, so a failure in either one returns 0 here.
      // compileShader has already deleted any shader that failed.
      if (programId == 0 || vertexShader == 0 || fragmentShader == 0) {
         Log.w("ProgramLinker", "Could not create the shader program.");
         return 0;
      }
      GLES20.glAttachShader(programId, vertexShader);
      GLES20.glAttachShader(programId, fragmentShader);
      GLES20.glLinkProgram(programId);
      final int[] status = new int[1];
      GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
      if (status[0] == 0) {
         Log.w("ProgramLinker", "Linking failed: " + GLES20.glGetProgramInfoLog(programId));
         // A program that fails to link is deleted, so the caller gets no handle other than 0.
         GLES20.glDeleteProgram(programId);
         return 0;
      }
      return programId;
   }

   private static int compileShader(int type, String shaderCode) {
      final int shaderId = GLES20.glCreateShader(type);
      // glCreateShader returns 0 on error, and that 0 is passed on unchanged.
      if (shaderId == 0) {
         return 0;
      }
      GLES20.glShaderSource(shaderId, shaderCode);
      GLES20.glCompileShader(shaderId);
      final int[] status = new int[1];
      GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status, 0);
      if (status[0] == 0) {
         Log.w("ProgramLinker", "Compiling failed: " + GLES20.glGetShaderInfoLog(shaderId));
         GLES20.glDeleteShader(shaderId);
         return 0;
      }
      return shaderId;
   }
}
