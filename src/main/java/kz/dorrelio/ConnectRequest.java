/*
 * Builds a message from exactly three arguments, parsing them in order into a header, status and
 * payload, and writes the same three parts back out in that order as a packet.
 */
package kz.dorrelio;

public class ConnectRequest extends BaseMessage {
    
    public ConnectRequest(MessageArgs args) {
        // Any other count fails before any field is set, using the message prepared in the static
        // block.
        if (args.size() != 3)
            throw new IllegalArgumentException(errorMessage);
        header = Header.from(args.get(0));
        status = Status.from(args.get(1));
        payload = Payload.from(args.get(2));
    }
    
    @Override
    public Packet toPacket() {
        PacketBuilder builder = new PacketBuilder();
        builder.add(header);
        builder.add(status);
        builder.add(payload);
        // Adding the parts in constructor order keeps each one at the position it was read from.
        return new BuiltPacket(builder);
    }
    Header header;
    Status status;
    Payload payload;
    
    private static final String errorMessage;
    
    static {
        errorMessage = decode("");
    }
    
    // XOR-decodes an obfuscated string literal with a repeating 7-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Index 7 reuses the key of index 0, so the key cycles every seven characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 205;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 170;
                    break;
                case 3:
                    key = 18;
                    break;
                case 4:
                    key = 133;
                    break;
                case 5:
                    key = 246;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded results share one String instance.
        return new String(chars).intern();
    }
}
