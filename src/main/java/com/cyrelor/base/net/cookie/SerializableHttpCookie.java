/*
 * encode writes the cookie's fields in a fixed order to an ObjectOutputStream and spells the bytes
 * as lowercase hex, two digits per byte. decode parses the hex back into bytes and reads the
 * fields in exactly the same order into a new HttpCookie. The two orders must stay in step: adding
 * or moving a field changes the format, and strings already stored by PersistentCookieStore would
 * then fail to decode. Both methods return null instead of throwing on stream errors.
 */
package com.cyrelor.base.net.cookie;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;

/**
 * Turns an HttpCookie into a hex string for PersistentCookieStore and back. The cookie's fields
 * are written with Java serialization, since HttpCookie itself is not Serializable.
 */
public class SerializableHttpCookie {

    private static final String TAG = "SerializableHttpCookie";

    public String encode(HttpCookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes its buffer into bytes before
        // toByteArray is read below.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(cookie.getName());
            out.writeObject(cookie.getValue());
            out.writeObject(cookie.getComment());
            out.writeObject(cookie.getCommentURL());
            out.writeObject(cookie.getDomain());
            // maxAge is written as a long, version as an int and the two flags as booleans, so
            // decode must use the matching read calls in the same places.
            out.writeLong(cookie.getMaxAge());
            out.writeObject(cookie.getPath());
            out.writeObject(cookie.getPortlist());
            out.writeInt(cookie.getVersion());
            out.writeBoolean(cookie.getSecure());
            out.writeBoolean(cookie.getDiscard());
        } catch (IOException e) {
            Log.w(TAG, "encode failed", e);
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            // Masking with 0xff keeps negative bytes to two digits: byte -1 becomes ff rather than
            // ffffffff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public HttpCookie decode(String encoded) {
        // Two hex digits make one byte; with an odd length, integer division drops the trailing
        // digit.
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Radix 16 turns the pair "ff" into 255, which the cast turns back into byte -1.
            bytes[i] = (byte) Integer.parseInt(encoded.substring(2 * i, 2 * i + 2), 16);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The name is read before the value, matching encode, because arguments are evaluated
            // left to right.
            HttpCookie cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
            cookie.setComment((String) in.readObject());
            cookie.setCommentURL((String) in.readObject());
            cookie.setDomain((String) in.readObject());
            cookie.setMaxAge(in.readLong());
            cookie.setPath((String) in.readObject());
            cookie.setPortlist((String) in.readObject());
            cookie.setVersion(in.readInt());
            cookie.setSecure(in.readBoolean());
            cookie.setDiscard(in.readBoolean());
            return cookie;
        } catch (IOException | ClassNotFoundException e) {
            Log.w(TAG, "decode failed", e);
            return null;
        }
    }
}
