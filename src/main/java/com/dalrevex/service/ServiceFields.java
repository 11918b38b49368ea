/*
 * Typed read access to a map from field names to raw bytes, decoding text with the charset given
 * at construction. The one-argument getters fail through checkState when a field is missing or
 * empty; the overloads that take a default return that default in both cases.
 */
package com.dalrevex.service;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import static com.dalrevex.utils.Checker.checkState;

public class ServiceFields {

    private final Charset charset;
    private final Map<String, byte[]> fields;

    ServiceFields(Charset charset, Map<String, byte[]> fields) {
        this.charset = charset;
        // A null map becomes an empty one, so every getter sees a missing field instead of
        // throwing NullPointerException.
        this.fields = fields == null ? new HashMap<>() : fields;
    }

    public int getAsInt(String name) {
        byte[] bytes = fields.get(name);
        checkState(bytes != null && bytes.length > 0, "The value of name [%s] was null or empty", name);
        // Parses the decoded text, so "42" gives 42 and text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(new String(bytes, charset));
    }

    public String getAsString(String name) {
        byte[] bytes = fields.get(name);
        checkState(bytes != null && bytes.length > 0, "The value of name [%s] was null or empty", name);
        return new String(bytes, charset);
    }

    public byte[] getAsBytes(String name) {
        byte[] bytes = fields.get(name);
        checkState(bytes != null && bytes.length > 0, "The value of name [%s] was null or empty", name);
        return bytes;
    }

    public String getAsString(String name, Charset charset) {
        byte[] bytes = fields.get(name);
        checkState(bytes != null && bytes.length > 0, "The value of name [%s] was null or empty", name);
        return new String(bytes, charset);
    }

    public int getAsInt(String name, int defaultValue) {
        byte[] bytes = fields.get(name);
        // Reads the bytes as a big-endian two's-complement binary number, not as text; the bytes
        // 0x01 0x00 give 256.
        return bytes != null && bytes.length > 0 ? new BigInteger(bytes).intValue() : defaultValue;
    }

    public String getAsString(String name, Charset charset, String defaultValue) {
        byte[] bytes = fields.get(name);
        return bytes != null && bytes.length > 0 ? new String(bytes, charset) : defaultValue;
    }

    public String getAsString(String name, String defaultValue) {
        byte[] bytes = fields.get(name);
        return bytes != null && bytes.length > 0 ? new String(bytes, charset) : defaultValue;
    }

    public byte[] getAsBytes(String name, byte[] defaultValue) {
        byte[] bytes = fields.get(name);
        return bytes != null && bytes.length > 0 ? bytes : defaultValue;
    }

    /**
     * Returns the backing map itself, not a copy.
     */
    public Map<String, byte[]> getFields() {
        return fields;
    }
    
    /**
     * True even when the stored value is null or empty, unlike the getters.
     */
    public boolean contain(String key) {
        return fields.containsKey(key);
    }

}
