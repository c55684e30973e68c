/*
 * Base for containers that react to gestures: on every device type except TV it adds a centred
 * indicator image as an extra child, which layoutView sizes and places. Subclasses call
 * hideIndicator on interaction to fade the indicator out and remove it. The fade length is the
 * platform's short animation time, read once and shared by all instances.
 */
package com.cyrelor.base.elements;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.layout.ContainerElement;

import java.io.IOException;

public abstract class InteractiveView extends ContainerView {
  
  /**
   * -1 means not yet read; the first constructor to run loads it.
   */
  private static int animDuration = -1;
  /**
   * Null on TV devices and after hideIndicator, which uses that to run at most once.
   */
  private android.widget.ImageView indicator;
  
  public InteractiveView(Context context, ContainerElement input, AssetProvider assets, String workId, String pageKey) throws IOException {
    super(context, input, assets, workId, pageKey);
    
    if(animDuration == -1) {
      animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
    
    if(Application.deviceType != Application.DeviceType.TV) {
      indicator = new android.widget.ImageView(context);
      indicator.setImageResource(AppResources.DrawableRes.interactivity_indicator);
      indicator.setScaleType(android.widget.ImageView.ScaleType.CENTER);
      indicator.setAdjustViewBounds(true);
      addView(indicator);
    }
  }
  
  @Override
  protected void layoutView(final View child, int width, int height) { 
    if(child == indicator) {
      // The indicator is a square 20% of the container width, rounded and centred both ways; with
      // width 500 and height 300, size is 100, left 200 and top 100.
      int size = (int) ((0.2 * width) + 0.5);
      int left = (int) ((width - size) / 2.0 + 0.5);
      int top = (int) ((height - size) / 2.0 + 0.5);
      child.layout(left, top, left + size, size + top);
    }
    else {
      super.layoutView(child, width, height);
    }
  }
  
  protected void hideIndicator() {
    if (indicator == null) return;
    
    // Kept in a final local because the field is cleared below; the listener removes this view
    // once the fade ends.
    final View view = indicator;
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(animDuration);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {}
      @Override public void onAnimationRepeat(Animation animation) {}
      
      @Override
      public void onAnimationEnd(Animation animation) {
        removeView(view);
      }
    });
    indicator.startAnimation(anim);
    // Clearing the field at once makes repeat calls during the fade return early.
    indicator = null;
  }

}
