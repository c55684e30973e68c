/*
 * Reads a parallax element's shift range and one depth per built child. depths[i] belongs to
 * children.get(i) and is looked up in the JSON children object under that child's key; a child
 * without a depth gets 0.
 */
package com.cyrelor.base.layout;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

/**
 * A "parallax" container whose children are the layers. range{x,y} is the largest shift, and each
 * layer's depth scales it; depths follow the children's (zIndex) order.
 */
public class ParallaxContent extends ContainerElement {
  public final float rangeX;
  public final float rangeY;
  public final float[] depths;

  public ParallaxContent(String key, JsonNode json, LinkedList<SoundContent> sounds) {
    super(key, "parallax", json, sounds);
    final XY range = new XY(json.path("range"));
    rangeX = range.x;
    rangeY = range.y;
    depths = new float[children.size()];
    for (int i = 0; i < depths.length; i++) {
      depths[i] = (float)json.path("children").path(children.get(i).key).path("depth").asDouble(0);
    }
  }
}
