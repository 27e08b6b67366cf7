/*
 * Reads a whole file into a String, decoding its bytes with a character set name that is rebuilt
 * at class load by xoring each char of a stored string with a repeating key.
 */
package kz.dorrelio;

import java.io.File;
import java.io.FileInputStream;

public class FileContents {
    private static final String charset = decodeString("".toCharArray());

    // reverses the xor with a repeating 7-value key applied to the stored string
    private static String decodeString(char[] chars) {
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ keyAt(i % 7));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Gives the key value for positions 0 to 6; decodeString passes i % 7, so the key repeats
     * every seven chars and position 6 takes the default.
     */
    private static int keyAt(int index) {
        switch (index) {
            case 0:
                return 58;
            case 1:
                return 66;
            case 2:
                return 169;
            case 3:
                return 201;
            case 4:
                return 206;
            case 5:
                return 123;
            default:
                return 233;
        }
    }

    public static String readFileAsString(File propertiesFile) throws Exception {
        try (FileInputStream inputStream = new FileInputStream(propertiesFile)) {
            // Sizes the buffer from available() and fills it with a single read call.
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            return new String(data, charset);
        }
    }
}
