/*
 * Moves layered children to give a depth effect: each layer is translated by a shared offset times
 * its own depth factor. That offset sums a touch offset, built from drag deltas, and a tilt value
 * from a low-pass filtered accelerometer, clamps it to -1..1 and scales it by the content's X and
 * Y ranges. After refreshDescendants the touch offset decays toward zero through DecayTimer, and
 * touching keeps sensor events from moving layers until the decay finishes. The timer is created
 * in dispatchPlay, and the sensor listener is registered in dispatchReset and removed in
 * dispatchPause.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.layout.ParallaxContent;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public final class ParallaxView extends InteractiveView implements SensorEventListener {
  /**
   * Decay length in milliseconds.
   */
  final long duration = 1500;
  
  private DecayTimer decayTimer;
  private final ParallaxContent content;
  private final int layerCount;
  /**
   * Assumes the views built from input.children hold the first child indices; InteractiveView adds
   * its indicator after them.
   */
  private final ContainerView[] layers;
  private float halfWidth;
  private float halfHeight;
  /**
   * True from the first drag until the decay timer finishes; while set, sensor events update the
   * tilt but leave layer positions alone.
   */
  private boolean touching;
  private float offsetX;
  private float offsetY;
  
  private final SensorManager sensorManager;
  private final Sensor accelerometer;
  private final Display display;
  private long lastSensorTime;
  private float filteredX;
  private float filteredY;
  private float tiltX;
  private float tiltY;

  public ParallaxView(Context context, ParallaxContent input, AssetProvider assets, String workId, String pageKey) throws IOException {
    super(context, input, assets, workId, pageKey);
    this.content = input;
    this.layerCount = input.children.size();
    this.layers = new ContainerView[layerCount];
    for(int i = 0; i < layerCount; i++) {
      this.layers[i] = (ContainerView) getChildAt(i);
    }
    touching = false;
    offsetX = 0;
    offsetY = 0;
    
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    filteredX = 0;
    filteredY = 0;
    tiltX = 0;
    tiltY = 0;
  }
  
  @Override
  public void dispatchPlay() {
    super.dispatchPlay();
    decayTimer = new DecayTimer();
  }

  @Override
  public void dispatchPause() {
    super.dispatchPause();
    sensorManager.unregisterListener(this);
  }
  
  @Override
  public void dispatchReset() {
    super.dispatchReset();
    if(accelerometer != null) {
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
      // Starting the clock at registration gives the first filter step a real elapsed time.
      lastSensorTime = System.currentTimeMillis();
    }
  }
  
  @Override
  public void setAvailableSize(float width, float height) {
    super.setAvailableSize(width, height);
    halfWidth = width / 2;
    halfHeight = height / 2;
  }
  
  private void applyOffsets() {
    // Example: offsetX 0.5 plus tiltX 0.7 clamps to 1, so a layer with depth 0.5 moves by half of
    // rangeX. depths needs an entry for each layer.
    float offX = Math.max(-1, Math.min(1, offsetX + tiltX)) * content.rangeX;
    float offY = Math.max(-1, Math.min(1, offsetY + tiltY)) * content.rangeY;
    
    for(int i = 0; i < layerCount; i++) {
      layers[i].setTranslationX(offX * content.depths[i]);
      layers[i].setTranslationY(offY * content.depths[i]);
    }
  }
  
  @Override
  public void refreshDescendants() {
    super.refreshDescendants();
    decayTimer.start();
  }

  @Override
  public boolean handleScroll(float x, float y, final float dx, final float dy) {
    touching = true;
    // Dividing by half the size means a drag across half the view changes the offset by 1, the
    // clamp limit; the negation reverses the delta's sign.
    offsetX += -dx / halfWidth;
    offsetY += -dy / halfHeight;
    applyOffsets();
    // Cancelling the decay keeps it from pulling the offset back during a drag.
    decayTimer.cancel();
    hideIndicator();
    return true;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    long currentTime = System.currentTimeMillis();
    
    float x, y;
    // Maps the device-axis readings onto screen axes for the current rotation; an unknown rotation
    // is treated as ROTATION_0.
    switch (display.getRotation()) {
      default: 
      case Surface.ROTATION_0: {
        x = event.values[0];
        y = event.values[1];
        break;
      }
      case Surface.ROTATION_90: {
        x = -event.values[1];
        y = event.values[0];
        break;
      }
      case Surface.ROTATION_180: {
        x = -event.values[0];
        y = -event.values[1];
        break;
      }
      case Surface.ROTATION_270: {
        x = event.values[1];
        y = -event.values[0];
        break;
      }
    }
    
    final float filterConstant = 250; // milliseconds
    // The smoothing weight comes from elapsed time: 16 ms after the last event, alpha is 250 /
    // 266, about 0.94, so the new reading adds about 6%; longer gaps give it more weight.
    final float alpha = filterConstant / (currentTime - lastSensorTime + filterConstant);
    lastSensorTime = currentTime;
    
    filteredX = alpha * filteredX + ((1 - alpha) * -x);
    filteredY = alpha * filteredY + ((1 - alpha) * y);
    
    if(Math.abs(filteredX) > 0.75) hideIndicator();
    
    // Dividing by 9.81, standard gravity in m/s², turns the reading into a fraction of one g.
    tiltX = filteredX / 9.81f;
    tiltY = filteredY / 9.81f;

    if(!touching) {
      applyOffsets();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  private final class DecayTimer extends CountDownTimer {
    public DecayTimer() {
      super(duration, 17);
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Each 17 ms tick keeps 90% of the touch offset, so after ten ticks about 35% remains.
      offsetX *= 0.9;
      offsetY *= 0.9;
      applyOffsets();
    }

    @Override
    public void onFinish() {
      // Zeroing the offset and clearing touching hands layer movement back to the sensor.
      offsetX = 0;
      offsetY = 0;
      touching = false;
      applyOffsets();
    }
  }

}
