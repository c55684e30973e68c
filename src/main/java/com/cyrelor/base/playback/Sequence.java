/*
 * Builds one playable sequence from JSON: commands chained by next and previous, their summed
 * length, and stop points taken from the first command's event times. A cursor of position,
 * current command and segment moves by signed time deltas in advance, resetting or completing each
 * command it enters. maxStep caps each step at the next stop point or end, and getProgress gives
 * the fraction done within the current segment.
 */
package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class Sequence {
    private final long[] stopPoints;
    final public String next;

    private final String sequenceId;
    private final String displayName;

    /**
     * Index of the next stop point ahead when moving forward, so stopPoints[segment-1] is the one
     * behind; -1 when there are no stop points.
     */
    private int segment;
    private final Command firstCommand;
    private final Command lastCommand;
    private final long totalLength;
    private long position;
    private Command currentCommand;

    public final boolean hasLeadIn;
    public final boolean untilAdvance;

    public Sequence(String sequenceId, JsonNode seq) {
        this.sequenceId = sequenceId;

        displayName = seq.path("name").asText();
        next = seq.hasNonNull("next") ? seq.path("next").asText() : null;
        String cur = seq.path("firstCommand").asText();

        HashMap<String, Command> commands = new HashMap<String, Command>();
        Iterator<Map.Entry<String, JsonNode>> child = seq.path("commands").fields();
        while (child.hasNext()) {
            Map.Entry<String, JsonNode> item = child.next();
            String commandId = item.getKey();
            Command cmd = Command.create(commandId, item.getValue());

            commands.put(commandId, cmd);
        }
        // Linking runs only after every command is in the map, so any command can refer to any
        // other id.
        for (Command command : commands.values()) {
            command.link(commands);
        }

        Command curs = commands.get(cur);
        firstCommand = curs;

        // Durations summed along next, e.g. 200, 0 and 300 give a totalLength of 500.
        long len = curs.getDuration();
        while (curs.next != null) {
            curs = curs.next;
            len += curs.getDuration();
        }
        totalLength = len;
        lastCommand = curs;

        currentCommand = firstCommand;

        LinkedList<Long> sPoints = firstCommand.getEventTimes();
        int ssize = sPoints.size();
        // E.g. event times [0, 200, 500] with totalLength 500: the 0 sets hasLeadIn, the trailing
        // 500 is dropped as the end itself, leaving stopPoints [200].
        if (ssize > 0 && sPoints.get(0) == 0) {
            sPoints.pop();
            ssize--;
            hasLeadIn = true;
        } else {
            hasLeadIn = false;
        }
        untilAdvance = "advance".equals(seq.path("until").path("action").asText());
        if (ssize > 0 && sPoints.get(ssize - 1) == totalLength) {
            ssize--;
        }
        stopPoints = new long[ssize];
        for (int i = 0; i < ssize; i++) {
            stopPoints[i] = sPoints.get(i);
        }
    }

    public void start(SequencePlayer player) {
        currentCommand = firstCommand;
        currentCommand.reset(player, true);
        position = 0;
        segment = stopPoints.length > 0 ? 0 : -1;
    }

    public void finish(SequencePlayer player) {
        currentCommand = lastCommand;
        currentCommand.complete(player, false);
        position = totalLength;
        segment = stopPoints.length > 0 ? stopPoints.length : -1;
    }

    public boolean isAtEnd(boolean direction) {
        if (direction) {
            return totalLength <= position;
        } else {
            return position <= 0;
        }
    }

    public boolean advance(final SequencePlayer player, long elapsed, boolean direction) {
        if (currentCommand == null) {
            return false;
        }

        position += elapsed;
        return moveThrough(player, elapsed, direction);
    }

    private boolean moveThrough(final SequencePlayer player, long elapsed, boolean direction) {
        // Segment moves at most one step per call, e.g. with stopPoints [200], reaching 200
        // forward turns segment 0 into 1.
        if (segment != -1) {
            if (direction) {
                if (segment < stopPoints.length && stopPoints[segment] <= position) {
                    segment++;
                }
            } else {
                if (segment > 0 && position <= stopPoints[segment - 1]) {
                    segment--;
                }
            }
        }

        // Long.MAX_VALUE means the current command absorbed the step; any other value is time left
        // over after it ended, passed on to the neighbouring command.
        long remainder = currentCommand.advance(player, elapsed, direction);
        if (remainder != Long.MAX_VALUE) {
            if (direction) {
                currentCommand = currentCommand.next;
                if (currentCommand == null) {
                    finish(player);
                    return false;
                }
                // Commands are reset when entered forward and completed when entered backward.
                currentCommand.reset(player, true);
            } else {
                currentCommand = currentCommand.previous;
                if (currentCommand == null) {
                    start(player);
                    return false;
                }
                currentCommand.complete(player, false);
            }

            // Leftover time cascades only when nonzero and while the player is not idle, so a
            // pause stops it at the current command.
            if (remainder != 0 && !player.isIdle()) {
                return moveThrough(player, remainder, direction);
            }
        }

        return !isAtEnd(direction);
    }

    /**
     * Returns Long.MAX_VALUE when the whole signed step fits before the next stop point or end,
     * otherwise the exact distance to it. E.g. position 150, stopPoints [200], segment 0: elapsed
     * 30 gives MAX_VALUE, elapsed 80 gives 50.
     */
    public long maxStep(long elapsed) {
        final long newPos = position + elapsed;
        if (newPos > totalLength) {
            return totalLength - position;
        } else if (newPos < 0) {
            return -position;
        }

        if (elapsed > 0) {
            long result;
            if (segment == -1 || segment == stopPoints.length) {
                result = totalLength - position;
            } else {
                result = stopPoints[segment] - position;
            }
            return result > elapsed ? Long.MAX_VALUE : result;
        } else {
            long result;
            if (segment == -1 || segment == 0) {
                result = -position;
            } else if (stopPoints[segment - 1] == position) {
                return Long.MAX_VALUE;
            } else {
                result = stopPoints[segment - 1] - position;
            }

            return result < elapsed ? Long.MAX_VALUE : result;
        }
    }

    /**
     * Fraction through the current segment, with 1 exactly at the stop point that opens it; e.g.
     * stopPoints [200, 400], segment 1, position 300 gives 0.5.
     */
    public float getProgress() {
        if (segment == -1) {
            return (float) position / totalLength;
        } else if (segment == stopPoints.length) {
            long spoint = stopPoints[segment - 1];
            if (spoint == position) {
                return 1;
            }
            return (float) (position - spoint) / (totalLength - spoint);
        } else if (segment == 0) {
            if (stopPoints[0] == position) {
                return 1;
            }
            return (float) position / stopPoints[0];
        } else {
            long spoint = stopPoints[segment - 1];
            if (position == spoint) {
                return 1;
            }
            float epoint = stopPoints[segment];
            return (float) (position - spoint) / (epoint - spoint);
        }
    }
}
