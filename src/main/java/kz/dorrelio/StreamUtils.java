/*
 * Copies an input stream one byte at a time into an in-memory buffer until read returns -1 at end
 * of stream, then returns those bytes.
 */
package kz.dorrelio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readAllBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int nextByte;

        while ((nextByte = inputStream.read()) != -1) {
            baos.write(nextByte);
        }

        return baos.toByteArray();
    }
}
