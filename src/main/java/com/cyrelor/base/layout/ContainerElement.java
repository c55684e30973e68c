/*
 * Parses one layout node from JSON into an element holding geometry, opacity, fill, border,
 * shadow, mask and click target, then parses its child nodes recursively through
 * Element.parseElement. Sound nodes are not kept as children; they are appended to the sounds list
 * passed down the tree, and the remaining children are ordered by zIndex. The nested value classes
 * each read their own JSON object. Absent numbers default to 0, except opacity, which defaults to
 * 1. Hex strings go through Fill.parseHex to become Android ARGB ints.
 */
package com.cyrelor.base.layout;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class ContainerElement extends Element {

  /**
   * Orders by ascending zIndex, so a higher zIndex comes later in the list. Collections.sort is
   * stable, so elements with equal zIndex keep their JSON order.
   */
  public static void sortByZIndex(final LinkedList<ContainerElement> elements) {
    Collections.sort(elements, new Comparator<ContainerElement>() {
      @Override
      public int compare(ContainerElement ce1, ContainerElement ce2) {
        return ce1.zIndex - ce2.zIndex;
      }
    });
  }

  public final Margins margin;
  public final XY offset;
  public final XY scale;
  public final Rotation rotation;
  final int zIndex;
  public final float opacity;
  final boolean hidden;
  public final Fill background;
  public final Border border;
  final DropShadow dropShadow;
  public final Mask mask;
  public final String clickUrl;
  public final int clickColor;
  final boolean rotated;
  public final LinkedList<ContainerElement> children;

  /**
   * Returns null when the fill is absent or has neither a nonzero color nor a gradient. A
   * malformed color string parses to 0 and so counts as no color.
   */
  private static Fill parseBackground(JsonNode json, String key) {
    if (!json.hasNonNull(key)) return null;
    final Fill c = new Fill(json.path(key));
    return c.color != 0 || c.gradient != null ? c : null;
  }

  /**
   * Same rule as parseBackground, except that a nonzero corner radius alone also keeps the border.
   */
  private static Border parseBorder(JsonNode json, String key) {
    if (!json.hasNonNull("border")) return null;
    final Border c = new Border(json.path("border"));
    return c.color != 0 || c.radius != 0 || c.gradient != null ? c : null;
  }

  /**
   * This element's own fields are read before its children, so child constructors run only after
   * these properties are set. sounds is shared across the whole tree and collects the sound nodes
   * found beneath.
   */
  ContainerElement(String key, String type, JsonNode json, LinkedList<SoundContent> sounds) {
    super(key, type, json);
    margin = new Margins(json.path("margin"));
    offset = new XY(json.path("offset"));
    scale = new XY(json.path("scale"));
    rotation = new Rotation(json.path("rotation"));
    zIndex = json.path("zIndex").asInt(0);
    opacity = (float)json.path("opacity").asDouble(1.0);
    hidden = json.path("hidden").asBoolean(false);
    background = parseBackground(json, "background");
    border = parseBorder(json, "border");
    dropShadow = json.hasNonNull("dropShadow") ? new DropShadow(json.path("dropShadow")) : null;
    mask = json.hasNonNull("mask") ? new Mask(json.path("mask")) : null;
    // A click target without its own clickColor gets defaultColor. An element with no clickUrl
    // keeps clickColor at 0.
    if (json.hasNonNull("clickUrl")) {
      clickUrl = json.path("clickUrl").asText();
      clickColor = json.hasNonNull("clickColor") ? Fill.parseHex(json.path("clickColor").asText()) : Fill.defaultColor;
    } else {
      clickUrl = null;
      clickColor = 0;
    }
    rotated = json.path("isRotated").asBoolean(false);

    children = new LinkedList<ContainerElement>();
    // A missing children key gives an empty iterator, since path returns a missing node rather
    // than null.
    Iterator<Map.Entry<String,JsonNode>> itChildren = json.path("children").fields();
    while (itChildren.hasNext()) {
      Map.Entry<String,JsonNode> entry = itChildren.next();
      ContainerElement child = parseElement(entry.getKey(), entry.getValue(), sounds);
      // parseElement returns null for sound nodes, which it has already added to sounds.
      if (child != null) children.add(child);
    }

    sortByZIndex(children);
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Container<%s, %s, %s, %d>", key, type, displayName, children.size());
  }


  public static final class Margins {
    public final float top;
    public final float right;
    public final float bottom;
    public final float left;

    public Margins(JsonNode json) {
      top = (float)json.path("top").asDouble(0);
      right = (float)json.path("right").asDouble(0);
      bottom = (float)json.path("bottom").asDouble(0);
      left = (float)json.path("left").asDouble(0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Rect<%.2f, %.2f, %.2f, %.2f>", top, right, bottom, left);
    }


  }

  public static final class XY {
    public final float x;
    public final float y;

    XY(JsonNode json) {
      x = (float)json.path("x").asDouble(0);
      y = (float)json.path("y").asDouble(0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "XY<%.2f, %.2f>", x, y);
    }
  }


  public static final class Rotation {
    public final float angle;

    Rotation(JsonNode json) {
      angle = (float)json.path("z").asDouble(0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Rotation<%f>", angle);
    }
  }

  public static class Fill {
    public static final int defaultColor = Color.argb(0xff, 0xe2, 0x0f, 0x1c);

    /**
     * Color.TRANSPARENT is 0, which is why parseBackground and parseBorder treat a malformed color
     * as absent.
     */
    public static int parseHex(String hex) {
      // Expects the form 0xRRGGBBAA (10 chars); anything else is transparent
      return hex.length() == 10 ? decodeColor(hex) : Color.TRANSPARENT;
    }

    private static int decodeColor(final String hex) {  // hex string of the form 0xRRGGBBAA
      // Moves the trailing alpha byte to the front, as Android colors expect.
      final long hVal = Long.parseLong(hex.substring(2), 0x10);  // 0xRRGGBBAA
      // Example: 0x11223344 parses to 0x11223344. The low byte shifted up gives 0x44000000, the
      // rest shifted down gives 0x00112233, and together they make 0x44112233. A ten-character
      // string that is not hex makes Long.parseLong throw NumberFormatException, which is not
      // caught here.
      final long lVal = (hVal & 0xFF) << 24 | (hVal & ~0xFF) >> 8;  // 0xAARRGGBB
      return (int)lVal;
    }

    public final int color;
    public final Gradient gradient;

    /**
     * color is read even when only a gradient is present. gradient stays null unless its key holds
     * a non-null value.
     */
    Fill(JsonNode json) {
      color = parseHex(json.path("color").asText());
      gradient = json.hasNonNull("gradient") ? new Gradient(json.path("gradient")) : null;
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Color<%s, %s>", color, gradient == null ? "none" : "gradient");
    }

  }
    public static final class Gradient {
    public final String type;
    public final XY start;
    public final XY end;
    public final LinkedList<Stop> stops;

    Gradient(JsonNode json) {
      type = json.hasNonNull("type") ? json.path("type").asText() : null;
      start = new XY(json.path("start"));
      end = new XY(json.path("end"));
      stops = new LinkedList<Stop>();
      // Stops keep the JSON array order. Each stop's position comes from its point key.
      for (JsonNode jStop : json.path("stops")) {
        stops.add(new Stop(jStop));
      }
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Gradient<%s, (%.2f, %.2f), (%.2f, %.2f), %d>", type, start.x, start.y, end.x, end.y, stops.size());
    }
  }


  public static final class Stop {
    public final float position;
    public final int color;

    Stop(JsonNode json) {
      position = (float)json.path("point").asDouble(0);
      color = Fill.parseHex(json.path("color").asText());
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Stop<%.2f, %d>", position, color);
    }
  }


  public static final class Border extends Fill {
    public final float thickness;
    public final float radius;

    /**
     * Reads color and gradient from the same border object through Fill, then adds thickness and
     * radius.
     */
    Border(JsonNode json) {
      super(json);
      thickness = (float)json.path("thickness").asDouble(0);
      radius = (float)json.path("radius").asDouble(0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Border<%s, %.2f, %.2f>", color, thickness, radius);
    }
  }

  static final class DropShadow {
    final float angle;
    final int color;
    final float offset;
    final float radius;
    final float strength;

    DropShadow(JsonNode json) {
      angle = (float)json.path("angle").asDouble(0);
      color = Fill.parseHex(json.path("color").asText());
      offset = (float)json.path("offset").asDouble(0);
      radius = (float)json.path("radius").asDouble(0);
      strength = (float)json.path("strength").asDouble(0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "DropShadow<%.2f, %d, %.2f, %.2f, %.2f>", angle, color, offset, radius, strength);
    }
  }

  public static final class Mask {
    public final String id;

    Mask(JsonNode json) {
      id = json.path("id").asText();
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Mask<%s>", id);
    }
  }
}
