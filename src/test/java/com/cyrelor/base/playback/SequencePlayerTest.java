/*
 * Builds a SequencePlayer from layout JSON, gives it a RootView and a map from target ids to
 * objects, and then steps it by hand. play calls update every 10 ms until isIdle, for at most 200
 * steps or about 2 s. Sequences chain from firstSequence through next, and each runs its commands
 * from firstCommand through their next links, so a sequence off the chain is never played. One
 * test checks animate end values and the end of the chain. The other checks that start-sound and
 * stop-sound fire once going forward and not again going backward.
 */
package com.cyrelor.base.playback;

import android.view.View;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.layout.Element;
import com.cyrelor.base.views.RootView;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A page's sequences as the reader plays them: commands, their targets and the chain of sequences. */
@RunWith(RobolectricTestRunner.class)
public class SequencePlayerTest {

    /** Counts what the sequence asks of a sound. */
    private static final class Sound implements CallbackCommand.Callback, EventCommand.EventListener {
        /**
         * Counters that the assertions read: start-sound should raise started and stop-sound
         * should raise stopped.
         */
        int started, stopped;
        public void onStart() { started++; }
        public void onStop() { stopped++; }
    }

    private static SequencePlayer player(String layout, HashMap<String, Object> targets) throws Exception {
        SequencePlayer player = new SequencePlayer(new ObjectMapper().readTree(layout));
        player.setView(new RootView(RuntimeEnvironment.getApplication(), null));
        player.setTargets(targets);
        return player;
    }

    private static ContainerView box() throws Exception {
        return ContainerView.createElement(RuntimeEnvironment.getApplication(), Element.parseElement("box",
                new ObjectMapper().readTree("{\"type\":\"container\",\"scale\":{\"x\":1,\"y\":1},\"opacity\":1}"), new LinkedList<>()), null, "", "");
    }

    /** Updates the player, as each redraw does, until it is idle. */
    private static void play(SequencePlayer player) throws InterruptedException {
        // 200 steps of at least 10 ms each cap the wait near 2 s, so a player that never goes idle
        // ends the loop instead of hanging.
        for (int i = 0; i < 200 && !player.isIdle(); i++) {
            Thread.sleep(10);
            player.update();
        }
    }

    @Test
    public void sequencesPlayToTheirEndValuesAndStopAtTheChainsEnd() throws Exception {
        HashMap<String, Object> targets = new HashMap<>();
        targets.put("snd", new Sound());
        ContainerView box = box(), box2 = box();
        targets.put("box", box);
        targets.put("box2", box2);
        SequencePlayer player = player("{\"firstSequence\":\"a\",\"sequences\":{"
                + "\"a\":{\"next\":\"b\",\"firstCommand\":\"on\",\"commands\":{"
                + "\"on\":{\"type\":\"start-sound\",\"target\":{\"id\":\"snd\"},\"next\":\"fade\"},"
                + "\"fade\":{\"type\":\"animate\",\"duration\":100,\"target\":{\"id\":\"box\"},\"start\":{\"opacity\":0},\"end\":{\"opacity\":1},\"next\":null}}},"
                + "\"b\":{\"next\":null,\"firstCommand\":\"hide\",\"commands\":{"
                + "\"hide\":{\"type\":\"animate\",\"duration\":50,\"target\":{\"id\":\"box2\"},\"start\":{\"hidden\":false},\"end\":{\"hidden\":true},\"next\":null}}},"
                + "\"unused\":{\"next\":null,\"firstCommand\":\"w\",\"commands\":{\"w\":{\"type\":\"delay\",\"duration\":10}}}}}", targets);

        // The time spent on the zero-length start-sound goes on to the fade, which ends at full opacity.
        player.playForward();
        // Playing until idle finishes sequence a only; the next playForward moves on to b.
        play(player);
        assertEquals(1f, box.getAlpha(), 0.001f);

        // hidden goes from false to true: shown at the start, hidden at the end.
        player.playForward();
        // Straight after playForward, before any update, box2 still shows its start value.
        assertEquals(View.VISIBLE, box2.getVisibility());
        play(player);
        assertEquals(View.INVISIBLE, box2.getVisibility());

        // b is the chain's last sequence; the unreached one is not played.
        assertFalse(player.playForward());
    }

    @Test
    public void rewindingStartsAndStopsNoSound() throws Exception {
        Sound sound = new Sound();
        HashMap<String, Object> targets = new HashMap<>();
        targets.put("snd", sound);
        SequencePlayer player = player("{\"firstSequence\":\"a\",\"sequences\":{\"a\":{\"next\":null,\"firstCommand\":\"wait\",\"commands\":{"
                + "\"wait\":{\"type\":\"delay\",\"duration\":50,\"next\":\"g\"},"
                + "\"g\":{\"type\":\"group\",\"duration\":50,\"children\":[\"on\",\"off\"],\"next\":null},"
                + "\"on\":{\"type\":\"start-sound\",\"target\":{\"id\":\"snd\"},\"next\":null},"
                + "\"off\":{\"type\":\"stop-sound\",\"target\":{\"id\":\"snd\"},\"next\":null}}}}}", targets);
        // Going forward, the 50 ms delay runs first, then group g runs start-sound and stop-sound
        // together.
        player.playForward();
        play(player);
        assertEquals(1, sound.started);
        assertEquals(1, sound.stopped);

        // Playing backward passes through g again but must not call onStart or onStop a second
        // time.
        player.playBackward();
        play(player);
        assertEquals(1, sound.started);
        assertEquals(1, sound.stopped);
    }
}
