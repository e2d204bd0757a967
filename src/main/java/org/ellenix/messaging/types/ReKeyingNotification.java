/*
 * Carries a group's new id and new symmetric key to its agents. Both stay null until their setters
 * fill them, and both are written to XML and read back in the same order.
 */
package org.ellenix.messaging.types;

import java.security.Key;
import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Tells the agents of a group (sent with the old group id) their new group id and key.
 */
public class ReKeyingNotification extends Message {

    private String newGroupId;
    /**
     * Rebuilt from the XML by XmlFields.readKey, in the same way as the key of Handshake.
     */
    private Key newSymKey;

    public String getNewGroupId() {
        return newGroupId;
    }

    public void setNewGroupId(final String id) {
        newGroupId = id;
    }

    public Key getNewSymKey() {
        return newSymKey;
    }

    public void setNewSymKey(final Key key) {
        newSymKey = key;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("newGroupId", newGroupId, "newSymKey", newSymKey);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        newGroupId = XmlFields.read(data, "newGroupId", newGroupId);
        newSymKey = XmlFields.readKey(data, "newSymKey", newSymKey);
    }
}
