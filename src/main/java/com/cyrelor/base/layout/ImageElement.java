/*
 * An image node. The superclass constructor parses the container properties and children first.
 * The image source, 2x and alpha-mask paths, scaling, alignment and an optional frame animation
 * are then read from the same JSON object.
 */
package com.cyrelor.base.layout;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

public class ImageElement extends ContainerElement {
  public final ImageScale imageScale;
  public final XY imageOffset;
  public final String imageAlignment;
  public final String src;
  public final String src2x;
  public final String alphaMask;
  public final String alphaMask2x;
  final String colorMode;
  public final Sprite sprite;

  public ImageElement(String key, JsonNode json, LinkedList<SoundContent> sounds) {
    super(key, "image", json, sounds);

    imageScale = new ImageScale(json.path("imageScale"));
    imageOffset = new XY(json.path("imageOffset"));
    imageAlignment = json.path("imageAlignment").asText();
    src = json.path("src").asText();
    // Optional paths stay null when their key is absent or null, so callers can test whether a 2x
    // or mask variant exists.
    src2x = json.hasNonNull("src2x") ? json.path("src2x").asText() : null;
    alphaMask = json.hasNonNull("alphaMask") ? json.path("alphaMask").asText() : null;
    alphaMask2x = json.hasNonNull("alphaMask2x") ? json.path("alphaMask2x").asText() : null;
    colorMode = json.hasNonNull("src2x") ? json.path("colorMode").asText() : null;
    sprite = json.hasNonNull("sprite") ? new Sprite(json.path("sprite")) : null;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Image<%s, %s, %s>", key, displayName, src);
  }

  /**
   * Frame, Sprite and ImageScale are inner classes, so each instance holds a reference to its
   * ImageElement.
   */
  public final class Frame {  // a single frame of animation
    public final String src;
    public final long duration;

    public Frame(final JsonNode json) {
      this.src = json.hasNonNull("src") ? json.path("src").asText() : null;
      // The default 1000 / 30 uses integer division, giving 33 ms per frame.
      this.duration = json.path("duration").asInt(1000 / 30);
    }
  }

  public final class Sprite {  // a series of frames of animation
    public final LinkedList<Frame> frames = new LinkedList<>();
    public final int loops;

    public Sprite(final JsonNode json) {
      // A sprite without frames keeps an empty list. loops defaults to 0 when absent.
      if (json.hasNonNull("frames")) {
        for (final JsonNode jFrame : json.path("frames")) {
          frames.add(new Frame(jFrame));
        }
      }
      this.loops = json.path("loops").asInt(0);
    }
  }

  public final class ImageScale {
      public final String mode;
      public final float value;

      ImageScale(JsonNode json) {
        mode = json.path("mode").asText();
        // value defaults to 1.0 when absent, while mode is read with asText.
        value = (float)json.path("value").asDouble(1.0);
      }

      @Override
      public String toString() {
        return String.format(Locale.US, "ImageScale<%s, %.2f>", mode, value);
      }
  }
}
