/*
 * Animates one target's view or sound properties over the life of a timed command. The constructor
 * reads a target id, an easing type and matching start and end values from the JSON moment, and it
 * turns each known property into an AnimateProperty that interpolates linearly between its two
 * values. On each advance, while TimedCommand reports the command still running, elapsed/duration
 * goes through the chosen Easing and every property is applied to the target looked up in the
 * player's targets map. Reset and complete apply raw progress 0 and 1, so the target lands on its
 * start or end values whenever playback enters or leaves the command in either direction.
 */
package com.cyrelor.base.playback;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class AnimateCommand extends TimedCommand {

    private static final String TAG = "Animate";

    /**
     * Key into the player's targets map; a moment without a target id yields "".
     */
    public final String targetId;
    /**
     * Built once in the constructor; the order follows HashMap iteration over the start keys, not
     * the JSON order.
     */
    public final AnimateProperty[] properties;
    /**
     * Stateless singleton shared by every command that uses the same easing type.
     */
    public final Easing easing;

    /**
     * Keeps start and delta rather than the end value, so apply is one multiply-add: start 20, end
     * 80 and progress 0.25 give 20 + 0.25 * 60 = 35. Progress outside 0..1, as back and elastic
     * easings produce, overshoots past start or end in the same way.
     */
    public static abstract class AnimateProperty {

        protected final float start;
        protected final float delta;

        protected AnimateProperty(float start, float end) {
            this.start = start;
            this.delta = end - start;
        }

        /**
         * The target is an Object because the player's map holds both container views and sound
         * players; each subclass casts it to the type whose setter it calls, and a target of the
         * wrong type throws ClassCastException.
         */
        public abstract void apply(Object target, float progress);
    }

    private static final class TranslateXProperty extends AnimateProperty {
        TranslateXProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float progress) {
            ((ContainerView)target).setTranslationX(start + (progress * delta));
        }
    }

    private static final class TranslateYProperty extends AnimateProperty {
        TranslateYProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float progress) {
            ((ContainerView)target).setTranslationY(start + (progress * delta));
        }
    }

    private static final class OpacityProperty extends AnimateProperty {

        protected OpacityProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float progress) {
            ((ContainerView)target).setAlpha(start + (progress * delta));
        }
    }

    private static final class ScaleXProperty extends AnimateProperty {

        protected ScaleXProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float progress) {
            ((ContainerView)target).setScaleX(start + (progress * delta));
        }
    }

    private static final class ScaleYProperty extends AnimateProperty {

        protected ScaleYProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float progress) {
            ((ContainerView)target).setScaleY(start + (progress * delta));
        }
    }

    private static final class RotationProperty extends AnimateProperty {

        protected RotationProperty(float start, float end) {
            super(start, end);
        }

        @SuppressLint("NewApi")
        @Override
        public void apply(Object target, float progress) {
            ((ContainerView)target).setRotation(start + (progress * delta));
        }
    }

    /**
     * Casts to SoundPlayer, so a "volume" property must name a sound player as its target.
     */
    private static final class VolumeProperty extends AnimateProperty {

        protected VolumeProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(Object target, float progress) {
            ((SoundPlayer)target).setVolume(start + (progress * delta));
        }
    }

    /**
     * Only progress of exactly 0 or 1 changes visibility, to the start or end value: a nonzero
     * value hides the target and 0 shows it. Progress in between leaves visibility unchanged.
     */
    private static final class HiddenProperty extends AnimateProperty {

        protected HiddenProperty(float start, float end) {
            super(start, end);
        }
        @Override
        public void apply(Object target, float progress) {
            // The exact float tests match because reset and complete pass the literals 0f and 1f
            // unchanged by easing.
            if (progress == 0.0f || progress == 1.0f) {
                ((ContainerView)target).setVisibility(start + progress * delta != 0f ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Maps linear progress in 0..1 to shaped progress, which some easings push slightly below 0 or
     * above 1 before the end.
     */
    private interface Easing {
        float ease(float progress);
    }

    public static final class QuinticInOut implements Easing {
        public static final QuinticInOut INSTANCE = new QuinticInOut();

        /**
         * At 0.25 the first half gives 16 * 0.25^5 = 0.015625; at 0.5 the second half gives 0.5 *
         * (-1)^5 + 1 = 0.5, so the halves meet in the middle.
         */
        public float ease(float progress) {
            if (progress < 0.5f) {
                return 16.0f * progress * progress * progress * progress * progress;
            } else {
                return 0.5f * (progress * 2.0f - 2.0f) * (progress * 2.0f - 2.0f) * (progress * 2.0f - 2.0f) * (progress * 2.0f - 2.0f) * (progress * 2.0f - 2.0f) + 1.0f;
            }
        }
    }

    private static final class QuinticOut implements Easing {
        static final QuinticOut INSTANCE = new QuinticOut();

        public float ease(float progress) {
            // A mirrored quintic: at 0.5 it gives (-0.5)^5 + 1 = 0.96875, so most of the change
            // happens early.
            return (progress - 1.0f) * (progress - 1.0f) * (progress - 1.0f) * (progress - 1.0f) * (progress - 1.0f) + 1.0f;
        }
    }

    private static final class QuinticIn implements Easing {
        static final QuinticIn INSTANCE = new QuinticIn();

        public float ease(float progress) {
            // At 0.5 this gives 0.03125, so most of the change happens late.
            return progress * progress * progress * progress * progress;
        }
    }

    private static final class QuadraticInOut implements Easing {
        static final QuadraticInOut INSTANCE = new QuadraticInOut();

        public float ease(float progress) {
            // Both halves give 0.5 at 0.5; at 0.75 the second half gives -1.125 + 3 - 1 = 0.875.
            if (progress < 0.5f) return 2.0f * progress * progress;
            return (-2.0f * progress * progress) + (4.0f * progress) - 1.0f;
        }
    }

    private static final class QuadraticOut implements Easing {
        static final QuadraticOut INSTANCE = new QuadraticOut();

        public float ease(float progress) {
            // Equals progress * (2 - progress), so 0.5 gives 0.75.
            return -progress * (progress - 2.0f);
        }
    }

    private static final class QuadraticIn implements Easing {
        static final QuadraticIn INSTANCE = new QuadraticIn();

        public float ease(float progress) {
            return progress * progress;
        }
    }

    private static final class Linear implements Easing {
        static final Linear INSTANCE = new Linear();

        public float ease(float progress) {
            return progress;
        }
    }

    private static final class ElasticInOut implements Easing {
        static final ElasticInOut INSTANCE = new ElasticInOut();
        /**
         * With s = period / 4, the sine argument at the half-way point is -pi/2, so both halves
         * reach exactly 0.5 there.
         */
        public static final double DEFAULT_PERIOD = 0.3 * 1.5;

        public float ease(float progress) {
            final double s;

            // The exact endpoint returns pin 0 and 1 to their values.
            if (progress == 0) {
                return 0;
            }

            if (progress == 1) {
                return 1;
            }

            // After doubling and subtracting 1, the first half runs from -1 to 0 with growing
            // amplitude 2^(10p), and the second half runs from 0 to 1 with decaying amplitude
            // 2^(-10p).
            progress *= 2;
            if (progress < 1) {
                s = DEFAULT_PERIOD / 4.0;
                progress -= 1.0f;
                return (float)(-0.5f * Math.pow(2.0f, 10.0f * progress) * Math.sin((progress - s) * (2.0f * Math.PI) / DEFAULT_PERIOD));
            } else {
                s = DEFAULT_PERIOD / 4.0;
                progress -= 1.0f;
                return (float)(Math.pow(2.0f, -10.0f * progress) * Math.sin((progress - s) * (2.0f * Math.PI) / DEFAULT_PERIOD) * 0.5f + 1.0f);
            }
        }
    }

    private static final class ElasticOut implements Easing {
        static final ElasticOut INSTANCE = new ElasticOut();
        public static final double DEFAULT_PERIOD = 0.3;

        public float ease(float progress) {

            final double s;

            if (progress == 0) {
                return 0;
            }

            // The formula alone gives about 1.0005 at progress 1, so the endpoint is returned
            // directly to land on exactly 1.
            if (progress == 1) {
                return 1;
            }

            s = DEFAULT_PERIOD / 4.0;
            return (float)(Math.pow(2.0f, -10.0f * progress) * Math.sin((progress - s) * (2.0f * Math.PI) / DEFAULT_PERIOD) + 1.0f);
        }
    }

    private static final class ElasticIn implements Easing {
        static final ElasticIn INSTANCE = new ElasticIn();
        public static final double DEFAULT_PERIOD = 0.3;

        public float ease(float progress) {
            final double s;

            // The formula alone gives about -0.0005 at progress 0, so the endpoint is returned
            // directly to start at exactly 0.
            if (progress == 0) {
                return 0;
            }

            if (progress == 1) {
                return 1;
            }

            s = DEFAULT_PERIOD / 4.0;
            // Shifting by -1 makes the amplitude 2^(10(p-1)) grow toward 1 as progress reaches 1,
            // mirroring ElasticOut.
            progress -= 1.0f;
            return (float)-(Math.pow(2.0f, 10.0f * progress) * Math.sin((progress - s) * (2.0f * Math.PI) / DEFAULT_PERIOD));
        }
    }

    /**
     * super.ease is bounce-out; the first half plays it reversed, and each half is
     * squeezed into half the time.
     */
    private static final class BounceInOut extends BounceOut {
        static final BounceInOut INSTANCE = new BounceInOut();

        public float ease(float progress) {
            if (progress < 0.5f) {
                return (1.0f - super.ease(1.0f - progress * 2.0f)) * 0.5f;
            }

            return super.ease(progress * 2.0f - 1.0f) * 0.5f + 0.5f;
        }
    }

    private static class BounceOut implements Easing {
        static final BounceOut INSTANCE = new BounceOut();

        public float ease(float progress) {
            // Four parabolic arcs: the first rises from 0 to 1 at 4/11, and each later arc dips
            // and comes back so the curve touches 1 again at 8/11, near 9/10 and at 1. For
            // example, 0.2 gives 121 * 0.04 / 16 = 0.3025.
            if (progress < 4f / 11.0f) {
                return (121.0f * progress * progress) / 16.0f;
            } else if (progress < 8.0f / 11.0f) {
                return (363.0f / 40.0f * progress * progress) - (99.0f / 10.0f * progress) + 17.0f / 5.0f;
            } else if (progress < 9.0 / 10.0) {
                return (4356.0f / 361.0f * progress * progress) - (35442.0f / 1805.0f * progress) + 16061.0f / 1805.0f;
            } else {
                return (54.0f / 5.0f * progress * progress) - (513.0f / 25.0f * progress) + 268.0f / 25.0f;
            }
        }
    }

    private static final class BounceIn extends BounceOut {
        static final BounceIn INSTANCE = new BounceIn();

        public float ease(float progress) {
            // Mirrors bounce-out in time and value, so the bounces come at the start: 0.2 gives 1
            // - ease(0.8).
            return 1f - super.ease(1.0f - progress);
        }
    }

    private static final class BackInOut implements Easing {

        static final BackInOut INSTANCE = new BackInOut();
        /**
         * About 2.5949, used in place of the 1.70158 in BackIn and BackOut.
         */
        private static final float amount = 1.70158f * 1.525f;

        public float ease(float progress) {
            // progress is doubled in place; in the second branch, (progress -= 2) is evaluated
            // before the rest of the product, so every factor sees 2p - 2. At progress 1 that is
            // 0, giving 0.5 * 2 = 1.
            if ((progress *= 2) < 1) {
                return 0.5f * (progress * progress * ((amount + 1) * progress - amount));
            }
            return 0.5f * ((progress -= 2) * progress * ((amount + 1) * progress + amount) + 2);
        }
    }

    private static final class BackOut implements Easing {

        static final BackOut INSTANCE = new BackOut();

        public float ease(float progress) {
            // Goes past 1 before settling: 0.8 gives 0.04 * (-0.540316 + 1.70158) + 1 = 1.04645.
            return (progress - 1) * (progress - 1) * ((1.70158f + 1) * (progress - 1) + 1.70158f) + 1;
        }
    }

    private static final class BackIn implements Easing {

        static final BackIn INSTANCE = new BackIn();

        public float ease(float progress) {
            // Dips below 0 first: 0.2 gives 0.04 * (0.540316 - 1.70158) = -0.04645.
            return progress * progress * ((1.70158f + 1) * progress - 1.70158f);
        }
    }

    public AnimateCommand(String id, JsonNode moment) {
        super(id, moment);

        targetId = moment.path("target").path("id").asText();

        final String easingType = moment.path("easing").path("type").asText();
        // A missing easing node reads as "" and gets linear; any unrecognized name is logged and
        // also falls back to linear.
        switch (easingType) {

            case "linear":
            case "":
                easing = Linear.INSTANCE;
                break;

            case "quadratic-in":
                easing = QuadraticIn.INSTANCE;
                break;

            case "quadratic-out":
                easing = QuadraticOut.INSTANCE;
                break;

            case "quadratic-in-out":
                easing = QuadraticInOut.INSTANCE;
                break;

            case "quintic-in":
                easing = QuinticIn.INSTANCE;
                break;

            case "quintic-out":
                easing = QuinticOut.INSTANCE;
                break;

            case "quintic-in-out":
                easing = QuinticInOut.INSTANCE;
                break;

            case "back-in":
                easing = BackIn.INSTANCE;
                break;

            case "back-out":
                easing = BackOut.INSTANCE;
                break;

            case "back-in-out":
                easing = BackInOut.INSTANCE;
                break;

            case "bounce-in":
                easing = BounceIn.INSTANCE;
                break;

            case "bounce-out":
                easing = BounceOut.INSTANCE;
                break;

            case "bounce-in-out":
                easing = BounceInOut.INSTANCE;
                break;

            case "elastic-in":
                easing = ElasticIn.INSTANCE;
                break;

            case "elastic-out":
                easing = ElasticOut.INSTANCE;
                break;

            case "elastic-in-out":
                easing = ElasticInOut.INSTANCE;
                break;

            default: {
                Log.w(TAG, "unrecognized easing=" + easingType);
                easing = Linear.INSTANCE;
                break;
            }
        }

        // Collect starting property values.

        final HashMap<String, Float> start = new HashMap<>();
        // A missing "start" node yields no fields. Only scalar values are kept, and values that do
        // not read as numbers become 0.0.
        for (final Iterator<Map.Entry<String, JsonNode>> it = moment.path("start").fields();
             it.hasNext(); ) {
            final Map.Entry<String, JsonNode> entry = it.next();
            final JsonNode value = entry.getValue();
            if (value.isValueNode()) {
                float v = (float)value.asDouble(0.0);
                start.put(entry.getKey(), v);
            }
        }

        // Collect ending property values.

        final HashMap<String, Float> end = new HashMap<>();
        // Keys that appear only in "end" are collected but never used, because properties are
        // built from the start keys.
        for (final Iterator<Map.Entry<String, JsonNode>> it = moment.path("end").fields();
             it.hasNext(); ) {
            final Map.Entry<String, JsonNode> entry = it.next();
            final JsonNode value = entry.getValue();
            if (value.isValueNode()) {
                float v = (float)value.asDouble(0.0);
                end.put(entry.getKey(), v);
            }
        }

        // Create AnimateProperty objects.

        final LinkedList<AnimateProperty> props = new LinkedList<>();
        for (Map.Entry<String, Float> entry : start.entrySet()){
            String propType = entry.getKey();
            float startV = entry.getValue();
            // The end value is unboxed to float, so a start key with no matching end value makes
            // the constructor throw NullPointerException.
            float endV = end.get(propType);

            // Unrecognized property names are logged and dropped, so properties can be shorter
            // than the start map.
            switch (propType) {
                case "opacity":
                    props.add(new OpacityProperty(startV, endV));
                    break;

                case "scale.x":
                    props.add(new ScaleXProperty(startV, endV));
                    break;

                case "scale.y":
                    props.add(new ScaleYProperty(startV, endV));
                    break;

                case "rotation.z":
                    props.add(new RotationProperty(startV, endV));
                    break;

                case "offset.x":
                    props.add(new TranslateXProperty(startV, endV));
                    break;

                case "offset.y":
                    props.add(new TranslateYProperty(startV, endV));
                    break;

                case "volume":
                    props.add(new VolumeProperty(startV, endV));
                    break;

                case "hidden":
                    props.add(new HiddenProperty(startV, endV));
                    break;

                default: {
                    Log.w(TAG, "unrecognized property=" + propType);
                    break;
                }
            }
        }

        // Copied into an array so advance and the endpoint methods loop without an iterator.
        properties = new AnimateProperty[props.size()];
        props.toArray(properties);
    }

    @Override
    public long advance(SequencePlayer player, long delta, boolean forward) {
        // When the command finishes or rewinds, super.advance calls complete or reset, which
        // resolve to this class's overrides and apply progress 1 or 0. Only the in-progress case
        // needs interpolating here.
        final long remainder = super.advance(player, delta, forward);
        if (remainder == Long.MAX_VALUE) {
            final Object target = player.targets.get(targetId);
            // TimedCommand returns MAX_VALUE only when 0 < elapsed < duration, so duration is
            // never 0 here and the raw ratio lies strictly between 0 and 1. For example, 250 /
            // 1000 gives 0.25, which QuadraticIn turns into 0.0625.
            final float progress = easing.ease((float)elapsed / duration);
            for (int i = 0; i < properties.length; ++i) {
                properties[i].apply(target, progress);
            }
        }
        return remainder;
    }

    @Override
    protected void reset(SequencePlayer player, boolean forward) {
        // Properties get raw 0 before super.reset zeroes elapsed, so the target shows its start
        // values.
        final Object target = player.targets.get(targetId);
        for (int i = 0; i < properties.length; ++i) {
            properties[i].apply(target, 0.0f);
        }
        super.reset(player, forward);
    }

    @Override
    protected void complete(SequencePlayer player, boolean forward) {
        // Raw 1 bypasses easing, so overshooting easings still end exactly on the end values.
        final Object target = player.targets.get(targetId);
        for (int i = 0; i < properties.length; ++i) {
            properties[i].apply(target, 1.0f);
        }
        super.complete(player, forward);
    }
}
