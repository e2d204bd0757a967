/*
 * Carries a subtree address and the id of the reader to add, both as Base64 string elements.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Adds a reader to a KOR subtree.
 */
public class AddReader extends Message {

    private String address;
    private String readerId;

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getReaderId() {
        return readerId;
    }

    public void setReaderId(final String readerId) {
        this.readerId = readerId;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Null fields produce no element and come back as null after deserialization.
        return XmlFields.write("address", address, "readerId", readerId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        // Absent keys keep the current values; invalid Base64 throws and ends deserialization with
        // null.
        address = XmlFields.read(data, "address", address);
        readerId = XmlFields.read(data, "readerId", readerId);
    }
}
