/*
 * Shows one image element inside a container: the constructor loads either an animated sprite or a
 * single bitmap and adds it as the bottom child of the container. A sprite is built from frame
 * assets into a SpriteDrawable. A still image prefers the 2x source and, when a matching alpha
 * mask is given, bakes the mask's alpha into a new bitmap. Each setAvailableSize call reruns
 * layoutImage, which scales the content by the element's scale mode and value, aligns it, sets the
 * result as the image matrix and writes the drawn rectangle back to the geometry bounds.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.layout.ContainerElement;
import com.cyrelor.base.layout.ImageElement;
import com.cyrelor.base.playback.CallbackCommand;
import com.cyrelor.base.playback.EventCommand;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class ImageView extends ContainerView implements CallbackCommand.Callback, EventCommand.EventListener {
  
  /**
   * Mask decode settings: 32-bit ARGB so the alpha channel is kept, and inScaled off so the mask
   * keeps its stored pixel size and stays aligned with the source drawn at the same origin.
   */
  static final BitmapFactory.Options decodeOptions;
  static {
    decodeOptions = new BitmapFactory.Options();
    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    decodeOptions.inScaled = false;
  }
  
  /**
   * Colour matrix rows give the output R, G, B and A; the first three rows are all zero and the
   * last copies the alpha, so filtered pixels become black with their original alpha.
   */
  static final ColorMatrixColorFilter maskFilter;
  static {
    maskFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 1, 0,
    }));
  }
  
  /**
   * Drawn with DST_IN, the filtered mask keeps what is already on the canvas and multiplies its
   * alpha by the mask's alpha; bitmap filtering is off because the mask is drawn unscaled.
   */
  static final Paint alphaMaskPaint;
  static {
    alphaMaskPaint = new Paint();
    alphaMaskPaint.setFilterBitmap(false);
    alphaMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    alphaMaskPaint.setColorFilter(maskFilter);
  }

  /**
   * Set only when the element has a sprite; null marks a still image, which onStart and onStop
   * check.
   */
  private final SpriteDrawable frames;
  private final android.widget.ImageView imageView;
  private final ImageElement.ImageScale scale;
  private final ContainerElement.XY offset;
  private final String position;
  /**
   * Pixel size of the loaded content, used as the divisor for every scale factor in layoutImage.
   */
  private final float contentWidth;
  private final float contentHeight;
  
  public ImageView(Context context, ImageElement input, AssetProvider assets, String workId, String pageKey) throws IOException {
    super(context, input, assets, workId, pageKey);
    this.position = input.imageAlignment;
    this.scale = input.imageScale;
    this.offset = input.imageOffset;
    imageView = new android.widget.ImageView(context);
    
    if(input.sprite != null) {
      this.frames = new SpriteDrawable(input.sprite.loops);
      for(ImageElement.Frame frame : input.sprite.frames) {
        Drawable drawable = Drawable.createFromStream(assets.open(workId, frame.src), frame.src);
        // A frame whose stream cannot be decoded is skipped, so the sprite can hold fewer frames
        // than the input lists.
        if(drawable != null) {
          frames.addFrame(drawable, (int)frame.duration);
        }
      }
      imageView.setImageDrawable(frames);
      contentWidth = frames.getIntrinsicWidth();
      contentHeight = frames.getIntrinsicHeight();
    } else {
      this.frames = null;
      Bitmap bitmap;
      // Source choice, first match wins: a 2x mask masks the 2x source, then an unmasked 2x
      // source, then a 1x mask over the 1x source, then the plain 1x source.
      if(input.alphaMask2x != null) {
        bitmap = maskBitmap(assets, workId, input.src2x, input.alphaMask2x);
      } else if(input.src2x != null) {
        bitmap = BitmapFactory.decodeStream(assets.open(workId, input.src2x));
      } else if(input.alphaMask != null) {
        bitmap = maskBitmap(assets, workId, input.src, input.alphaMask);
      } else {
        bitmap = BitmapFactory.decodeStream(assets.open(workId, input.src));
      }
      imageView.setImageBitmap(bitmap);
      // A failed decode falls back to a 1x1 content size so the divisions in layoutImage never
      // divide by zero.
      if (bitmap == null) {
        contentWidth = 1;
        contentHeight = 1;
      } else {
        contentWidth = bitmap.getWidth();
        contentHeight = bitmap.getHeight();
      }
    }
    
    addView(imageView, 0); // put behind container layers
  }
  
  /**
   * Draws the source into a new ARGB bitmap of the source's size, then draws the mask over it with
   * alphaMaskPaint, so colours come from the source and alpha is the product of both; a fully
   * opaque source pixel under a half-transparent mask pixel comes out half transparent.
   */
  private Bitmap maskBitmap(AssetProvider assets, String workId, String srcPath, String maskPath) throws IOException {
    // combine the source image with the alpha of the mask image
    Bitmap src = BitmapFactory.decodeStream(assets.open(workId, srcPath));
    Bitmap shape = BitmapFactory.decodeStream(assets.open(workId, maskPath), null, decodeOptions);
    Canvas canvas = new Canvas();
    Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    canvas.setBitmap(result);
    canvas.drawBitmap(src,   0.0f, 0.0f, null);
    canvas.drawBitmap(shape, 0.0f, 0.0f, alphaMaskPaint);
    return result;
  }
  
  @Override
  public void setAvailableSize(float width, float height) {
    // Layout reads the geometry's size, so the image is placed again each time the available size
    // changes.
    super.setAvailableSize(width, height);
    layoutImage();
  }
  
  void layoutImage() {
    final float canvasWidth = geometry.getWidth();
    final float canvasHeight = geometry.getHeight();
    final float imageWidth = contentWidth;
    final float imageHeight = contentHeight;
    
    final float scaleWidth, scaleHeight;
    // Example with a 400x300 canvas and a 200x100 image: aspect-crop takes max(2, 3) = 3 and draws
    // 600x300, covering the canvas and cropping the width; aspect-fit takes min(2, 3) = 2 and
    // draws 400x200; fill stretches by 2 horizontally and 3 vertically. Any other mode falls back
    // to aspect-crop.
    switch(scale.mode) {
      default:
      case "aspect-crop": {
        scaleWidth = scaleHeight = Math.max(canvasWidth / imageWidth, canvasHeight / imageHeight);
        break;
      }
      case "aspect-fit": {
        scaleWidth = scaleHeight = Math.min(canvasWidth / imageWidth, canvasHeight / imageHeight);
        break;
      }
      case "fill": {
        scaleWidth = canvasWidth / imageWidth;
        scaleHeight = canvasHeight / imageHeight;
        break;
      }
    }
    
    // scale.value multiplies the mode's factor, so a value of 1 keeps it and 0.5 halves the drawn
    // size.
    final float scaleX = scale.value * scaleWidth;
    final float scaleY = scale.value * scaleHeight;
    final float drawWidth = imageWidth * scaleX;
    final float drawHeight = imageHeight * scaleY;
    
    final float left, top;
    // Alignment places the drawn rectangle on the canvas, and negative values mean it overhangs
    // that edge: in the crop example above, center gives left (400 - 600) / 2 = -100 and top 0.
    // Unknown values fall back to center, and a null string makes the switch throw
    // NullPointerException.
    switch(position) {
      case "top-left": {
        left = 0;
        top = 0;
        break;
      }
      case "middle-left": {
        left = 0;
        top = (canvasHeight - drawHeight) / 2;
        break;
      }
      case "bottom-left": {
        left = 0;
        top = canvasHeight - drawHeight;
        break;
      }
      case "top-center": {
        left = (canvasWidth - drawWidth) / 2;
        top = 0;
        break;
      }
      default:
      case "center": {
        left = (canvasWidth - drawWidth) / 2;
        top = (canvasHeight - drawHeight) / 2;
        break;
      }
      case "bottom-center": {
        left = (canvasWidth - drawWidth) / 2;
        top = canvasHeight - drawHeight;
        break;
      }
      case "top-right": {
        left = canvasWidth - drawWidth;
        top = 0;
        break;
      }
      case "middle-right": {
        left = canvasWidth - drawWidth;
        top = (canvasHeight - drawHeight) / 2;
        break;
      }
      case "bottom-right": {
        left = canvasWidth - drawWidth;
        top = canvasHeight - drawHeight;
        break;
      }
    }
    
    // force override center scaling
    imageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
    // ImageView applies the image matrix only in MATRIX scale type, which is why that type is set
    // first.
    Matrix matrix = new Matrix();
    
    // The element offset is multiplied by geometry.scale before it is added to the aligned
    // position.
    final float dx = left + offset.x * geometry.scale;
    final float dy = top + offset.y * geometry.scale;
    // setTranslate followed by preScale scales a content point first and then translates it, so
    // the scaled image's top-left lands at (dx, dy).
    matrix.setTranslate(dx, dy);
    matrix.preScale(scaleX, scaleY);
    
    this.imageView.setImageMatrix(matrix);
    
    // The bounds cover exactly the drawn image, offset included, rather than the available size.
    this.geometry.setBounds(dx, dy, dx + drawWidth, dy + drawHeight);
  }

  @Override
  public void onStart() {
    // Only sprites animate. onStart starts the frames and onStop stops them, and both do nothing for
    // still images.
    if(this.frames != null) this.frames.start();
  }

  @Override
  public void onStop() {
    if(this.frames != null) this.frames.stop();
  }

}
