/*
 * Frame animation that repeats its frames a set number of extra times and then rests on the last
 * frame. start schedules a stop after the whole run's duration, unless loopCount is -1, which
 * loops without end.
 */
package com.cyrelor.base.elements;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;

public class SpriteDrawable extends AnimationDrawable {
  private final int loopCount;
  private boolean running;

  /**
   * A loopCount of 0 plays the frames once, as a one-shot.
   */
  public SpriteDrawable(final int loopCount) {
    this.loopCount = loopCount;
    setOneShot(loopCount == 0);
    running = false;
  }

  @Override
  public void start() {
    Log.d("SpriteDrawable", "start: ");
    if (loopCount != -1) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          onLoopsComplete();
        }
      }, totalDuration());
    }
    super.start();
    running = true;
  }

  @Override
  public void stop() {
    Log.d("SpriteDrawable", "stop: ");
    super.stop();
    running = false;
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  private void onLoopsComplete() {
    Log.d("SpriteDrawable", "loopsComplete: ");
    stop();
    selectDrawable(getNumberOfFrames() - 1);
  }

  /**
   * Three frames of 100 ms with loopCount 2 give 300 × 3 = 900 ms before onLoopsComplete runs.
   */
  private long totalDuration() {
    int loopMS = 0;
    for (int i = 0, c = getNumberOfFrames(); i < c; i++) {
      loopMS += getDuration(i);
    }
    return loopMS *(loopCount + 1);
  }
}
