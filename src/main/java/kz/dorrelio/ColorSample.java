/*
 * Holds one RGBA colour as four int channels, which are read from a reader as unsigned bytes (each
 * 0 to 255), zeroed, or passed in directly.
 */
package kz.dorrelio;

import java.io.IOException;

public class ColorSample {

    public int red;
    public int green;
    public int blue;
    public int alpha;
    public static boolean flag;

    public ColorSample(final DataReader reader) throws IOException {
        red = reader.readUnsignedByte();
        green = reader.readUnsignedByte();
        blue = reader.readUnsignedByte();
        alpha = reader.readUnsignedByte();
    }

    public ColorSample() {
        red = 0;
        green = 0;
        blue = 0;
        alpha = 0;
    }

    /**
     * The parameters come in blue, green, red, alpha order, which differs from the field order, so
     * callers must pass blue first.
     */
    public ColorSample(final int blue, final int green, final int red, final int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
