/*
 * Carries the knowledge that a virtual node returns for a forwarded get, as the single XML field
 * "knowledge", which deserialization reads back into the same field.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * A virtual node's answer to a forwarded get request.
 */
public class GetVirtual extends Message {

    private String knowledge;

    public String getKnowledge() {
        return knowledge;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("knowledge", knowledge);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        knowledge = XmlFields.read(data, "knowledge", knowledge);
    }
}
