package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Adds a subtree built from a model at an address.
 */
public class AddFromModel extends Message {

    private String address;
    private String model;
    private String userId;

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getModel() {
        return model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("address", address, "model", model, "userId", userId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        address = XmlFields.read(data, "address", address);
        model = XmlFields.read(data, "model", model);
        userId = XmlFields.read(data, "userId", userId);
    }
}
