/*
 * Shows a cube-map panorama: the constructor decodes up to six face images, resizes each to one
 * shared square size and keeps the tilt, pan and field-of-view limits. dispatchPlay builds a GLES
 * 2 surface whose SkyboxRenderer takes over the faces and limits, and adds it as the bottom child.
 * Scroll and pinch gestures are queued onto the GL thread as rotate and zoom calls, each followed
 * by a render request, and both hide the indicator. dispatchPause and dispatchReset pause and
 * resume the surface only once it exists, which ready tracks.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import com.lanvibex.viewer.SkyboxRenderer;
import com.cyrelor.base.Application;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.layout.PanoContent;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class PanoView extends InteractiveView { 
  /**
   * False until dispatchPlay creates glView; pause and reset check it so they do nothing before
   * then.
   */
  private boolean ready = false;
  
  private SkyboxRenderer renderer;
  
  private GLSurfaceView glView;
  
  /**
   * Face bitmaps are held only between construction and dispatchPlay; one is null when its input
   * path is missing or its decode fails.
   */
  private Bitmap frontBitmap;
  private Bitmap rightBitmap;
  private Bitmap backBitmap;
  private Bitmap leftBitmap;
  private Bitmap upBitmap;
  private Bitmap downBitmap;
  
  private final float tiltMin;
  private final float tiltMax;
  private final float tiltInitial;
  private final float panMin;
  private final float panMax;
  private final float panInitial;
  private final float fovMin;
  private final float fovMax;
  private final float fovInitial;

  public PanoView(Context context, PanoContent input, AssetProvider assets, String workId, String pageKey) throws IOException {
    super(context, input, assets, workId, pageKey);
    
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Bounds-only decode. The front face's width sets the edge length of all six faces. Without a
    // front face, or one that gives no width, the faces take the 768 size below.
    options.inJustDecodeBounds = true;
    
    // read only the dimensions of the front face
    if(input.front != null) {
      BitmapFactory.decodeStream(assets.open(workId, input.front), null, options);
    }
    
    // outWidth stays 0 when no front face was read, and the decoder sets it to -1 on a failed
    // decode; both count as no size below.
    int size = options.outWidth;
    
    // use a smaller face size on devices with little memory, and when the front face gave none
    if(Application.getLargeMemoryClass() < 256 || size <= 0) {
      size = 768;
    }
    
    // Each face is decoded at full size, then resized to size x size with filtering, so a
    // non-square face is stretched to a square. A 2048-pixel-wide front face gives 2048 faces when
    // the large memory class is 512, but 768 when it is 192. createScaledBitmap can return the
    // same bitmap when no resize is needed, so the original is recycled only when a new one was
    // made.
    this.frontBitmap = input.front != null ? BitmapFactory.decodeStream(assets.open(workId, input.front)) : null;
    if(this.frontBitmap != null) {
      final Bitmap original = this.frontBitmap;
      this.frontBitmap = Bitmap.createScaledBitmap(this.frontBitmap, size, size, true);
      if(original != this.frontBitmap) original.recycle();
    }
    
    this.rightBitmap = input.right != null ? BitmapFactory.decodeStream(assets.open(workId, input.right)) : null;
    if(this.rightBitmap != null) {
      final Bitmap original = this.rightBitmap;
      this.rightBitmap = Bitmap.createScaledBitmap(this.rightBitmap, size, size, true);
      if(original != this.rightBitmap) original.recycle();
    }
    
    this.backBitmap = input.back != null ? BitmapFactory.decodeStream(assets.open(workId, input.back)) : null;
    if(this.backBitmap != null) {
      final Bitmap original = this.backBitmap;
      this.backBitmap = Bitmap.createScaledBitmap(this.backBitmap, size, size, true);
      if(original != this.backBitmap) original.recycle();
    }
    
    this.leftBitmap = input.left != null ? BitmapFactory.decodeStream(assets.open(workId, input.left)) : null;
    if(this.leftBitmap != null) {
      final Bitmap original = this.leftBitmap;
      this.leftBitmap = Bitmap.createScaledBitmap(this.leftBitmap, size, size, true);
      if(original != this.leftBitmap) original.recycle();
    }
    
    this.upBitmap = input.up != null ? BitmapFactory.decodeStream(assets.open(workId, input.up)) : null;
    if(this.upBitmap != null) {
      final Bitmap original = this.upBitmap;
      this.upBitmap = Bitmap.createScaledBitmap(this.upBitmap, size, size, true);
      if(original != this.upBitmap) original.recycle();
    }
    
    this.downBitmap = input.down != null ? BitmapFactory.decodeStream(assets.open(workId, input.down)) : null;
    if(this.downBitmap != null) {
      final Bitmap original = this.downBitmap;
      this.downBitmap = Bitmap.createScaledBitmap(this.downBitmap, size, size, true);
      if(original != this.downBitmap) original.recycle();
    }
    
    tiltMin = input.tiltMin;
    tiltMax = input.tiltMax;
    tiltInitial = input.tiltInitial;
    panMin = input.panMin;
    panMax = input.panMax;
    panInitial = input.panInitial;
    fovMin = input.fovMin;
    fovMax = input.fovMax;
    fovInitial = input.fovInitial;
  }
  
  @Override
  public void dispatchPlay() {
    super.dispatchPlay();
    Context context = getContext();
    this.glView = new GLSurfaceView(context);
    // The GLES version must be set before setRenderer, and GLSurfaceView accepts setRenderMode
    // only after a renderer is set, so these calls keep this order.
    this.glView.setEGLContextClientVersion(2);
    // Missing faces are passed to the renderer as null.
    this.renderer = new SkyboxRenderer(context,
        frontBitmap,
        rightBitmap,
        backBitmap,
        leftBitmap,
        upBitmap,
        downBitmap,
        tiltMin, tiltMax, tiltInitial, panMin, panMax, panInitial, fovMin, fovMax, fovInitial);

    // the renderer owns the bitmaps now, drop our references
    frontBitmap = null;
    rightBitmap = null;
    backBitmap = null;
    leftBitmap = null;
    upBitmap = null;
    downBitmap = null;
    
    this.glView.setRenderer(renderer);
    this.ready = true;
    this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    // Index 0 puts the surface beneath the indicator and the other children.
    addView(this.glView, 0);
  }
  
  @Override
  public void dispatchPause() {
    super.dispatchPause();
    if(this.ready) glView.onPause();
  }
  
  @Override
  public void dispatchReset() {
    // ready stays true after the first play, so each reset resumes the surface that dispatchPause
    // paused.
    if(this.ready) glView.onResume();
    super.dispatchReset();
  }
  
  @Override
  public boolean handleScroll(final float x, final float y, final float dx, final float dy) {
    // glView and renderer exist only after dispatchPlay. Renderer calls go through queueEvent so
    // they run on the GL thread, and requestRender is needed because the surface draws only on
    // request. Both deltas are negated before the rotation.
    this.glView.queueEvent(new Runnable() {
      @Override
      public void run() {
        renderer.rotate(-dx, -dy);
        glView.requestRender();
      }
    });
    hideIndicator();
    return true;
  }
  
  @Override
  public boolean handleScale(float x, float y, final float amount) {
    // Like rotation, zoom runs on the GL thread and asks for a frame, since frames are drawn only
    // on request.
    this.glView.queueEvent(new Runnable() {
      @Override
      public void run() {
        renderer.zoom(amount);
        glView.requestRender();
      }
    });
    hideIndicator();
    return true;
  }
  
}
