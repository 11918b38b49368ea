/*
 * Tests the two message wire formats: V001Resolver and V002Resolver encode, and the static
 * MessageResolver.resolver decodes, choosing the format by the leading version tag. message builds
 * the head and body map that encode takes, and bytes joins ASCII strings and raw byte arrays into
 * expected wire bytes. The cases check the exact encoded layout, round trips that include a null
 * value, rejection of malformed input, and the length limits of each format.
 */
package com.dalrevex.message;

import com.dalrevex.error.DecodeMessageException;
import com.dalrevex.error.EncodeMessageException;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MessageResolverTest {

    private static Map<String, Map<String, byte[]>> message(Map<String, byte[]> head, Map<String, byte[]> body) {
        Map<String, Map<String, byte[]>> message = new HashMap<>();
        message.put("head", head);
        message.put("body", body);
        return message;
    }

    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // A part that is neither a String nor a byte[] fails the cast; ASCII keeps one byte
            // per character, so digit strings map straight to wire bytes.
            out.write(part instanceof String ? ((String) part).getBytes("US-ASCII") : (byte[]) part);
        }
        return out.toByteArray();
    }

    @Test
    public void bothVersionsWriteTheirWireFormAndReadBack() throws Exception {
        Map<String, byte[]> head = Collections.singletonMap("a", "xy".getBytes());
        Map<String, byte[]> body = new HashMap<>();
        body.put("pin", new byte[]{0, (byte) 0xFF, 0x30});
        // A null value encodes with length zero and decodes as an empty array, not null, as the
        // loop below checks.
        body.put("empty", null);

        byte[] v001 = new V001Resolver().encode(message(head, Collections.<String, byte[]>emptyMap()));
        // V001 layout: tag, a three-digit head field count, a three-digit name length, the name, a
        // five-digit value length, the value, then a three-digit body count of 000.
        assertArrayEquals(bytes("V001", "001", "001", "a", "00002", "xy", "000"), v001);
        byte[] v002 = new V002Resolver().encode(message(head, Collections.<String, byte[]>emptyMap()));
        // V002 carries the same fields as big-endian binary: two-byte counts and name lengths, and
        // a four-byte value length.
        assertArrayEquals(bytes("V002", new byte[]{0, 1, 0, 1}, "a", new byte[]{0, 0, 0, 2}, "xy", new byte[]{0, 0}), v002);

        for (MessageResolver resolver : new MessageResolver[]{new V001Resolver(), new V002Resolver()}) {
            // resolver reads the version tag itself, so one call decodes both formats; the body
            // bytes 0 and 0xFF must come back unchanged.
            Map<String, Map<String, byte[]>> decoded = MessageResolver.resolver(resolver.encode(message(head, body)));
            assertArrayEquals("xy".getBytes(), decoded.get("head").get("a"));
            assertArrayEquals(new byte[]{0, (byte) 0xFF, 0x30}, decoded.get("body").get("pin"));
            assertArrayEquals(new byte[0], decoded.get("body").get("empty"));
        }
    }

    @Test
    public void unknownVersionsAndTruncatedMessagesAreRejected() throws Exception {
        byte[] whole = new V002Resolver().encode(message(Collections.singletonMap("a", "xyz".getBytes()),
                Collections.<String, byte[]>emptyMap()));
        // In order: an unknown tag, input shorter than a tag, a message cut inside the head value
        // "xyz" and its body count, and a non-digit in V001's three-digit count.
        byte[][] bad = {
                "V003001".getBytes(),
                "V0".getBytes(),
                java.util.Arrays.copyOf(whole, whole.length - 3),
                bytes("V001", "0x1"),
        };
        for (byte[] message : bad) {
            try {
                MessageResolver.resolver(message);
                // Only DecodeMessageException counts as a rejection; any other exception escapes
                // and fails the test.
                fail("decoded " + new String(message));
            } catch (DecodeMessageException expected) {
                // rejected
            }
        }
    }

    @Test
    public void aFieldTooLongForItsLengthIsRejected() {
        // 100000 needs six digits, one more than V001's five-digit value length can hold, since
        // its largest value is 99999.
        Map<String, byte[]> body = Collections.singletonMap("data", new byte[100000]);
        try {
            new V001Resolver().encode(message(Collections.<String, byte[]>emptyMap(), body));
            fail("a 100000-byte value fits no 5-digit length");
        } catch (EncodeMessageException expected) {
            // rejected
        }
        StringBuilder name = new StringBuilder();
        // 65536 is one past 65535, the largest value a two-byte name length can hold.
        for (int i = 0; i < 65536; i++) {
            name.append('n');
        }
        try {
            new V002Resolver().encode(message(Collections.singletonMap(name.toString(), new byte[0]),
                    Collections.<String, byte[]>emptyMap()));
            fail("a 65536-byte name fits no 2-byte length");
        } catch (EncodeMessageException expected) {
            // rejected
        }
        // V002's four-byte value length carries the same 100000-byte value that V001 refused.
        assertEquals(100000, MessageResolver.resolver(new V002Resolver().encode(
                message(Collections.<String, byte[]>emptyMap(), body))).get("body").get("data").length);
    }
}
