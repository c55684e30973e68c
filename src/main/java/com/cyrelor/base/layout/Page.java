/*
 * Base for the pages of a work. The constructor reads the page name, the next page and the preview
 * images. parseLayout, available to subclasses implementing loadLayout, turns a layout JSON
 * document into a Layout holding the z-ordered top-level elements, the sounds collected from
 * anywhere in the tree, a sequence player and the viewport. While parsing, it sets the isPano,
 * hasParallax and hasSequences flags from what it finds.
 */
package com.cyrelor.base.layout;

import com.fasterxml.jackson.databind.JsonNode;

import com.cyrelor.base.asset.AssetProvider;
import com.cyrelor.base.playback.SequencePlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class Page {

  public final String workId;
  public final String key;
  public final String name;
  public final String next;
  public boolean hasSequences;
  public boolean isPano;
  public boolean hasParallax;
  public final HashMap<String, String> previewImages;

  protected Page(String workId, String key, JsonNode json) {
    this.workId = workId;
    this.key = key;
    name = json.path("name").asText();
    // next is null only for an explicit JSON null. A missing key yields a missing node, not a null
    // one, so it goes through asText.
    next = json.path("next").isNull() ? null : json.path("next").asText();
    hasSequences = false;
    isPano = false;
    hasParallax = false;

    previewImages = new HashMap<String, String>();
    // Each entry maps a preview name to the src of its object. A missing previewImages key gives
    // no entries.
    Iterator<Map.Entry<String,JsonNode>> it = json.path("previewImages").fields();
    while (it.hasNext()) {
      Map.Entry<String,JsonNode> pair = it.next();
      previewImages.put(pair.getKey(), pair.getValue().path("src").asText());
    }
  }

  /**
   * Walks the whole subtree. The flags are only ever set to true, so they accumulate across
   * parseLayout calls on the same page.
   */
  private void markFeatures(ContainerElement root) {
    if ("pano".equals(root.type)) {
      isPano = true;
    } else if ("parallax".equals(root.type)) {
      hasParallax = true;
    }
    for (ContainerElement child : root.children) {
      if (child != null) markFeatures(child);
    }
  }

  public static final class Viewport {
    final int x;
    final int y;
    public final int width;
    public final int height;

    Viewport(JsonNode json) {
      x = json.path("x").asInt();
      y = json.path("y").asInt();
      width = json.path("width").asInt();
      height = json.path("height").asInt();
    }
  }

  public static final class Layout {
    public final Page page;
    public final LinkedList<ContainerElement> elements;
    public final LinkedList<SoundContent> sounds;
    public final SequencePlayer sequence;
    public final Viewport view;

    public Layout(final Page page, final LinkedList<ContainerElement> elements,
           final LinkedList<SoundContent> sounds, final SequencePlayer sequence, final Viewport view) {
      this.page = page;
      this.elements = elements;
      this.sounds = sounds;
      this.sequence = sequence;
      this.view = view;
    }
  }

  public abstract Layout loadLayout(final String workId, final AssetProvider assets);

  protected Layout parseLayout(JsonNode content) {
    final LinkedList<ContainerElement> elements = new LinkedList<>();
    final LinkedList<SoundContent> sounds = new LinkedList<>();
    Iterator<Map.Entry<String,JsonNode>> itElements = content.path("elements").fields();
    while (itElements.hasNext()) {
      final Map.Entry<String,JsonNode> entry = itElements.next();
      final ContainerElement element = Element.parseElement(entry.getKey(), entry.getValue(), sounds);
      // Features are recorded for each element before it is added. A null result marks a sound,
      // which is already in sounds.
      if (element != null) {
        markFeatures(element);
        elements.add(element);
      }
    }

    ContainerElement.sortByZIndex(elements);

    // Layouts without firstSequence all share SequencePlayer.EMPTY.
    final SequencePlayer sequence = content.hasNonNull("firstSequence")
      ? new SequencePlayer(content)
      : SequencePlayer.EMPTY;

    // hasSequences depends only on the sequences key, whether or not firstSequence created a
    // player.
    if (content.hasNonNull("sequences")) {
      hasSequences = true;
    }

    // Missing view fields read as 0.
    final Viewport view = new Viewport(content.path("view"));

    return new Layout(this, elements, sounds, sequence, view);
  }
}
