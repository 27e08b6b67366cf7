package kz.dorrelio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import kz.dorrelio.kzidinfo.EV;

public class IdCardReader {

    private static final Logger logger;
    private static final byte[] appId;
    private static final byte[] fileId;
    private static final int successSw;

    private final CardTerminal terminal;
    private CardChannel channel;
    private Card card;
    protected ResponseAPDU response;
    protected CommandAPDU command;
    private CardSession session;

    private static final String[] strings;
    private static final String[] stringCache;

    // Unpacks the masked string table; each chunk is preceded by its length character.
    static {
        String[] decoded = new String[40];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 30; break;
                    case 1: mask = 45; break;
                    case 2: mask = 91; break;
                    case 3: mask = 119; break;
                    case 4: mask = 16; break;
                    case 5: mask = 84; break;
                    default: mask = 119; break;
                }
                chunk[index] = (char) (chunk[index] ^ mask);
                index++;
            } while (index < chunk.length);
            decoded[count++] = new String(chunk).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0004';
            position = -1;
            lastPart = true;
        }
        strings = decoded;
        stringCache = new String[40];
        logger = Logger.getLogger(decryptString(-7293, 3035));
        appId = ByteEncoder.decode(decryptString(-7266, 21223));
        fileId = ByteEncoder.decode(decryptString(-7277, -12431));
        successSw = Integer.parseInt(decryptString(-7285, 26982), 16);
    }

    public IdCardReader(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public void connect() throws CardDataException {
        try {
            if (!terminal.isCardPresent()) {
                throw new CardDataException(decryptString(-7271, 31481));
            }
            String exclusiveMode = System.getProperty(decryptString(-7241, 24591));
            if (exclusiveMode == null) {
                exclusiveMode = "";
            }
            try {
                card = terminal.connect(exclusiveMode);
                logger.info(decryptString(-7283, -28521) + exclusiveMode);
            } catch (CardException e) {
                logger.log(Level.WARNING, decryptString(-7274, 15264) + exclusiveMode + "" + e.getMessage(), e);
                logger.info(decryptString(-7267, 22874) + exclusiveMode);
                card = terminal.connect(decryptString(-7295, 9709));
                logger.info(decryptString(-7288, -8567) + exclusiveMode);
            }
            channel = card.getBasicChannel();
            card.beginExclusive();
        } catch (CardDataException e) {
            throw e;
        } catch (Exception e) {
            throw new CardDataException(e);
        }
    }

    public void disconnect() {
        try {
            channel.getCard().endExclusive();
        } catch (Exception ignored) {
        }
        try {
            if (card != null) {
                card.disconnect(true);
            }
        } catch (Exception ignored) {
        }
    }

    public CardReaderState readCardInfo(boolean readPhoto) throws CardDataException {
        CardReaderState data = new CardReaderState();

        try {
            data.keyIndex = selectAndReadKey();
            if (session.getKey() != null) {
                data.extra = new String(ByteEncoder.decode(session.getKey()));
            } else {
                data.extra = "";
            }
            String[] header = parseHeader();
            data.iin = header[0];
            data.documentNumber = header[1];
            data.issuer = header[2];
            data.validUntil = header[3];
            data.gender = header[4];

            List<String> identity = readIdentity();
            data.firstName = identity.get(0);
            data.patronymic = identity.get(1);
            data.birthDate = identity.get(2);
            data.birthPlace = identity.get(3);

            List<String> address = readAddress();
            data.surname = address.get(0);
            data.nationality = address.get(1);
            data.address = address.get(2);
            data.issueDate = address.get(3);
            data.issuingAuthority = address.get(4);
            data.expiryDate = address.get(5);

            data.extended = readExtended();

            if (readPhoto) {
                try {
                    data.photo = ByteCodec.encode(readPhoto());
                    data.signature = ByteCodec.encode(readSignature());
                } catch (Exception e) {
                    throw new CardDataException(decryptString(-7282, -15102), e);
                }
            }
        } catch (CardDataException e) {
            throw e;
        } catch (Exception e) {
            throw new CardDataException(e);
        }
        return data;
    }

    private String readExtended() throws Exception {
        try {
            return EV.getExtended(channel);
        } catch (Throwable e) {
            return "";
        }
    }

    private int selectAndReadKey() throws Exception {
        transmit(0, appId);

        response = transmit(4, fileId);
        if (response.getSW() == successSw) {
            response = transmit(2, ByteEncoder.decode(decryptString(-7290, -2105)));
            if (response.getSW() == successSw) {
                byte[] keyData = readBinary(119);
                session = new CardSession(keyData);
                return session.getKeyIndex();
            }
        }
        throw new Exception(decryptString(-7276, 6358) + response.getSW());
    }

    private String readText() throws Exception {
        transmit(0, appId);

        response = transmit(4, fileId);
        if (response.getSW() == successSw) {
            response = transmit(2, ByteEncoder.decode(decryptString(-7292, -15326)));
            if (response.getSW() == successSw) {
                byte[] data = readBinary();
                session.parse(1, data);
                String raw = new String(data);
                int index = raw.indexOf(decryptString(-7268, 4116));
                if (index != -1) {
                    return raw.substring(index);
                }
                throw new CardDataException(decryptString(-7275, 4092));
            }
        }
        throw new Exception(decryptString(-7276, 6358) + response.getSW());
    }

    private List<String> readIdentity() throws CardDataException, Exception {
        transmit(0, appId);

        response = transmit(4, fileId);
        if (response.getSW() == successSw) {
            response = transmit(2, ByteEncoder.decode(decryptString(-7245, -14543)));
            if (response.getSW() == successSw) {
                byte[] data = readBinary();
                session.parse(11, data);
                // Expected layout: tag 0x6B followed by the length of the remaining bytes
                if (data == null || data.length <= 2 || data[0] != 107 || data.length != data[1] + 2) {
                    throw new CardDataException(decryptString(-7296, -15493));
                }

                int startIndex = ByteSearch.indexOf(data, new byte[]{}, 0);

                int firstNameIndex = ByteSearch.indexOf(data, new byte[]{}, startIndex + 5);
                String firstName = new String(data, firstNameIndex + 3, data[firstNameIndex + 2], decryptString(-7272, -31010));

                int birthPlaceIndex = ByteSearch.indexOf(data, new byte[]{}, firstNameIndex + 3);
                String birthPlace = reverseDate(new String(ByteEncoder.decode(data, birthPlaceIndex + 3, data[birthPlaceIndex + 2])));

                int birthDateIndex = ByteSearch.indexOf(data, new byte[]{}, birthPlaceIndex + 3);
                String birthDate = new String(data, birthDateIndex + 3, data[birthDateIndex + 2], decryptString(-7272, -31010));

                int patronymicIndex = ByteSearch.indexOf(data, new byte[]{}, birthDateIndex + 3);
                String patronymic = new String(data, patronymicIndex + 3, data[patronymicIndex + 2], decryptString(-7272, -31010));

                return Arrays.asList(firstName, patronymic, birthDate, birthPlace);
            }
        }
        throw new Exception(decryptString(-7276, 6358) + response.getSW());
    }

    private byte[] readPhoto() throws Exception {
        transmit(0, appId);

        response = transmit(4, fileId);
        if (response.getSW() == successSw) {
            response = transmit(2, ByteEncoder.decode(decryptString(-7248, -4715)));
            if (response.getSW() == successSw) {
                byte[] data = readBinary();
                if (System.getProperty(decryptString(-7269, -26384)) != null) {
                    logger.log(Level.INFO, decryptString(-7244, -27657), new String(ByteEncoder.decode(data)));
                }
                session.parse(2, data);
                int index = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7265, -29018)), 0);
                if (index == -1) {
                    throw new Exception(decryptString(-7270, -30721));
                }
                return ByteSearch.copyOfRange(data, index, data.length);
            }
        }
        throw new Exception(decryptString(-7276, 6358) + response.getSW());
    }

    private byte[] readSignature() throws Exception {
        transmit(0, appId);

        response = transmit(4, fileId);
        if (response.getSW() == successSw) {
            response = transmit(2, ByteEncoder.decode(decryptString(-7286, -13629)));
            if (response.getSW() == successSw) {
                byte[] data = readBinary();
                if (System.getProperty(decryptString(-7269, -26384)) != null) {
                    logger.log(Level.INFO, decryptString(-7279, 26592), new String(ByteEncoder.decode(data)));
                }
                session.parse(7, data);
                int index = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7265, -29018)), 0);
                if (index == -1) {
                    throw new Exception(decryptString(-7270, -30721));
                }
                return ByteSearch.copyOfRange(data, index, data.length);
            }
        }
        throw new Exception(decryptString(-7276, 6358) + response.getSW());
    }

    private List<String> readAddress() throws Exception {
        transmit(0, appId);

        response = transmit(4, fileId);
        if (response.getSW() == successSw) {
            response = transmit(2, ByteEncoder.decode(decryptString(-7243, -1228)));
            if (response.getSW() == successSw) {
                byte[] data = readBinary();
                session.parse(13, data);

                if (data[0] != 109) {
                    throw new CardDataException(decryptString(-7242, -3817));
                }
                int offset = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7273, -84)), 0);
                if (offset > 5 || offset < 0) {
                    throw new CardDataException(decryptString(-7242, -3817));
                }

                int issueDateIndex = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7281, -15299)), offset + 11);
                String issueDate = new String(data, issueDateIndex + 3, data[issueDateIndex + 2], decryptString(-7272, -31010));
                int surnameIndex = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7280, -25490)), issueDateIndex + 1);
                String surname = new String(data, surnameIndex + 3, data[surnameIndex + 2], decryptString(-7272, -31010));
                int addressIndex = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7247, -32233)), surnameIndex + 1);
                String address = reverseDate(new String(ByteEncoder.decode(data, addressIndex + 3, data[addressIndex + 2])));
                int issuingAuthorityIndex = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7289, 27023)), addressIndex + 1);
                String issuingAuthority = new String(data, issuingAuthorityIndex + 3, data[issuingAuthorityIndex + 2], decryptString(-7272, -31010));
                int expiryDateIndex = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7284, -16993)), issuingAuthorityIndex + 1);
                String expiryDate = new String(data, expiryDateIndex + 3, data[expiryDateIndex + 2], decryptString(-7272, -31010));

                transmit(0, appId);
                response = transmit(4, fileId);
                if (response.getSW() != successSw) {
                    throw new Exception(decryptString(-7276, 6358) + response.getSW());
                }
                response = transmit(2, ByteEncoder.decode(decryptString(-7278, 11944)));
                if (response.getSW() != successSw) {
                    throw new Exception(decryptString(-7276, 6358) + response.getSW());
                }
                data = readBinary();
                session.parse(12, data);
                offset = ByteSearch.indexOf(data, ByteEncoder.decode(decryptString(-7246, -7733)), 0);

                if (offset != 0) {
                    throw new CardDataException(decryptString(-7242, -3817));
                }

                String nationality = reverseDate(new String(ByteEncoder.decode(data, 9, 4)));

                return Arrays.asList(surname, nationality, address, issueDate, issuingAuthority, expiryDate);
            }
        }
        throw new Exception(decryptString(-7276, 6358) + response.getSW());
    }

    private String[] parseHeader() throws Exception {
        String raw = readText();
        String gender = raw.substring(5, 14);
        String issuer = raw.substring(15, 27);
        String documentNumber = raw.substring(37, 38);
        String mrzData = raw.substring(60);

        String surname = null;
        String iin = null;

        Pattern pattern = Pattern.compile(decryptString(-7294, -32459));
        Matcher matcher = pattern.matcher(mrzData);
        if (matcher.find()) {
            iin = matcher.group(1);
            surname = matcher.group(2);
        }

        if (iin == null) {
            iin = "";
        }
        if (surname == null) {
            surname = "";
        }

        return new String[]{issuer, gender, iin, surname, documentNumber};
    }

    private ResponseAPDU transmit(int param1, byte[] data) throws CardException {
        command = new CommandAPDU(0, 164, param1, 12, data);
        return channel.transmit(command);
    }

    // Reads the selected file in 250-byte blocks until a shorter block arrives.
    private byte[] readBinary() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        short pos = 0;

        while (true) {
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.putShort(pos);

            command = new CommandAPDU(0, 176, bb.get(0), bb.get(1), 250);
            response = channel.transmit(command);

            byte[] data = response.getData();
            buffer.write(data);
            pos += data.length;

            if (data.length != 250) {
                break;
            }
        }
        return buffer.toByteArray();
    }

    private byte[] readBinary(int expectedData) throws Exception {
        byte[] data = readBinary();

        if (expectedData != -1) {
            if (data[0] != expectedData) {
                throw new Exception(decryptString(-7291, -32117) + data[0]);
            }

            byte[] newData = new byte[data.length - 1];
            System.arraycopy(data, 1, newData, 0, newData.length);
            data = newData;
        }
        return ByteDecoder.decode(data);
    }

    private String reverseDate(String date) throws CardDataException {
        if (date.length() != 8) {
            throw new CardDataException(decryptString(-7287, -4971));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(date.substring(6, 8));
        sb.append("");
        sb.append(date.substring(4, 6));
        sb.append("");
        sb.append(date.substring(0, 4));
        return sb.toString();
    }

    // Decodes an entry of the string table once and caches it.
    private static String decryptString(int idx, int key) {
        idx = (idx ^ 0xffffe397) & 0xffff;
        if (stringCache[idx] == null) {
            char[] buf = strings[idx].toCharArray();
            int seed;
            switch (buf[0] & 0xff) {
                case 0: seed = 25; break;
                case 1: seed = 100; break;
                case 2: seed = 249; break;
                case 3: seed = 93; break;
                case 4: seed = 152; break;
                case 5: seed = 72; break;
                case 6: seed = 34; break;
                case 7: seed = 118; break;
                case 8: seed = 123; break;
                case 9: seed = 138; break;
                case 10: seed = 146; break;
                case 11: seed = 60; break;
                case 12: seed = 168; break;
                case 13: seed = 193; break;
                case 14: seed = 76; break;
                case 15: seed = 106; break;
                case 16: seed = 172; break;
                case 17: seed = 161; break;
                case 18: seed = 56; break;
                case 19: seed = 209; break;
                case 20: seed = 37; break;
                case 21: seed = 196; break;
                case 22: seed = 171; break;
                case 23: seed = 58; break;
                case 24: seed = 69; break;
                case 25: seed = 248; break;
                case 26: seed = 246; break;
                case 27: seed = 218; break;
                case 28: seed = 215; break;
                case 29: seed = 142; break;
                case 30: seed = 240; break;
                case 31: seed = 187; break;
                case 32: seed = 170; break;
                case 33: seed = 68; break;
                case 34: seed = 97; break;
                case 35: seed = 175; break;
                case 36: seed = 157; break;
                case 37: seed = 186; break;
                case 38: seed = 98; break;
                case 39: seed = 61; break;
                case 40: seed = 4; break;
                case 41: seed = 184; break;
                case 42: seed = 63; break;
                case 43: seed = 38; break;
                case 44: seed = 162; break;
                case 45: seed = 11; break;
                case 46: seed = 139; break;
                case 47: seed = 17; break;
                case 48: seed = 212; break;
                case 49: seed = 95; break;
                case 50: seed = 163; break;
                case 51: seed = 165; break;
                case 52: seed = 207; break;
                case 53: seed = 136; break;
                case 54: seed = 3; break;
                case 55: seed = 167; break;
                case 56: seed = 143; break;
                case 57: seed = 9; break;
                case 58: seed = 21; break;
                case 59: seed = 125; break;
                case 60: seed = 103; break;
                case 61: seed = 19; break;
                case 62: seed = 133; break;
                case 63: seed = 30; break;
                case 64: seed = 208; break;
                case 65: seed = 147; break;
                case 66: seed = 173; break;
                case 67: seed = 51; break;
                case 68: seed = 227; break;
                case 69: seed = 137; break;
                case 70: seed = 114; break;
                case 71: seed = 64; break;
                case 72: seed = 86; break;
                case 73: seed = 23; break;
                case 74: seed = 50; break;
                case 75: seed = 242; break;
                case 76: seed = 194; break;
                case 77: seed = 22; break;
                case 78: seed = 188; break;
                case 79: seed = 174; break;
                case 80: seed = 224; break;
                case 81: seed = 217; break;
                case 82: seed = 130; break;
                case 83: seed = 18; break;
                case 84: seed = 104; break;
                case 85: seed = 180; break;
                case 86: seed = 228; break;
                case 87: seed = 26; break;
                case 88: seed = 131; break;
                case 89: seed = 232; break;
                case 90: seed = 154; break;
                case 91: seed = 81; break;
                case 92: seed = 32; break;
                case 93: seed = 210; break;
                case 94: seed = 214; break;
                case 95: seed = 2; break;
                case 96: seed = 198; break;
                case 97: seed = 203; break;
                case 98: seed = 85; break;
                case 99: seed = 43; break;
                case 100: seed = 101; break;
                case 101: seed = 160; break;
                case 102: seed = 230; break;
                case 103: seed = 213; break;
                case 104: seed = 66; break;
                case 105: seed = 27; break;
                case 106: seed = 151; break;
                case 107: seed = 67; break;
                case 108: seed = 122; break;
                case 109: seed = 166; break;
                case 110: seed = 179; break;
                case 111: seed = 99; break;
                case 112: seed = 219; break;
                case 113: seed = 96; break;
                case 114: seed = 7; break;
                case 115: seed = 199; break;
                case 116: seed = 222; break;
                case 117: seed = 200; break;
                case 118: seed = 189; break;
                case 119: seed = 120; break;
                case 120: seed = 90; break;
                case 121: seed = 52; break;
                case 122: seed = 231; break;
                case 123: seed = 65; break;
                case 124: seed = 169; break;
                case 125: seed = 245; break;
                case 126: seed = 42; break;
                case 127: seed = 197; break;
                case 128: seed = 191; break;
                case 129: seed = 82; break;
                case 130: seed = 202; break;
                case 131: seed = 70; break;
                case 132: seed = 40; break;
                case 133: seed = 113; break;
                case 134: seed = 24; break;
                case 135: seed = 220; break;
                case 136: seed = 62; break;
                case 137: seed = 145; break;
                case 138: seed = 55; break;
                case 139: seed = 156; break;
                case 140: seed = 211; break;
                case 141: seed = 73; break;
                case 142: seed = 79; break;
                case 143: seed = 84; break;
                case 144: seed = 39; break;
                case 145: seed = 10; break;
                case 146: seed = 80; break;
                case 147: seed = 74; break;
                case 148: seed = 77; break;
                case 149: seed = 89; break;
                case 150: seed = 5; break;
                case 151: seed = 253; break;
                case 152: seed = 148; break;
                case 153: seed = 205; break;
                case 154: seed = 177; break;
                case 155: seed = 16; break;
                case 156: seed = 201; break;
                case 157: seed = 135; break;
                case 158: seed = 36; break;
                case 159: seed = 255; break;
                case 160: seed = 192; break;
                case 161: seed = 111; break;
                case 162: seed = 159; break;
                case 163: seed = 237; break;
                case 164: seed = 229; break;
                case 165: seed = 183; break;
                case 166: seed = 254; break;
                case 167: seed = 140; break;
                case 168: seed = 190; break;
                case 169: seed = 119; break;
                case 170: seed = 91; break;
                case 171: seed = 124; break;
                case 172: seed = 128; break;
                case 173: seed = 75; break;
                case 174: seed = 115; break;
                case 175: seed = 226; break;
                case 176: seed = 225; break;
                case 177: seed = 234; break;
                case 178: seed = 107; break;
                case 179: seed = 92; break;
                case 180: seed = 150; break;
                case 181: seed = 153; break;
                case 182: seed = 46; break;
                case 183: seed = 181; break;
                case 184: seed = 45; break;
                case 185: seed = 88; break;
                case 186: seed = 204; break;
                case 187: seed = 78; break;
                case 188: seed = 20; break;
                case 189: seed = 41; break;
                case 190: seed = 33; break;
                case 191: seed = 141; break;
                case 192: seed = 35; break;
                case 193: seed = 238; break;
                case 194: seed = 105; break;
                case 195: seed = 57; break;
                case 196: seed = 236; break;
                case 197: seed = 121; break;
                case 198: seed = 251; break;
                case 199: seed = 0; break;
                case 200: seed = 54; break;
                case 201: seed = 53; break;
                case 202: seed = 250; break;
                case 203: seed = 176; break;
                case 204: seed = 94; break;
                case 205: seed = 8; break;
                case 206: seed = 109; break;
                case 207: seed = 49; break;
                case 208: seed = 108; break;
                case 209: seed = 116; break;
                case 210: seed = 129; break;
                case 211: seed = 182; break;
                case 212: seed = 83; break;
                case 213: seed = 247; break;
                case 214: seed = 112; break;
                case 215: seed = 223; break;
                case 216: seed = 71; break;
                case 217: seed = 132; break;
                case 218: seed = 144; break;
                case 219: seed = 127; break;
                case 220: seed = 206; break;
                case 221: seed = 178; break;
                case 222: seed = 28; break;
                case 223: seed = 15; break;
                case 224: seed = 59; break;
                case 225: seed = 29; break;
                case 226: seed = 47; break;
                case 227: seed = 6; break;
                case 228: seed = 252; break;
                case 229: seed = 1; break;
                case 230: seed = 126; break;
                case 231: seed = 195; break;
                case 232: seed = 87; break;
                case 233: seed = 221; break;
                case 234: seed = 155; break;
                case 235: seed = 149; break;
                case 236: seed = 185; break;
                case 237: seed = 14; break;
                case 238: seed = 44; break;
                case 239: seed = 134; break;
                case 240: seed = 31; break;
                case 241: seed = 110; break;
                case 242: seed = 102; break;
                case 243: seed = 241; break;
                case 244: seed = 233; break;
                case 245: seed = 48; break;
                case 246: seed = 239; break;
                case 247: seed = 158; break;
                case 248: seed = 13; break;
                case 249: seed = 244; break;
                case 250: seed = 164; break;
                case 251: seed = 12; break;
                case 252: seed = 117; break;
                case 253: seed = 235; break;
                case 254: seed = 243; break;
                default: seed = 216; break;
            }
            int k1 = (key & 0xff) - seed;
            if (k1 < 0) k1 += 0x100;
            int k2 = ((key & 0xffff) >>> 8) - seed;
            if (k2 < 0) k2 += 0x100;
            for (int i = 0; i < buf.length; i++) {
                if (i % 2 == 0) {
                    buf[i] ^= k1;
                    k1 = (((k1 >>> 3) | (k1 << 5)) ^ buf[i]) & 0xff;
                } else {
                    buf[i] ^= k2;
                    k2 = (((k2 >>> 3) | (k2 << 5)) ^ buf[i]) & 0xff;
                }
            }
            stringCache[idx] = new String(buf).intern();
        }
        return stringCache[idx];
    }
}
