/*
 * Zero-length command with no side effects that hands the whole elapsed time on to its neighbour.
 */
package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

public final class InstantCommand extends Command {

    public InstantCommand(String id, JsonNode node) {
        super(id, node);
    }

    @Override
    public LinkedList<Long> getEventTimes() {
        // A leading 0 gives a sequence opening with this command a lead-in: Sequence drops a first
        // event time of 0 and sets hasLeadIn.
        LinkedList<Long> result = new LinkedList<>();
        result.add(0L);
        result.addAll(super.getEventTimes());
        return result;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long advance(SequencePlayer _player, long elapsed, boolean forward) {
        return elapsed;
    }

    @Override
    protected void reset(SequencePlayer _player, boolean forward) {

    }

    @Override
    protected void complete(SequencePlayer _player, boolean _forward) {

    }
}
