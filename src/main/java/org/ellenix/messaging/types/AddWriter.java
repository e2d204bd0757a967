/*
 * Carries a subtree address and the id of the writer to add, both as Base64 string elements.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Adds a writer to a KOR subtree.
 */
public class AddWriter extends Message {

    private String address;
    private String writerId;

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getWriterId() {
        return writerId;
    }

    public void setWriterId(final String writerId) {
        this.writerId = writerId;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Null fields produce no element and come back as null after deserialization.
        return XmlFields.write("address", address, "writerId", writerId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        // Absent keys keep the current values; invalid Base64 throws and ends deserialization with
        // null.
        address = XmlFields.read(data, "address", address);
        writerId = XmlFields.read(data, "writerId", writerId);
    }
}
