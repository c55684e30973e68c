// Stand-in for Google Play services, which can't be had here (see README).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders (obfuscated name b): builders of hit parameter maps.
 */
public class b {

    /** Base of the builders: custom dimensions and build. */
    static class Builder<T extends Builder<T>> {
        final Map<String, String> hit = new HashMap<>();

        Builder(String hitType) {
            hit.put("&t", hitType);
        }

        /** setCustomDimension */
        @SuppressWarnings("unchecked")
        public T a(int index, String value) {
            hit.put("&cd" + index, value);
            return (T) this;
        }

        /** build */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    /** ScreenViewBuilder (obfuscated name c). */
    public static class c extends Builder<c> {
        public c() {
            super("screenview");
        }
    }

    /** EventBuilder (obfuscated name a_2). */
    public static class a_2 extends Builder<a_2> {
        public a_2() {
            super("event");
        }

        /** setCategory */
        public a_2 a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** setAction */
        public a_2 b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** setAll; null adds nothing */
        public a_2 a(Map<String, String> params) {
            if (params != null) {
                hit.putAll(params);
            }
            return this;
        }
    }
}
