package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A zero-length command that runs a registered callback.
 */
public class CallbackCommand extends Command {
    public final String targetId;

    public interface Callback {
        void onStart();
    }

    public CallbackCommand(String id, JsonNode node) {
        super(id, node);

        targetId = node.path("target").path("id").asText();
    }

    @Override
    protected void reset(SequencePlayer player, boolean forward) {
        // The player's targets must map targetId to a Callback.
        Callback targ = (Callback) player.targets.get(targetId);
        // Runs only when the command is entered going forward. Rewinding through it does nothing.
        if (forward)
            targ.onStart();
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
