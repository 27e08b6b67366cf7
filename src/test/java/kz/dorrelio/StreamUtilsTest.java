/*
 * Checks that StreamUtils.readAllBytes returns all 5000 bytes of a stream in order, with values
 * cycling 0 to 255 so that negative Java bytes are included.
 */
package kz.dorrelio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class StreamUtilsTest {

    @Test
    void readAllBytesReadsToTheEnd() throws Exception {
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i; // holds 0xFF, which read() gives as 255
        assertArrayEquals(bytes, StreamUtils.readAllBytes(new ByteArrayInputStream(bytes)));
    }
}
