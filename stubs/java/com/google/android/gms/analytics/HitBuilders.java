// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders: builders of hit parameter maps.
 */
public class HitBuilders {

    /** Base of the builders: custom dimensions and build. */
    static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> hit = new HashMap<>();

        HitBuilder(String hitType) {
            hit.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        public T setCustomDimension(int index, String value) {
            hit.put("&cd" + index, value);
            return (T) this;
        }

        /** setAll; null adds nothing */
        @SuppressWarnings("unchecked")
        public T setAll(Map<String, String> params) {
            if (params != null) {
                hit.putAll(params);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }
    }
}
