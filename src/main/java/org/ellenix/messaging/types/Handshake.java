/*
 * Carries one agent's register, its network size and, once decided, the group id and symmetric key
 * that both agents of a handshake keep. The constructor fills in only the sender's side from the
 * local AgentRegister. symKey and newGroupId stay null until their setters fill them. All four
 * fields travel as XML in the order in which deserialization reads them.
 */
package org.ellenix.messaging.types;

import java.security.Key;
import java.util.Map;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Exchanges the agent registers of two agents and decides which group id and key both keep.
 */
public class Handshake extends Message {

    private int networkSize;
    /**
     * The key is written out with the other fields and rebuilt on receipt by XmlFields.readKey.
     */
    private Key symKey;
    private String newGroupId;
    private String exportRegister;

    public Handshake() {
    }

    /**
     * @param ar
     *            the local agent register: source id, network size and register export
     */
    public Handshake(final AgentRegister ar) {
        setSourceId(ar.getMyId());
        // Counts every id the register holds, so a register with 4 entries gives a networkSize of
        // 4.
        networkSize = ar.getAllClientIDs().size();
        exportRegister = ar.getExportRegister();
    }

    public int getNetworkSize() {
        return networkSize;
    }

    public void setNetworkSize(final int size) {
        networkSize = size;
    }

    public Key getSymKey() {
        return symKey;
    }

    public void setSymKey(final Key key) {
        symKey = key;
    }

    public String getNewGroupId() {
        return newGroupId;
    }

    public void setNewGroupId(final String id) {
        newGroupId = id;
    }

    public String getExportRegister() {
        return exportRegister;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("networkSize", networkSize, "symKey", symKey, "newGroupId", newGroupId,
                "exportRegister", exportRegister);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        networkSize = XmlFields.readInt(data, "networkSize", networkSize);
        symKey = XmlFields.readKey(data, "symKey", symKey);
        newGroupId = XmlFields.read(data, "newGroupId", newGroupId);
        exportRegister = XmlFields.read(data, "exportRegister", exportRegister);
    }
}
