package kz.dorrelio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readAllBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;

        while ((bytesRead = inputStream.read()) != -1) {
            baos.write(bytesRead);
        }

        return baos.toByteArray();
    }
}
