/*
 * Zero-length command that, when playback enters it moving forward, calls onStop on the player's
 * target registered under the id read from target.id; entering it backward or completing it does
 * nothing.
 */
package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;

public class EventCommand extends Command {
    private final String targetId;

    public interface EventListener {
        void onStop();
    }

    public EventCommand(String id, JsonNode node) {
        super(id, node);

        targetId = node.path("target").path("id").asText();
    }

    @Override
    protected void reset(SequencePlayer player, boolean forward) {
        // Requires setTargets to have supplied an EventListener under targetId before playback
        // reaches this command.
        EventListener targ = (EventListener) player.targets.get(targetId);
        if (forward)
            targ.onStop();
    }

    @Override
    protected void complete(SequencePlayer _player, boolean _forward) {
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long advance(SequencePlayer _player, long elapsed, boolean _forward) {
        // Takes no time itself, so the whole delta is carried on to the neighbouring command.
        return elapsed;
    }
}
