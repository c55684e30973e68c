/*
 * Shows a highlight on a target container and takes no time. Its only effect is in reset, which
 * GroupCommand.advanceChild calls on a command it moves onto going forward. Moving backward calls
 * complete instead, which does nothing here.
 */
package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.elements.ContainerView;

public final class HighlightCommand extends Command {

    public final String targetId;
    public int color;

    public HighlightCommand(String id, JsonNode moment) {
        super(id, moment);
        targetId = moment.path("target").path("id").asText();
        if (moment.hasNonNull("color")) {
            // Only the first "0x" is removed. The rest is parsed as a base-16 long and cast to
            // int, keeping the low 32 bits, so "0xFF3366CC" becomes a negative int; non-hex text
            // throws NumberFormatException.
            final String hex = moment.path("color").asText().replaceFirst("0x", "");
            color = (int)Long.parseLong(hex.trim(), 16);
        } else {
            color = -1;
        }
    }

    @Override
    protected void reset(SequencePlayer player, boolean forward) {
        ((ContainerView) player.targets.get(targetId)).showHighlight(color);
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    protected void complete(SequencePlayer player, boolean forward) {
    }

    /**
     * Takes no time, so the whole delta is passed back as the remainder.
     */
    @Override
    public long advance(SequencePlayer player, long delta, boolean forward) {
        return delta;
    }
}
