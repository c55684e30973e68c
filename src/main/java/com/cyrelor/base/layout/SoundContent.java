/*
 * Reads a sound element's settings from JSON, with defaults for each missing value: src becomes an
 * empty string, volume 1.0, panning 0 and loops 0.
 */
package com.cyrelor.base.layout;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A "sound" element: not a view, but a SoundPlayer target under its key. loops is 0 to play once
 * and -1 to repeat forever.
 */
public class SoundContent extends Element {
  public final String src;
  public final float volume;
  public final float panning;
  public final int loops;

  public SoundContent(String key, JsonNode json) {
    super(key, "sound", json);
    src = json.path("src").asText();
    volume = (float)json.path("volume").asDouble(1.0);
    panning = (float)json.path("panning").asDouble(0);
    loops = json.path("loops").asInt(0);
  }
}
