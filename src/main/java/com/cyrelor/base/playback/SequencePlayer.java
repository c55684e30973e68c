/*
 * Plays a chain of sequences built from JSON, ordered from firstSequence along each sequence's
 * next. Play, pause and resume calls only switch the state and ask the view to redraw; update,
 * called each frame, turns the wall-clock time since the last step into a signed, scaled step,
 * caps it with maxStep, advances the current sequence, pauses on stop points and reports progress.
 * setView must come first, as playback calls return false without a view.
 */
package com.cyrelor.base.playback;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.views.RootView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SequencePlayer {
    // Empty player without any sequences.
    public static final SequencePlayer EMPTY = new SequencePlayer();

    public interface OnEndListener {
        void onEnd();
    }

    public interface ProgressListener {
        // progress runs from 0 to 1 within the current segment of the sequence
        // (between its stop points). onFastForward is true while the player is
        // fast-forwarding or fast-rewinding.
        void onProgress(float progress, boolean onFastForward);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Package-visible so commands can look up and cast their targets by id.
     */
    HashMap<String, Object> targets;

    private RootView view;

    private enum PlayState {
        IDLE, FORWARD, FAST_FORWARD, BACKWARD, FAST_BACKWARD
    }
    private PlayState state;
    /**
     * Last direction played, so resume continues that way.
     */
    private boolean forward;
    /**
     * True only after pause interrupted non-idle playback.
     */
    private boolean paused;

    private OnEndListener endListener;
    private ProgressListener progressListener;

    private long lastTime;
    private final Sequence[] steps;
    /**
     * Current sequence in steps; -1 before the first one starts or after backing out of it.
     */
    private int index;

    private SequencePlayer() {
        // null player
        steps = null;
        reset();
    }

    public SequencePlayer(JsonNode seq) {
        String cur = seq.path("firstSequence").asText();

        HashMap<String, Sequence> sequences = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> child = seq.path("sequences").fields();
        while (child.hasNext()) {
            Map.Entry<String, JsonNode> item = child.next();
            String sequenceId = item.getKey();
            Sequence sq = new Sequence(sequenceId, item.getValue());

            sequences.put(sequenceId, sq);
        }

        // Sized by every parsed sequence but filled only along the next chain, so e.g. three
        // sequences with chain A to B give [A, B, null].
        steps = new Sequence[sequences.size()];
        int i = 0;
        while (cur != null) {
            Sequence curs = sequences.get(cur);
            steps[i] = curs;
            cur = curs.next;
            i++;
        }

        reset();
    }

    public void setTargets(HashMap<String, Object> targs) {
        targets = targs;
    }

    public void setView(RootView view) {
        this.view = view;
    }

    public void setListeners(OnEndListener endListener, ProgressListener progressListener) {
        this.progressListener = progressListener;
        if (progressListener != null) {
            progressListener.onProgress(0.0f, false);
        }
        this.endListener = endListener;
    }

    public void reset() {
        state = PlayState.IDLE;
        forward = true;
        paused = false;
        index = -1;
    }

    public void restart() {
        reset();
        // With a lead-in, or no sequences, nothing plays and progress is shown as 1.
        if (steps == null || steps[0].hasLeadIn) {
            if (progressListener != null) {
                progressListener.onProgress(1f, false);
            }
        } else {
            playForward();
        }
    }

    public boolean playForward() {
        if (view == null) {
            return false;
        }

        if (steps == null) {
            if (progressListener != null) {
                progressListener.onProgress(1f, false);
            }
            return false;
        }

        // Resetting the clock keeps time spent idle out of the next update.
        lastTime = System.currentTimeMillis();

        switch(state) {
        case FORWARD:
            // A second forward request while playing forward switches to fast forward.
            state = PlayState.FAST_FORWARD;
            view.invalidate();
            return true;

        case FAST_FORWARD:
            return true;

        case IDLE:
            // Moves to the next sequence when none has started yet or the current one has played
            // to its end.
            if (-1 >= index || index >= steps.length || steps[index].isAtEnd(true)) {
                // Returns false past the last sequence of the chain and leaves the state unchanged.
                if (index + 1 >= steps.length || steps[index + 1] == null) {
                    return false;
                }
                index++;
                steps[index].start(this);
            }
        }
        // Idle or backward playback switches to forward playback
        state = PlayState.FORWARD;
        forward = true;
        view.invalidate();
        return true;
    }

    public boolean pause() {
        if (view == null) {
            return false;
        }

        switch (state) {
        case IDLE:
            paused = false;
            return true;

        default:
            paused = true;
            state = PlayState.IDLE;
            return true;
        }
    }


    public boolean resume() {
        if (!paused) {
            return false;
        }

        if (forward) {
            return playForward();
        } else {
            return playBackward();
        }
    }

    public boolean playBackward() {
        if (view == null) {
            return false;
        }

        if (steps == null) {
            return false;
        }

        lastTime = System.currentTimeMillis();

        switch(state) {
        case IDLE:
            // With no sequence started nothing plays; if the current sequence is at its start,
            // finish first jumps it to its end so it plays backward from there.
            if (-1 >= index || index >= steps.length || steps[index].isAtEnd(false)) {
                if (index < 0) {
                    return false;
                }
                steps[index].finish(this);
            }
            break;

        case BACKWARD:
            state = PlayState.FAST_BACKWARD;
            view.invalidate();
            return true;

        case FAST_BACKWARD:
            return true;
        }
        // Idle or forward playback switches to backward playback
        state = PlayState.BACKWARD;
        forward = false;
        view.invalidate();
        return true;
    }

    public boolean isIdle() {
        return state == PlayState.IDLE;
    }

    public void update() {
        if (state == PlayState.IDLE || index == -1) {
            return;
        }
        // The redraw is requested before the clock check, so frames keep coming even when no time
        // has passed.
        view.invalidate();

        long curTime = System.currentTimeMillis();
        long elapsed = curTime - lastTime;
        // No time is consumed here, since lastTime stays put until a step is taken.
        if (elapsed <= 0) {
            return;
        }

        switch (state) {
        case FAST_FORWARD:
            // E.g. a 16 ms frame becomes 160 when fast-forwarding and -160 when fast-rewinding.
            elapsed *= 10;
            break;

        case BACKWARD:
            elapsed *= -1;
            break;

        case FAST_BACKWARD:
            elapsed *= -10;
            break;

        default:
        }

        Sequence current = steps[index];
        boolean direction = elapsed > 0;

        long stepLimit = current.maxStep(elapsed);
        boolean onPoint;
        // A capped step lands exactly on a stop point or end, and playback pauses after it.
        if (stepLimit != Long.MAX_VALUE) {
            elapsed = stepLimit;
            onPoint = true;
        } else {
            onPoint = false;
        }

        // A backward end steps index back to the previous sequence; a forward end keeps index, so
        // a later playForward moves on to the following one.
        if (!current.advance(this, elapsed, direction)) {
            if (this.state == PlayState.BACKWARD || this.state == PlayState.FAST_BACKWARD) {
                index--;
            }
            this.state = PlayState.IDLE;

            // endListener is told only of forward ends of sequences not waiting on an advance
            // action.
            if (direction && !current.untilAdvance && endListener != null) {
                endListener.onEnd();
            }
        }
        lastTime = curTime;

        // After a sequence has ended the state is already idle, so this pause clears paused and a
        // later resume does nothing.
        if (onPoint) {
            pause();
        }

        if (progressListener != null) {
            // find how far along we are, and tell the listener
            if (index != -1) {
                progressListener.onProgress(steps[index].getProgress(),
                        (state == PlayState.FAST_FORWARD || state == PlayState.FAST_BACKWARD));
            } else {
                // index is -1 here only after rewinding past the first sequence, so this reports
                // 0.
                progressListener.onProgress(direction ? 1f : 0f, false);
            }
        }
    }
}
