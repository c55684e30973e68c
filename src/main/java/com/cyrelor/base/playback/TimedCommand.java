/*
 * Holds elapsed time for fixed-length commands and hands any time beyond either end back to the
 * caller.
 */
package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A command that runs for a fixed duration and tracks the time elapsed within it.
 */
public class TimedCommand extends Command {

    public long elapsed;
    protected final long duration;

    protected TimedCommand(String id, JsonNode moment) {
        super(id, moment);
        // A missing duration reads as 0, so the command finishes on the first non-negative
        // advance.
        duration = moment.path("duration").asLong();
    }

    protected TimedCommand(String id, long duration) {
        super(id);
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    protected void reset(SequencePlayer player, boolean forward) {
        elapsed = 0;
    }

    @Override
    protected void complete(SequencePlayer player, boolean forward) {
        elapsed = duration;
    }

    @Override
    public long advance(SequencePlayer player, long delta, boolean forward) {

        elapsed += delta;
        // With duration 500 and elapsed 400, a delta of 150 makes 550: complete pins elapsed to
        // 500 and returns 50 for the next command. A negative delta taking elapsed to -30 resets
        // it to 0 and returns -30, and landing exactly on 0 resets and returns 0.
        if (elapsed >= duration) {
            final long remainder = elapsed - duration;
            complete(player, true);
            return remainder;
        } else if (elapsed <= 0) {
            final long remainder = elapsed;
            reset(player, false);
            return remainder;
        }

        return Long.MAX_VALUE;
    }
}
