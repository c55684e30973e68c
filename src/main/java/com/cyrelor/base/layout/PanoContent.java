/*
 * Reads a pano element's JSON into immutable fields: six face strings from the src object and nine
 * float view limits. Each value falls back to a fixed default when the JSON lacks it. The parent
 * ContainerElement receives the key, the type name and the sounds.
 */
package com.cyrelor.base.layout;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

/**
 * A "pano-cube" element: six cube faces from the src object, with the view limits in degrees from
 * tilt, pan and fov, each {min, max, initial}.
 */
public class PanoContent extends ContainerElement {
  public final String front, right, back, left, up, down;
  public final float tiltMin, tiltMax, tiltInitial;
  public final float panMin, panMax, panInitial;
  public final float fovMin, fovMax, fovInitial;

  public PanoContent(String key, JsonNode json, LinkedList<SoundContent> sounds) {
    // ContainerView.createElement and Page.markFeatures know this element as "pano".
    super(key, "pano", json, sounds);
    final JsonNode src = json.path("src");
    front = face(src, "front");
    right = face(src, "right");
    back = face(src, "back");
    left = face(src, "left");
    up = face(src, "up");
    down = face(src, "down");
    tiltMin = limit(json, "tilt", "min", -90);
    tiltMax = limit(json, "tilt", "max", 90);
    tiltInitial = limit(json, "tilt", "initial", 0);
    panMin = limit(json, "pan", "min", -180);
    panMax = limit(json, "pan", "max", 180);
    panInitial = limit(json, "pan", "initial", 0);
    fovMin = limit(json, "fov", "min", 30);
    fovMax = limit(json, "fov", "max", 90);
    fovInitial = limit(json, "fov", "initial", 60);
  }

  /**
   * A missing or JSON-null face gives null rather than the text "null"; any other node is read as
   * its text.
   */
  private static String face(JsonNode src, String name) {
    return src.hasNonNull(name) ? src.path(name).asText() : null;
  }

  /**
   * path never returns null, so a missing group or name ends in a MissingNode and asDouble returns
   * the fallback. For example, JSON with no tilt object gives tiltMin -90, tiltMax 90 and
   * tiltInitial 0.
   */
  private static float limit(JsonNode json, String group, String name, double fallback) {
    return (float)json.path(group).path(name).asDouble(fallback);
  }
}
