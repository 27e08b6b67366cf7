package kz.dorrelio;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec implements StreamCodec {
    protected final byte[] alphabet =
            {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
                    'Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d',
                    'e','f','g','h','i','j','k','l','m','n','o','p','q','r',
                    's','t','u','v','w','x','y','z','0','1','2','3','4','5',
                    '6','7','8','9','+','/'};

    protected byte padding = '='; // default padding character

    // lookup table to convert base64 chars into 6-bit values
    // array indices correspond to ascii charcode values
    protected final byte[] decodeTable = new byte[128];

    protected void initDecodeTable() {
        // initialize decoding table
        for (int i=0; i<alphabet.length; i++)
            decodeTable[alphabet[i]] = (byte)i;
    }

    /**
     * Method for constructing fully usable instances.
     */
    public Base64Codec() {
        initDecodeTable();
    }

    // === Encoding bytes into base64 string ===

    @Override
    public int encode(byte[] bytes, int offset, int len, OutputStream outputStream)
            throws IOException
    {
        int start = offset, end = offset+len;

        // full quad-triplets to encode
        int encodedBytes = 0;
        for (int i = start; i < start+(len-(len%3)); i+=3) {
            int i0 = bytes[i] & 0xff;
            int i1 = bytes[i+1] & 0xff;
            int i2 = bytes[i+2] & 0xff;

            // convert 3 bytes into 4 6-bit integers
            int b0 = (i0 >>> 2) & 0x3f;
            int b1 = ((i0 << 4) | (i1 >>> 4)) & 0x3f;
            int b2 = ((i1 << 2) | (i2 >>> 6)) & 0x3f;
            int b3 = i2 & 0x3f;

            // and map all four 0-63 values to corresponding base64 characters
            outputStream.write(alphabet[b0]);
            outputStream.write(alphabet[b1]);
            outputStream.write(alphabet[b2]);
            outputStream.write(alphabet[b3]);
            encodedBytes += 4;
        }

        // 1 or 2 bytes check.. special padding cases
        len %= 3;
        switch(len) {
            case 1: {
                int i0 = bytes[end - 1] & 0xff;
                int b0 = i0 >>> 2 & 0x3f;
                int b1 = i0 << 4 & 0x3f;
                outputStream.write(alphabet[b0]);
                outputStream.write(alphabet[b1]);
                outputStream.write(padding);
                outputStream.write(padding);
                break;
            } case 2: {
                int i0 = bytes[end-2] & 0xff;
                int i1 = bytes[end-1] & 0xff;
                int b0 = i0 >>> 2 & 0x3f;
                int b1 = ((i0 << 4) | (i1 >>> 4)) & 0x3f;
                int b2 = i1 << 2 & 0x3f;
                outputStream.write(alphabet[b0]);
                outputStream.write(alphabet[b1]);
                outputStream.write(alphabet[b2]);
                outputStream.write(padding);
                break;
            }
        }
        encodedBytes += len == 0 ? 0 : 4;
        return encodedBytes;
    }


    // === Decoding base64 string into plain text/arrays ===
    private boolean isWhitespace(char a) {
        return a=='\n' || a=='\r' || a=='\t' || a==' ';
    }

    @Override
    public int decode(byte[] source, int start, int len, OutputStream outputStream)
            throws IOException
    {
        // strip off whitespaces at the end
        // to help minimize number of checks during decoding loop
        int end = start+len;
        while (end > start && isWhitespace((char)source[end-1])) {
            end--;
        }

        int decodedBytes = 0;
        // the last quad, which may hold padding, is decoded separately
        // skip over any whitespaces (if any) before each quad
        for (int n = end - 4, i = skipWhitespace(source, start, n); i < n; i = skipWhitespace(source, i, n)) {
            byte b0 = decodeTable[source[i++]];
            i = skipWhitespace(source, i, n);
            byte b1 = decodeTable[source[i++]];
            i = skipWhitespace(source, i, n);
            byte b2 = decodeTable[source[i++]];
            i = skipWhitespace(source, i, n);
            byte b3 = decodeTable[source[i++]];

            outputStream.write((b0 << 2) | (b1 >> 4));
            outputStream.write((b1 << 4) | (b2 >> 2));
            outputStream.write((b2 << 6) | b3);
            decodedBytes += 3;
        }

        // take care of last quad of bytes
        decodedBytes += decodeLastQuad(outputStream,
                (char)source[end - 4], (char)source[end - 3],
                (char)source[end - 2], (char)source[end - 1]);

        return decodedBytes;
    }

    private int skipWhitespace(byte[] source, int i, int n) {
        // skip whitespace characters if they appear at specified index
        while (i < n && isWhitespace((char)source[i])) i++;
        return i;
    }

    @Override
    public int decode(String base64, OutputStream outputStream)
            throws IOException {

        // first lets attempt to strip-off whitespaces (if any)
        int end = base64.length();
        while (end > 0 && isWhitespace(base64.charAt(end-1))) {
            end--;
        }

        int decodedBytes = 0;
        // the last quad, which may hold padding, is decoded separately
        // skip over any whitespaces (if any) before each quad
        for (int n = end - 4, i = skipWhitespace(base64, 0, n); i < n; i = skipWhitespace(base64, i, n)) {
            byte b0 = decodeTable[base64.charAt(i++)];
            i = skipWhitespace(base64, i, n);
            byte b1 = decodeTable[base64.charAt(i++)];
            i = skipWhitespace(base64, i, n);
            byte b2 = decodeTable[base64.charAt(i++)];
            i = skipWhitespace(base64, i, n);
            byte b3 = decodeTable[base64.charAt(i++)];

            outputStream.write((b0 << 2) | (b1 >> 4));
            outputStream.write((b1 << 4) | (b2 >> 2));
            outputStream.write((b2 << 6) | b3);
            decodedBytes += 3;
        }
        // take care of last quad of bytes

        decodedBytes += decodeLastQuad(outputStream,
                base64.charAt(end - 4), base64.charAt(end - 3),
                base64.charAt(end - 2), base64.charAt(end - 1));

        return decodedBytes;
    }

    private int decodeLastQuad(OutputStream output, char c0, char c1, char c2, char c3) throws IOException {
        if (c2 == padding) {
            // check for last 1 byte
            output.write(decodeTable[c0] << 2 | decodeTable[c1] >> 4);
            return 1;
        }
        if (c3 == padding) {
            // last 2 bytes!
            byte v0 = decodeTable[c0];
            byte v1 = decodeTable[c1];
            byte v2 = decodeTable[c2];

            output.write((v0 << 2) | (v1 >> 4));
            output.write((v1 << 4) | (v2 >> 2));
            return 2;
        } else {
            // last quad all set!
            byte v0 = decodeTable[c0];
            byte v1 = decodeTable[c1];
            byte v2 = decodeTable[c2];
            byte v3 = decodeTable[c3];

            output.write((v0 << 2) | (v1 >> 4));
            output.write((v1 << 4) | (v2 >> 2));
            output.write((v2 << 6) | v3);
        }
        return 3;
    }

    private int skipWhitespace(String base64, int i, int n) {
        // skip whitespace characters if they appear at specified index
        while (i < n && isWhitespace(base64.charAt(i))) i++;
        return i;
    }

}
