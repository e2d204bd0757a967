/*
 * Test message with an optional byte payload that survives the XML serialization round trip. The
 * constructor fills in addresses, ids and an empty error message so that equals can compare those
 * fields. The payload is written as Base64 inside a tpl element and read back from the "tpl" key
 * of the deserialized map.
 */
package org.ellenix.messaging;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.ellenix.transport.TransportAddress;

public class MockMessage extends Message {

    byte[] testPayload;

    /**
     * Constructor
     */
    public MockMessage() {
        // Loopback addresses: the destination gets port 1024, and the source uses the constructor
        // without a port.
        try {
            this.setDestinationAddress(new TransportAddress(InetAddress
                    .getByName("127.0.0.1"), 1024));
            this.setSourceAddress(new TransportAddress(InetAddress
                    .getByName("127.0.0.1")));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Empty rather than null, so equals can call equals on it.
        this.setErrorMessage("");
        this.setDestinationId("foo@bar");
        this.setSourceId("bar@foo");
    }

    @Override
    public final String getTypeSpecificContentAsXML() {

        // Without a payload the type-specific content is empty.
        if (testPayload != null) {
            StringBuilder result = new StringBuilder();
            result.append("<tpl>");
            result.append(DatatypeConverter.printBase64Binary(testPayload));
            result.append("</tpl>");
            return result.toString();
        }
        return "";
    }

    @Override
    public final void finishDeserializationFromHashMap(
            final Map<String, String> data) {
        // Null or empty data leaves the payload unchanged.
        if ((data == null) || (data.size() == 0)) {
            return;
        }

        if (data.containsKey("tpl")) {
            testPayload = DatatypeConverter.parseBase64Binary(data.get("tpl"));
        }
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        MockMessage other = (MockMessage) obj;

        // The payload is not compared, so two messages with different payloads but the same id,
        // ids, addresses and error message are equal.
        if (other.getDestinationAddress().equals(this.getDestinationAddress())
                && other.getDestinationId().equals(this.getDestinationId())
                && other.getErrorMessage().equals(this.getErrorMessage())
                && other.getId().equals(this.getId())
                && other.getSourceId().equals(this.getSourceId())
                && other.getSourceAddress().equals(this.getSourceAddress())) {
            return true;
        }

        return false;
    }

    public void setTestPayload(byte[] b) {
        // Copied on the way in and on the way out, so callers cannot change the stored array.
        testPayload = b.clone();
    }

    public byte[] getTestPayload() {
        return testPayload == null ? null : testPayload.clone();
    }

}
