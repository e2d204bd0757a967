/*
 * Adds the model name to the subtree request's address and user id.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.XmlFields;

/**
 * Adds a subtree built from a model at an address.
 */
public class AddFromModel extends AbstractSubtreeMessage {

    private String model;

    public String getModel() {
        return model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Writes all three fields itself instead of calling super, so this key list must stay in
        // line with the parent's.
        return XmlFields.write("address", getAddress(), "model", model, "userId", getUserId());
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        // The parent reads address and userId; only the model is read here.
        super.finishDeserializationFromHashMap(data);
        model = XmlFields.read(data, "model", model);
    }
}
