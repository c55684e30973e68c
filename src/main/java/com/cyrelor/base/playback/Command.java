package com.cyrelor.base.playback;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The base class of a playback command.
 *
 * Commands are chained through their next and previous links and played in series. Each command
 * has a duration and is advanced by a time delta.
 */
public abstract class Command {

    public final String id;
    public final String name;

    public final String nextId;
    public Command next;
    public Command previous;

    /**
     * Creates a {@link Command} object based on the type defined in the JsonNode.
     */
    public static Command create(String id, JsonNode moment) {

        // Unrecognized types become plain timed commands built from the same JSON, so their
        // duration still counts in the chain.
        final String type = moment.path("type").asText();
        switch (type) {
            case "highlight": return new HighlightCommand(id, moment);
            case "delay": return new TimedCommand(id, moment);
            case "pause": return new InstantCommand(id, moment);
            case "animate": return new AnimateCommand(id, moment);
            case "group": return new GroupCommand(id, moment);
            // Both start and start-sound map to the same command.
            case "start":
            case "start-sound": return new CallbackCommand(id, moment);
            // Both stop and stop-sound map to the same command.
            case "stop":
            case "stop-sound": return new EventCommand(id, moment);
            default:
                Log.i("Command", "ignoring unrecognized element type=" + type);
                return new TimedCommand(id, moment);
        }
    }

    /**
     * Creates a {@link Command} object and populates its data from the JsonNode passed in.
     *
     * @param id the id of the {@link Command}.
     * @param moment the {@link JsonNode} to be used to populate the {@link Command} object data.
     */
    protected Command(String id, JsonNode moment) {
        this.id = id;
        name = moment.path("name").asText();
        // An absent or JSON-null "next" ends the chain.
        nextId = (moment.hasNonNull("next") ? moment.path("next").asText() : null);
        next = null;
        previous = null;
    }

    /**
     * Creates a {@link Command} object that uses the id passed in as its name and has no links.
     *
     * @param id the id of the {@link Command}.
     */
    protected Command(String id) {
        this.id = id;
        name = id;
        nextId = null;
        next = null;
        previous = null;
    }

    /**
     * Links this {@link Command} instance to the next and previous {@link Command} instances.
     *
     * @param commands the map containing the {@link Command} instances by id.
     */
    public void link(final HashMap<String, Command> commands) {
        // Every nextId must be a key in commands. Setting next.previous lets backward playback
        // walk the chain.
        if (nextId != null) {
            next = commands.get(nextId);
            next.previous = this;  // fill in previous link as well
        }
    }

    /**
     * @return the List of times (ms) that this command and the ones that follow it will
     * encounter events.
     */
    public LinkedList<Long> getEventTimes() {

        // Event times are relative to this command's start. Each following command's times are
        // shifted by this duration: if this lasts 500 and the next reports 200, the result is 700.
        // The base command adds no events of its own.
        final LinkedList<Long> times = new LinkedList<>();
        if (next != null) {
            final long duration = getDuration();
            // Recurses once per command down the rest of the chain.
            for (Long time : next.getEventTimes()) {
                times.add(time + duration);
            }
        }

        return times;
    }

    /**
     * @return the duration (in ms) of this {@link Command}.
     */
    public abstract long getDuration();

    /**
     * Advances the {@link Command} by a time delta.
     * @param player the {@link SequencePlayer} instance.
     * @param delta the time delta used to update the {@link Command} progress.
     * @param forward whether playback runs forward or backward.
     *
     * @return {@link Long#MAX_VALUE} while the command is still in progress, otherwise the time
     * left over once it has finished.
     */
    public abstract long advance(SequencePlayer player, long delta, boolean forward);

    /**
     * Resets the {@link Command} progress.
     * @param player the {@link SequencePlayer} instance.
     * @param forward whether playback runs forward or backward.
     */
    protected abstract void reset(SequencePlayer player, boolean forward);

    /**
     * Completes the {@link Command} progress.
     * @param player the {@link SequencePlayer} instance.
     * @param forward whether playback runs forward or backward.
     */
    protected abstract void complete(SequencePlayer player, boolean forward);
}
