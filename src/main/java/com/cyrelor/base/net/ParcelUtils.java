/*
 * Writes a String map to a Parcel as its size, followed by alternating key and value strings.
 * Reading takes them back in the same order into a HashMap.
 */
package com.cyrelor.base.net;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * Parcel helpers for String maps such as Item covers. A null map is written as size -1 and read
 * back as null.
 */
public final class ParcelUtils {

    public static void writeStringMap(Parcel dest, int flags, Map<String, String> map) {
        // The value -1 marks null, so readStringMap can tell it from an empty map, which writes 0
        // and reads back as an empty HashMap.
        dest.writeInt(map == null ? -1 : map.size());
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    public static Map<String, String> readStringMap(Parcel in) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            // The key is read before the value because Java evaluates arguments left to right,
            // which matches the write order.
            map.put(in.readString(), in.readString());
        }
        return map;
    }
}
