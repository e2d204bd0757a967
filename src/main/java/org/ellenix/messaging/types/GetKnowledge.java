/*
 * Carries a read request for one KOR address and, in the reply, the knowledge found there: the
 * asker builds it with the address, and the replier fills in knowledge through setKnowledge before
 * it is serialized.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Reads a KOR address; the reply carries the knowledge (value or serialized subtree).
 */
public class GetKnowledge extends Message {

    private String address;
    private String knowledge;

    public GetKnowledge() {
    }

    public GetKnowledge(final String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(final String knowledge) {
        this.knowledge = knowledge;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Both fields are written in requests and replies alike; in a request, knowledge is still
        // unset.
        return XmlFields.write("address", address, "knowledge", knowledge);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        address = XmlFields.read(data, "address", address);
        knowledge = XmlFields.read(data, "knowledge", knowledge);
    }
}
