/*
 * Carries a KOR address and the value to store there. Both start null, are set through the setters
 * and travel as two XML fields.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Sets the value of a KOR node.
 */
public class SetKnowledge extends Message {

    private String address;
    private String value;

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // The keys "address" and "value" here must match the ones read in
        // finishDeserializationFromHashMap.
        return XmlFields.write("address", address, "value", value);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        address = XmlFields.read(data, "address", address);
        value = XmlFields.read(data, "value", value);
    }
}
