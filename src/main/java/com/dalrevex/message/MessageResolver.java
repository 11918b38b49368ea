/*
 * Encodes and decodes the versioned head and body messages; subclasses supply only the three
 * widths and how a number is written in them. resolver reads the 4-byte tag and picks the subclass
 * that decodes, while encode is called on a chosen subclass instance. decode walks the bytes with
 * one shared offset, section by section, and take checks bounds at each step, so a message that
 * ends early throws DecodeMessageException.
 */
package com.dalrevex.message;

import com.dalrevex.error.DecodeMessageException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The message format: a 4-byte version tag ("V001" or "V002"), then the head section, then the
 * body section. A section is a field count, then per field: name length, name, value length,
 * value. The version decides how the count and the lengths are written; values are raw bytes.
 */
public abstract class MessageResolver {

    private static final Charset NAME_CHARSET = Charset.forName("UTF-8");
    /**
     * Sections are always written and read in this order, and a message holds both even when one
     * is empty.
     */
    private static final String[] SECTIONS = {"head", "body"};

    private final String tag;
    private final int countWidth, nameWidth, valueWidth;

    MessageResolver(String tag, int countWidth, int nameWidth, int valueWidth) {
        this.tag = tag;
        this.countWidth = countWidth;
        this.nameWidth = nameWidth;
        this.valueWidth = valueWidth;
    }

    /**
     * Writes value in width bytes; throws EncodeMessageException when it does not fit.
     */
    abstract byte[] encodeNumber(long value, int width);

    abstract long decodeNumber(byte[] bytes);

    /**
     * Decodes a message of either version into {"head": fields, "body": fields}.
     */
    public static Map<String, Map<String, byte[]>> resolver(byte[] message) {
        if (message == null || message.length < 4) {
            throw new DecodeMessageException("The message is too short to hold a version.");
        }
        String tag = new String(message, 0, 4, NAME_CHARSET);
        MessageResolver resolver;
        if (V001Resolver.TAG.equals(tag)) {
            resolver = new V001Resolver();
        } else if (V002Resolver.TAG.equals(tag)) {
            resolver = new V002Resolver();
        } else {
            throw new DecodeMessageException("Unknown message version: " + tag);
        }
        return resolver.decode(message);
    }

    public byte[] encode(Map<String, Map<String, byte[]>> message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exactly 4 tag bytes, matching the 4 that resolver reads.
        out.write(tag.getBytes(NAME_CHARSET), 0, 4);
        for (String section : SECTIONS) {
            Map<String, byte[]> fields = message.get(section);
            if (fields == null) {
                // A missing section is written with count 0, so the decoder still finds both
                // counts.
                fields = new HashMap<String, byte[]>();
            }
            write(out, encodeNumber(fields.size(), countWidth));
            // Fields go out in the map's iteration order; decode keeps wire order in a
            // LinkedHashMap, but a HashMap given to encode has no fixed order.
            for (Map.Entry<String, byte[]> field : fields.entrySet()) {
                byte[] name = field.getKey().getBytes(NAME_CHARSET);
                // A null value is sent with length 0 and decodes as an empty array, not null.
                byte[] value = field.getValue() == null ? new byte[0] : field.getValue();
                write(out, encodeNumber(name.length, nameWidth));
                write(out, name);
                write(out, encodeNumber(value.length, valueWidth));
                write(out, value);
            }
        }
        return out.toByteArray();
    }

    Map<String, Map<String, byte[]>> decode(byte[] message) {
        Map<String, Map<String, byte[]>> result = new HashMap<String, Map<String, byte[]>>();
        // A one-element array lets take advance the position it shares with this loop.
        int[] offset = {4};
        for (String section : SECTIONS) {
            Map<String, byte[]> fields = new LinkedHashMap<String, byte[]>();
            long count = decodeNumber(take(message, offset, countWidth));
            for (long i = 0; i < count; i++) {
                // Read in order: name length, name, value length, value; a name repeated in one
                // section keeps its last value.
                byte[] name = take(message, offset, (int) decodeNumber(take(message, offset, nameWidth)));
                long valueLength = decodeNumber(take(message, offset, valueWidth));
                fields.put(new String(name, NAME_CHARSET), take(message, offset, (int) Math.min(valueLength, Integer.MAX_VALUE)));
            }
            result.put(section, fields);
        }
        return result;
    }

    private static byte[] take(byte[] message, int[] offset, int length) {
        // Checked before copying, so a length that runs past the end throws DecodeMessageException
        // instead of an index error.
        if (length < 0 || offset[0] + length > message.length) {
            throw new DecodeMessageException("The message is truncated.");
        }
        byte[] part = Arrays.copyOfRange(message, offset[0], offset[0] + length);
        offset[0] += length;
        return part;
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
