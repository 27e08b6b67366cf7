/*
 * Checks Base64Codec, used through StreamCodec, against java.util.Base64. The encoded text must
 * match the JDK's, and it must decode back to the input both from a String and from a byte range.
 * Each decode returns the number of bytes written. A second test shows that whitespace is skipped
 * when decoding.
 */
package kz.dorrelio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class Base64CodecTest {

    private final StreamCodec codec = new Base64Codec();

    @Test
    void encodesAndDecodesWithEachPadding() throws Exception {
        // 0xFB 0xFF 0x10 encodes as "+/8Q", which reaches the last two characters of the alphabet.
        // The bytes from 0x80 up are negative as Java bytes.
        byte[] data = {(byte) 0xFB, (byte) 0xFF, 0x10, (byte) 0x80, 0x7F, 0x00};
        for (int len = 4; len <= 6; len++) { // 1, 2 and 0 bytes over a whole triplet
            byte[] bytes = Arrays.copyOf(data, len);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            codec.encode(bytes, 0, len, encoded);
            assertEquals(Base64.getEncoder().encodeToString(bytes), encoded.toString(StandardCharsets.US_ASCII));

            ByteArrayOutputStream fromString = new ByteArrayOutputStream();
            assertEquals(len, codec.decode(encoded.toString(StandardCharsets.US_ASCII), fromString));
            assertArrayEquals(bytes, fromString.toByteArray());
            ByteArrayOutputStream fromBytes = new ByteArrayOutputStream();
            assertEquals(len, codec.decode(encoded.toByteArray(), 0, encoded.size(), fromBytes));
            assertArrayEquals(bytes, fromBytes.toByteArray());
        }
    }

    @Test
    void decodeSkipsWhitespace() throws Exception {
        // Whitespace falls both between groups and inside one ("TW Fu"). The three groups decode
        // to "Man", "Man" and "M".
        String text = "TWFu\r\nTW Fu\tTQ==\n";
        ByteArrayOutputStream fromString = new ByteArrayOutputStream();
        codec.decode(text, fromString);
        assertEquals("ManManM", fromString.toString(StandardCharsets.US_ASCII));
        ByteArrayOutputStream fromBytes = new ByteArrayOutputStream();
        codec.decode(text.getBytes(StandardCharsets.US_ASCII), 0, text.length(), fromBytes);
        assertEquals("ManManM", fromBytes.toString(StandardCharsets.US_ASCII));
    }
}
