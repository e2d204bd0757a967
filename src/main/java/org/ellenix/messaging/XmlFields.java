package org.ellenix.messaging;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.ellenix.messagehandler.MessageHandler;

/**
 * Writes and reads message fields in the MockMessage convention: sibling elements
 * <code>&lt;key&gt;value&lt;/key&gt;</code>, no element for a null value. Strings are Base64 of
 * their UTF-8 bytes, so any character (markup, whitespace, line breaks) survives; numbers are
 * plain text, addresses as {@link MessageHandler#serializeInetAddress}, keys as
 * "algorithm:Base64", lists as one Base64 item plus "," per element. Readers keep the current
 * value when the map is null or lacks the key.
 */
public final class XmlFields {

    private XmlFields() {
    }

    /**
     * @param pairs
     *            key, value, key, value, ... (values String, Number, Boolean, InetAddress, Key or
     *            List of String)
     */
    public static String write(final Object... pairs) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            final String value = encode(pairs[i + 1]);
            if (value != null) {
                sb.append('<').append(pairs[i]).append('>').append(value).append("</").append(pairs[i])
                        .append('>');
            }
        }
        return sb.toString();
    }

    private static String encode(final Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return base64((String) value);
        } else if (value instanceof InetAddress) {
            return MessageHandler.serializeInetAddress((InetAddress) value);
        } else if (value instanceof Key) {
            final Key key = (Key) value;
            return key.getAlgorithm() + ":" + Base64.getEncoder().encodeToString(key.getEncoded());
        } else if (value instanceof List<?>) {
            final StringBuilder sb = new StringBuilder();
            for (final Object item : (List<?>) value) {
                sb.append(base64(String.valueOf(item))).append(',');
            }
            return sb.toString();
        }
        return value.toString();
    }

    private static String base64(final String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unbase64(final String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static String raw(final Map<String, String> data, final String key) {
        return data == null ? null : data.get(key);
    }

    public static String read(final Map<String, String> data, final String key, final String current) {
        final String raw = raw(data, key);
        return raw == null ? current : unbase64(raw);
    }

    public static int readInt(final Map<String, String> data, final String key, final int current) {
        final String raw = raw(data, key);
        return raw == null ? current : Integer.parseInt(raw);
    }

    public static long readLong(final Map<String, String> data, final String key, final long current) {
        final String raw = raw(data, key);
        return raw == null ? current : Long.parseLong(raw);
    }

    /** The caller's type decides Inet4Address or Inet6Address; a mismatch throws ClassCastException. */
    @SuppressWarnings("unchecked")
    public static <T extends InetAddress> T readInet(final Map<String, String> data, final String key,
            final T current) {
        final String raw = raw(data, key);
        return raw == null ? current : (T) MessageHandler.deserializeInetAddress(raw);
    }

    public static Key readKey(final Map<String, String> data, final String key, final Key current) {
        final String raw = raw(data, key);
        if (raw == null) {
            return current;
        }
        final int colon = raw.indexOf(':');
        return new SecretKeySpec(Base64.getDecoder().decode(raw.substring(colon + 1)), raw.substring(0, colon));
    }

    public static List<String> readList(final Map<String, String> data, final String key,
            final List<String> current) {
        final String raw = raw(data, key);
        if (raw == null) {
            return current;
        }
        // Every item ends with ",", so the last part after splitting is always empty.
        final String[] items = raw.split(",", -1);
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < items.length - 1; i++) {
            list.add(unbase64(items[i]));
        }
        return list;
    }
}
