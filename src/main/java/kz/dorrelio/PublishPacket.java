/*
 * Carries a QoS and a topic as message data: a two-byte big-endian QoS value followed by the
 * encoded topic, either built from the fields or parsed back from an existing message.
 */
package kz.dorrelio;

import java.nio.charset.CharacterCodingException;

public class PublishPacket extends Message {
    
    public QoS getQos() {
        return qos;
    }
    
    public String getTopic() {
        return topic;
    }
    
    private static byte[] encodeTopic(QoS qos, String topic) throws CharacterCodingException {
        if (qos != null) {
            byte bytes[] = encodeString(topic);
            byte data[] = new byte[bytes.length + 2];
            // A QoS value of 0x0102 gives bytes 0x01 then 0x02, and bits above the low 16 are
            // dropped.
            data[0] = (byte)(qos.getValue() >> 8 & 0xff);
            data[1] = (byte)(qos.getValue() & 0xff);
            System.arraycopy(bytes, 0, data, 2, bytes.length);
            return data;
        } else {
            return new byte[0];
        }
    }
    
    public PublishPacket(QoS qos, String topic) throws CharacterCodingException {
        super(Signal.Close, true, encodeTopic(qos, topic));
        this.qos = qos;
        this.topic = topic;
    }
    
    public PublishPacket(Message message) throws CharacterCodingException {
        super(message);
        assert message.getSignal() == Signal.Close;
        // Data shorter than two bytes, such as the empty data written for a null QoS, leaves both
        // fields null.
        if (message.getData().length >= 2) {
            // Masking with 0xff stops negative bytes from sign-extending before they are combined.
            qos = QoS.fromValue((message.getData()[0] & 0xff) << 8 | message.getData()[1] & 0xff);
            topic = decodeString(getData(), 2, getData().length - 2);
        }
    }
    
    private QoS qos;
    private String topic;
}
