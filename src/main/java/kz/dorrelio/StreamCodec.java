/*
 * Codec contract: each method writes its output bytes to the given stream and returns how many
 * bytes it wrote.
 */
package kz.dorrelio;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamCodec {
    int encode(byte[] bytes, int offset, int len, OutputStream outputStream) throws IOException;
    int decode(byte[] bytes, int start, int len, OutputStream outputStream) throws IOException;
    int decode(String str, OutputStream outputStream) throws IOException;
}
