/*
 * Plays one sound element. The constructor opens the element's asset and starts a background
 * thread that copies the stream to a temporary file and prepares a MediaPlayer from it. Playback
 * commands arrive meanwhile through onStart, onStop, fadeIn, fadeOut and release. A PlayerState
 * value shared by the loader thread and callers records where the player stands, so commands given
 * before loading ends are held or dropped, and synchronized methods keep the two threads from
 * overwriting each other. Output volume combines the element's volume and panning, the static mute
 * flag and a fade level that CountDownTimer subclasses step up or down.
 */
package com.cyrelor.base.elements;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.layout.SoundContent;
import com.cyrelor.base.playback.CallbackCommand;
import com.cyrelor.base.playback.EventCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, CallbackCommand.Callback, EventCommand.EventListener, Runnable {
  /**
   * Shared by every player. A change reaches a player only at its next applyVolume, which runs on
   * setVolume, on each fade tick and after loading.
   */
  private static boolean muted = false;
  public static void setMuted(boolean muted) {
    SoundPlayer.muted = muted;
  }

  private final SoundContent element;
  private MediaPlayer mediaPlayer;
  private InputStream inputStream;
  private File tempFile = null;

  /**
   * If assetProvider.open throws, the IOException leaves the constructor before the loader thread
   * is started.
   */
  public SoundPlayer(final String workId, final SoundContent element, final AssetProvider assetProvider) throws IOException {
    this.element = element;

    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    // Fades scale the volume by fadeLevel, so it has to start at full level before the first
    // setVolume. While INITIALIZING, applyVolume does not touch the MediaPlayer; run() applies the
    // volume once prepare succeeds.
    fadeLevel = 1f;
    fadeTimer = null;
    setVolume(element.volume);
    inputStream = assetProvider.open(workId, element.src);
    // Copying and preparing run off the calling thread, so the constructor returns while state is
    // still INITIALIZING.
    new Thread(this).start();
  }

  @Override
  public void run() {
    Log.d("SoundPlayer", "covertAndLoad: id=" + element.key);
    FileOutputStream outputStream = null;

    try {
      // The asset is copied to a file because the MediaPlayer is given a file path below.
      // releaseResources deletes the file.
      tempFile = File.createTempFile("data", ".mp3");
      outputStream = new FileOutputStream(tempFile);
      final byte[] buffer = new byte[1024];
      int bytesRead = 0;
      // Copies in 1 KB chunks until read returns -1 at the end of the stream.
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }

      if (state == PlayerState.RELEASED) {
        // Released while the sound was being copied; nothing left to prepare.
        return;
      }

      mediaPlayer.setDataSource(tempFile.getPath());
      mediaPlayer.prepare();
      Log.d("SoundPlayer", "loaded: id=" + element.key);
      // A startPlayback call made during loading leaves PLAY_WHEN_READY, so playback starts right
      // after prepare. The lock keeps a play, stop or release call on the main thread from being
      // overwritten here, and a released player stays RELEASED.
      synchronized (this) {
        if (state == PlayerState.PLAY_WHEN_READY) {
          mediaPlayer.start();
          state = PlayerState.PLAYING;
        } else if (state != PlayerState.RELEASED) {
          state = PlayerState.READY;
        }
        applyVolume();
      }
    } catch (IllegalStateException|IOException|NullPointerException ex) {
      Log.e("SoundPlayer", "failed to load sound", ex);
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException ignored) {}
      }
      // The asset stream is closed on every path, including the early return for a released
      // player.
      try {
        inputStream.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override protected void finalize() throws Throwable {
    releaseResources();
    super.finalize();
  }

  /**
   * INITIALIZING and PLAY_WHEN_READY both cover the time before prepare; they differ only in
   * whether playback starts once loading ends. READY means prepared but stopped, and the next
   * start rewinds to 0. PAUSED keeps the position for a resume.
   */
  private enum PlayerState {
    INITIALIZING,
    PLAY_WHEN_READY,
    READY,
    PLAYING,
    PAUSED,
    RELEASED
  }

  private PlayerState state = PlayerState.INITIALIZING;

  /**
   * Frees the MediaPlayer and deletes the temporary copy. Reached from FadeOutReleaseTimer's
   * finish and from finalize.
   */
  private void releaseResources() {
    mediaPlayer.release();

    if (tempFile != null) tempFile.delete();
  }

  /**
   * Marking RELEASED first makes later play, stop and fade calls do nothing. The MediaPlayer still
   * stays alive through the one-second fade-out and is freed only when FadeOutReleaseTimer
   * finishes.
   */
  public synchronized void release() {
    state = PlayerState.RELEASED;

    // Cancelling a running fade keeps two timers from stepping fadeLevel at the same time.
    if (fadeTimer != null) fadeTimer.cancel();
    fadeTimer = new FadeOutReleaseTimer(this);
    fadeTimer.start();
  }

  /**
   * Moves fadeLevel by rate and applies it, then returns true once the level has reached 0 or 1
   * and been clamped there. With the timers' step of 0.04 per 40 ms tick, a full fade from 1 to 0
   * takes about 25 ticks, the one second the timers run.
   */
  private boolean stepFade(float rate) {
    fadeLevel += rate;
    applyVolume();

    if (fadeLevel <= 0f) {
      fadeLevel = 0f;
      return true;
    } else if (fadeLevel >= 1f) {
      fadeLevel = 1f;
      return true;
    }
    return false;
  }

  private CountDownTimer fadeTimer;
  private float fadeLevel;
  private int loopsRemaining;
  private float volume;

  public void setVolume(float volume) {
    this.volume = volume;
    applyVolume();
  }

  /**
   * Panning splits the volume between the channels. With volume 0.8 and panning 0.25, left is 0.8
   * × 0.25 = 0.2 and right is 0.8 × 0.75 = 0.6, each then multiplied by fadeLevel. A panning of 0
   * leaves both channels at full volume.
   */
  private void applyVolume() {
    float left = muted ? 0f : volume;
    float right = left;
    if (element.panning > 0f) left *= element.panning;
    if (element.volume > 0f) right *= 1f - element.panning;

    // Before prepare the MediaPlayer does not take a volume, so the call is skipped. After
    // release it still does until the fade-out timer frees it.
    switch (state) {
      case INITIALIZING:
        return;
    }
    try {
      mediaPlayer.setVolume(left * fadeLevel, right * fadeLevel);
    } catch (IllegalStateException ex) {
      // protect us against this unimportant call happening when the player is in a bad state
      Log.w("SoundPlayer", "internalSetVolume: failed, ignored", ex);
    }
  }

  /**
   * Resets the loop count on every play. A sound that is playing or stopped restarts from the
   * beginning, and a paused one continues from its position. A call made during loading is
   * remembered as PLAY_WHEN_READY.
   */
  public synchronized void startPlayback() {
    Log.d("SoundPlayer", "play: id=" + element.key);
    loopsRemaining = element.loops;
    switch (state) {
      case INITIALIZING:
        state = PlayerState.PLAY_WHEN_READY;
        break;
      case PAUSED:
        mediaPlayer.start();
        state = PlayerState.PLAYING;
        break;
      case PLAY_WHEN_READY:
        break;
      case PLAYING:
      case READY:
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        state = PlayerState.PLAYING;
        break;
      case RELEASED:
        break;
    }
  }

  @Override
  public void onStart() {
    startPlayback();
  }

  /**
   * Stopping moves a playing or paused sound to READY rather than PAUSED. The next play therefore
   * rewinds to the start, and fadeIn cannot resume the sound. A play that was pending during
   * loading is withdrawn by going back to INITIALIZING.
   */
  @Override
  public synchronized void onStop() {
    Log.d("SoundPlayer", "stop: id=" + element.key);
    switch (state) {
      case INITIALIZING:
        break;
      case PAUSED:
      case PLAYING:
        mediaPlayer.pause();
        state = PlayerState.READY;
        break;
      case PLAY_WHEN_READY:
        state = PlayerState.INITIALIZING;
        break;
      case READY:
        break;
      case RELEASED:
        break;
    }
  }

  /**
   * The fade-out ends in pausePlayback, leaving the sound PAUSED at the lowest fade level so that
   * fadeIn can resume it from the same position.
   */
  public synchronized void fadeOut() {
    if (state == PlayerState.RELEASED) return;

    if (fadeTimer != null) fadeTimer.cancel();
    fadeTimer = new FadeOutTimer(this);
    fadeTimer.start();
  }

  /**
   * Only a playing sound changes state here. Reached from FadeOutTimer.onFinish.
   */
  private void pausePlayback() {
    Log.d("SoundPlayer", "pause: id=" + element.key);
    switch (state) {
      case INITIALIZING:
        break;
      case PAUSED:
        break;
      case PLAYING:
        mediaPlayer.pause();
        state = PlayerState.PAUSED;
        break;
      case PLAY_WHEN_READY:
        break;
      case READY:
        break;
      case RELEASED:
        break;
    }
  }

  /**
   * FadeInTimer's constructor resumes a PAUSED sound before ticking, so the volume climbs from the
   * current fadeLevel while audio plays. In any other state only the level changes.
   */
  public void fadeIn() {
    if (state == PlayerState.RELEASED) return;

    if (fadeTimer != null) fadeTimer.cancel();
    fadeTimer = new FadeInTimer(this);
    fadeTimer.start();
  }

  private void resumePlayback() {
    Log.d("SoundPlayer", "resume: id=" + element.key);
    switch (state) {
      case INITIALIZING:
        break;
      case PAUSED:
        mediaPlayer.start();
        state = PlayerState.PLAYING;
        break;
      case PLAYING:
        break;
      case RELEASED:
        break;
      case PLAY_WHEN_READY:
        break;
      case READY:
        break;
    }
  }

  /** Fades over one second in 40ms ticks. */
  private static class FadeOutTimer extends CountDownTimer {
    protected final SoundPlayer player;
    FadeOutTimer(final SoundPlayer player) {
      super(1000, 40);
      this.player = player;
    }

    /**
     * The result of stepFade is ignored, so the timer runs its full second and then pauses.
     */
    @Override public void onTick(long l) {
      player.stepFade(-0.04f);
    }

    @Override public void onFinish() {
      player.pausePlayback();
    }
  }

  private static final class FadeOutReleaseTimer extends FadeOutTimer {
    FadeOutReleaseTimer(final SoundPlayer player) {
      super(player);
    }

    /**
     * Frees the player instead of pausing it, ending the fade that release started.
     */
    @Override public void onFinish() {
      player.releaseResources();
    }
  }

  private static final class FadeInTimer extends CountDownTimer {
    protected final SoundPlayer player;
    FadeInTimer(final SoundPlayer player) {
      super(1000, 40);
      this.player = player;
      player.resumePlayback();
    }

    @Override public void onTick(long l) {
      // Stops ticking once the level reaches 1. Because cancel is used, onFinish is not called.
      if (player.stepFade(0.04f)) cancel();
    }

    @Override public void onFinish() {
    }
  }

  /**
   * loopsRemaining counts extra plays. With loops 2, the sound restarts on the first two
   * completions (2→1, then 1→0) and goes to READY on the third, so it plays three times. A value
   * of -1 repeats without end.
   */
  @Override public void onCompletion(MediaPlayer mp) {
    Log.d("SoundPlayer", "onCompletion: id=" + element.key);
    switch (state) {
      case PLAYING:
        switch (loopsRemaining) {
          case 0:
            state = PlayerState.READY;
            return;
          case -1:
            break;
          default:
            loopsRemaining--;
            break;
        }
        mediaPlayer.start();
        break;
      default:
        // nothing to do ...
        break;
    }
  }

  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.d("SoundPlayer", "onError: id=" + element.key + ", what=" + what + ", extra=" + extra);
    // returning true indicates that the error has been handled, so we won't get onCompletion after this.
    return true;
  }
}
