/*
 * Holds two static helpers: one makes a possibly null list safe to iterate, the other parses a
 * work description with Gson.
 */
package com.cyrelor.base.core.util;

import com.cyrelor.base.net.models.Work;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for collections and work data.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** The list itself, or an empty list for null, so it can be iterated directly. */
    public static <T> List<T> orEmpty(List<T> list) {
        // The empty list is immutable, so callers must not add to the result for null input.
        return list != null ? list : Collections.<T>emptyList();
    }

    /** Parses a work.json stream; the stream is left open. */
    public static Work readWork(InputStream in) {
        // The stream is decoded as UTF-8 whatever the platform charset, and a new Gson is built on
        // each call.
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Work.class);
    }
}
