package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Describes the group command type. This command type nests one or more child command sequences
 * which are started at the same time and play concurrently. Child sequences shorter than the
 * group are padded up to the group's duration.
 */
public class GroupCommand extends TimedCommand {

    public final int childCount;
    public final LinkedList<String> children;
    public final Command[] currentChildren;

    public final Command[] firstChildren;
    public final Command[] finalChildren;

    protected GroupCommand(String id, JsonNode moment) {
        super(id, moment);

        children = new LinkedList<>();
        final JsonNode listNode = moment.path("children");
        for (JsonNode child : listNode) {
            children.add(child.asText());
        }
        childCount = children.size();
        firstChildren = new Command[childCount];
        currentChildren = new Command[childCount];
        finalChildren = new Command[childCount];
    }

    /**
     * Must run before playback. It fills the child arrays and pads each child sequence out to the
     * group's duration; a child longer than the group is not shortened.
     */
    @Override
    public final void link(HashMap<String, Command> commands) {
        super.link(commands);
        for (int i = 0; i < childCount; ++i) {

            // Link to the first command of the child sequence.

            final Command child = commands.get(children.get(i));
            child.link(commands);
            firstChildren[i] = child;
            currentChildren[i] = child;

            // Follow child sequence until final 'next' to determine the final command that
            // runs for this child.

            long childLength = 0;
            Command last = child;
            while (last.next != null) {
                childLength += last.getDuration();
                last = last.next;
            }
            // Example: children of 300 and 200 in a 1000 group end at 500, so 500 of padding is
            // appended.
            final long lastEnd = childLength + last.getDuration();

            // Append a padding command if this child's sequence ends before the group.

            if (lastEnd < duration) {
                final TimedCommand padding = new TimedCommand("padding", duration - lastEnd);
                last.next = padding;
                padding.previous = last;
                last = padding;
            }

            finalChildren[i] = last;
        }
    }

    @Override
    protected void reset(SequencePlayer player, boolean forward) {
        for (int i = 0; i < childCount; ++i) {
            currentChildren[i] = firstChildren[i];
            currentChildren[i].reset(player, forward);
        }
        super.reset(player, forward);
    }

    @Override
    protected void complete(SequencePlayer player, boolean forward) {
        for (int i = 0; i < childCount; ++i) {
            currentChildren[i] = finalChildren[i];
            currentChildren[i].complete(player, forward);
        }
        super.complete(player, forward);
    }

    @Override
    public long advance(SequencePlayer player, long delta, boolean forward) {
        // Children advance before the group's own clock. If the group then ends, its complete or
        // reset snaps every child to its final or first command.
        for (int i = 0; i < childCount; ++i) {
            advanceChild(player, i, delta, forward);
        }
        return super.advance(player, delta, forward);
    }

    private void advanceChild(SequencePlayer player, int index, long delta, boolean forward) {
        Command child = currentChildren[index];
        if (child == null) {
            return;
        }
        final long remainder = child.advance(player, delta, forward);
        // Any value other than Long.MAX_VALUE means the child finished. Leftover time carries into
        // the next command going forward, or the previous one going backward, which is reset or
        // completed first.
        if (remainder != Long.MAX_VALUE) {
            if (forward) {
                currentChildren[index] = child.next;
                // Running off the end leaves the slot null, so later advances skip it until reset
                // restores firstChildren.
                if (currentChildren[index] == null) {
                    return;
                }
                currentChildren[index].reset(player, true);
            } else {
                currentChildren[index] = child.previous;
                if (currentChildren[index] == null) {
                    return;
                }
                currentChildren[index].complete(player, false);
            }
            // A zero remainder stops the recursion; a negative one keeps stepping backward.
            if (remainder != 0) {
                advanceChild(player, index, remainder, forward);
            }
        }
    }

    @Override
    public LinkedList<Long> getEventTimes() {

        // There can be events nested within each child sequence, so collect and return all of the
        // event times of each child sequence.

        final LinkedList<Long> times = new LinkedList<>();
        for (int i = 0; i < childCount; ++i) {
            // Child times are already relative to the group's start. super adds the times after
            // the group, shifted by its duration.
            for (Long time : firstChildren[i].getEventTimes()) {
                times.add(time);
            }
        }
        times.addAll(super.getEventTimes());

        return times;
    }
}
