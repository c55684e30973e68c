/*
 * Fills m starting at offset 0 through Android's Matrix.perspectiveM, so m must hold at least 16
 * floats.
 */
package com.lanvibex.viewer.util;

import android.opengl.Matrix;

public class MatrixHelper {
   /** Fills m with a perspective projection; yFovInDegrees is the vertical field of view. */
   public static void perspectiveM(float[] m, float yFovInDegrees, float aspect, float near, float far) {
      Matrix.perspectiveM(m, 0, yFovInDegrees, aspect, near, far);
   }
}
