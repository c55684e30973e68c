/*
 * Draws a cube-map sky around a fixed camera that can only turn and zoom. The constructor keeps
 * six face bitmaps, which are uploaded as one cube map once the GL surface exists. rotate and zoom
 * change pitch, yaw and the field-of-view value within their limits. Each frame rebuilds the
 * projection from zoom and the view from pitch and yaw, then draws the cube with their product.
 * onSurfaceCreated must run before onDrawFrame, since it creates the shader, cube and texture, and
 * onSurfaceChanged must set width and height first, or the aspect ratio is 0/0.
 */
package com.lanvibex.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.lanvibex.viewer.objects.SkyboxCube;
import com.lanvibex.viewer.programs.SkyboxShaderProgram;
import com.lanvibex.viewer.util.MatrixHelper;
import com.lanvibex.viewer.util.TextureLoader;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SkyboxRenderer implements GLSurfaceView.Renderer {
   private SkyboxCube cube;
   private final Context context;
   private final float[] projection = new float[16];
   private SkyboxShaderProgram skyboxShader;
   private final float[] view = new float[16];
   private final float[] viewProjection = new float[16];
   private float width;
   private float height;

   private Bitmap[] faces;

   private final float minPitch;
   private final float maxPitch;
   private float pitch;
   private final float minYaw;
   private final float maxYaw;
   private float yaw;
   private final float minZoom;
   private final float maxZoom;
   private float zoom;
   private float scale;
   private int texture;

   public SkyboxRenderer(Context context, Bitmap positiveZ, Bitmap positiveX, Bitmap negativeZ, Bitmap negativeX, Bitmap positiveY, Bitmap negativeY, float minPitch, float maxPitch, float pitch, float minYaw, float maxYaw, float yaw, float minZoom, float maxZoom, float zoom) {
      this.context = context;

      // The slots follow the order TextureLoader reads: 0 -X, 1 +X, 2 -Y, 3 +Y, 4 +Z, 5 -Z. This
      // is not the parameter order.
      this.faces = new Bitmap[6];
      this.faces[0] = negativeX;
      this.faces[1] = positiveX;
      this.faces[2] = negativeY;
      this.faces[3] = positiveY;
      this.faces[4] = positiveZ;
      this.faces[5] = negativeZ;

      this.minPitch = minPitch;
      this.maxPitch = maxPitch;
      this.pitch = pitch;
      this.minYaw = minYaw;
      this.maxYaw = maxYaw;
      this.yaw = yaw;
      this.minZoom = minZoom;
      this.maxZoom = maxZoom;
      this.zoom = zoom;
      // Derived from the starting zoom, so rotate is scaled correctly before any zoom call.
      this.updateScale();
   }

   public void rotate(float deltaYaw, float deltaPitch) {
      // Deltas are divided by scale, so a narrower view turns more slowly. For example, at zoom 60
      // the scale is 11, so a delta of 22 moves yaw by 2.
      this.yaw += deltaYaw / this.scale;
      this.pitch += deltaPitch / this.scale;
      if (this.pitch < this.minPitch) {
         this.pitch = this.minPitch;
      } else if (this.pitch > this.maxPitch) {
         this.pitch = this.maxPitch;
      }

      // Yaw is only clamped when its range is narrower than a full turn
      if (this.maxYaw < 180.0D || this.minYaw > -180.0D) {
         // With limits of -180 and 180 the check is false, so yaw may grow past a full turn
         // unchecked.
         if (this.yaw < this.minYaw) {
            this.yaw = this.minYaw;
         } else if (this.yaw > this.maxYaw) {
            this.yaw = this.maxYaw;
         }
      }

   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
      this.skyboxShader = new SkyboxShaderProgram(this.context);
      this.cube = new SkyboxCube();
      // This has to happen here, where a GL context is current. A failed upload leaves texture at
      // 0.
      this.texture = TextureLoader.loadCubeMap(faces);
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      this.width = width;
      this.height = height;
      // The projection is also rebuilt every frame, so this call only matters until the first
      // draw.
      MatrixHelper.perspectiveM(this.projection, this.zoom, this.width / this.height, 1.0F, 10.0F);
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      // Rebuilt every frame so a zoom change shows on the next draw.
      MatrixHelper.perspectiveM(this.projection, this.zoom, this.width / this.height, 1.0F, 10.0F);
      // There is no translation, so the camera stays at the cube's centre. Angles are negated
      // because the view turns the world opposite to the camera.
      Matrix.setIdentityM(this.view, 0);
      Matrix.rotateM(this.view, 0, -this.pitch, 1.0F, 0.0F, 0.0F);
      // rotateM post-multiplies, so vertices are turned by yaw first and then by pitch. This keeps
      // pitch measured from the horizon.
      Matrix.rotateM(this.view, 0, -this.yaw, 0.0F, 1.0F, 0.0F);
      // Projection times view: the view is applied to vertices first.
      Matrix.multiplyMM(this.viewProjection, 0, this.projection, 0, this.view, 0);
      // The program must be current before its uniforms are set.
      this.skyboxShader.use();
      this.skyboxShader.setUniforms(this.viewProjection, this.texture);
      this.cube.bindData(this.skyboxShader);
      this.cube.draw();
   }

   public void zoom(float factor) {
      // Dividing means a factor above 1 narrows the view. For example, 60 with factor 2 gives 30,
      // before clamping.
      this.zoom /= factor;
      if (this.zoom > this.maxZoom) {
         this.zoom = this.maxZoom;
      } else if (this.zoom < this.minZoom) {
         this.zoom = this.minZoom;
      }

      this.updateScale();
   }

   // Rotation speed depends on the current field of view
   private void updateScale() {
      // For example, zoom 60 gives 11 and zoom 120 gives 6.
      this.scale = this.zoom * -0.083333336F + 16.0F;
   }
}
