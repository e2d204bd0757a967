package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Base of the requests on a KOR subtree made for the sender, or for the user id if one is given.
 */
public abstract class AbstractSubtreeMessage extends Message {

    private String address;
    private String userId;

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("address", address, "userId", userId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        address = XmlFields.read(data, "address", address);
        userId = XmlFields.read(data, "userId", userId);
    }
}
