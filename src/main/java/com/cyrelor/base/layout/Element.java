/*
 * Builds the element tree. parseElement picks a subclass from a node's type and diverts sound
 * nodes into the caller's sounds list. Any other type falls back to a plain container, so unknown
 * nodes and their children are still laid out.
 */
package com.cyrelor.base.layout;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

public abstract class Element {
  /**
   * Returns null only for sounds, and callers skip null results. A missing type matches no case
   * and takes the default branch.
   */
  public static ContainerElement parseElement(String key, JsonNode json, LinkedList<SoundContent> sounds) {
    final String type = json.path("type").asText();
    switch (type) {
      case "parallax":
        return new ParallaxContent(key, json, sounds);
      case "pano-cube":
        return new PanoContent(key, json, sounds);
      case "image":
        return new ImageElement(key, json, sounds);
      case "sound":
        sounds.add(new SoundContent(key, json));
        return null;
      case "container":
        return new ContainerElement(key, "container", json, sounds);
      default:
        Log.i("Element", "ignoring unrecognized element type=" + type);
        return new ContainerElement(key, "container", json, sounds);
    }
  }

  public final String key;
  public final String type;

  public final String displayName;
  public final String altText;

  protected Element(String key, String type, JsonNode json) {
    this.key = key;
    this.type = type;
    displayName = json.path("name").asText();
    // altText is null when absent, unlike displayName, which asText fills even when name is
    // missing.
    altText = json.hasNonNull("altText") ? json.path("altText").asText() : null;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Element<%s, %s, %s>", key, type, displayName);
  }
}
