/*
 * Carries a model id and model XML, both written as Base64 strings so the XML markup survives
 * inside the content.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Base of the model repository messages: a model id and the model's XML.
 */
public abstract class AbstractModelMessage extends Message {

    private String modelId;
    private String modelXml;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(final String modelId) {
        this.modelId = modelId;
    }

    public String getModelXml() {
        return modelXml;
    }

    public void setModelXml(final String modelXml) {
        this.modelXml = modelXml;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Null fields are left out and come back as null.
        return XmlFields.write("modelId", modelId, "modelXml", modelXml);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        // Absent keys keep the current values.
        modelId = XmlFields.read(data, "modelId", modelId);
        modelXml = XmlFields.read(data, "modelXml", modelXml);
    }
}
