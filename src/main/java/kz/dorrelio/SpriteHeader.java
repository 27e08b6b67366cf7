/*
 * Holds a sprite frame header, read from a DataReader as two 32-bit positions, two 16-bit values
 * and six 32-bit frame fields, with size derived from shift. There is also a constructor that
 * fills in defaults and a copy constructor that duplicates another header field by field.
 */
package kz.dorrelio;

import java.io.IOException;

public class SpriteHeader {

    public int index;
    public int x, y;
    public short depth;
    public short shift;
    public int size;
    public int frameWidth,
            frameHeight,
            delay,
            disposal,
            stride,
            runLength;

    public SpriteHeader(final DataReader reader, final int index) throws IOException {
        read(reader, index);
    }

    /**
     * Each read advances the reader, so this order must match the source layout; swapping two
     * lines would shift every field read after them.
     */
    protected void read(final DataReader reader, final int index) throws IOException {
        this.index = index;
        x = reader.readInt32();
        y = reader.readInt32();

        depth = reader.readInt16();
        shift = reader.readInt16();
        // Math.pow returns a double and the cast truncates it: shift 3 gives 8, a negative shift
        // gives 0 (2^-1 = 0.5), and a shift of 31 or more saturates to Integer.MAX_VALUE.
        size = (int) Math.pow(2, shift);

        frameWidth = reader.readInt32();
        frameHeight = reader.readInt32();
        delay = reader.readInt32();
        disposal = reader.readInt32();
        stride = reader.readInt32();
        runLength = reader.readInt32();
    }

    public SpriteHeader() {
        // The defaults set index to 40 and depth to 1; size is set directly to 0, not derived from
        // shift as in read, where shift 0 would give 1.
        index = 40;
        x = 0;
        y = 0;
        depth = 1;
        shift = 0;
        size = 0;
        frameWidth = 0;
        frameHeight = 0;
        delay = 0;
        disposal = 0;
        stride = 0;
        runLength = 0;
    }

    /**
     * Copies all twelve fields, including the derived size, so the copy needs no reader.
     */
    public SpriteHeader(final SpriteHeader that) {
        runLength = that.runLength;
        stride = that.stride;
        frameWidth = that.frameWidth;
        y = that.y;
        x = that.x;
        frameHeight = that.frameHeight;
        size = that.size;
        index = that.index;
        delay = that.delay;
        disposal = that.disposal;
        shift = that.shift;
        depth = that.depth;
    }
}
