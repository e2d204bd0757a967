/*
 * Names a client to remove from its agent's client register by its id and TCP port; both are
 * written to XML and read back.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Removes a client from its agent's client register.
 */
public class UnregisterClient extends Message {

    private String clientId;
    /**
     * The client's TCP port; it is 0 when the no-argument constructor was used and nothing has
     * been deserialized yet.
     */
    private int port;

    public UnregisterClient() {
    }

    /**
     * @param clientId
     *            the client's id
     * @param port
     *            the client's TCP port
     */
    public UnregisterClient(final String clientId, final int port) {
        // Both values are stored exactly as given, with no check.
        this.clientId = clientId;
        this.port = port;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String id) {
        clientId = id;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("clientId", clientId, "port", port);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        clientId = XmlFields.read(data, "clientId", clientId);
        port = XmlFields.readInt(data, "port", port);
    }
}
