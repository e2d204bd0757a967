/*
 * Lists the KOR addresses that changed for a subscriber and carries them as a single XML field.
 */
package org.ellenix.messaging.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Tells a subscriber which KOR addresses changed.
 */
public class KnowledgeChangeNotification extends Message {

    /**
     * Starts empty, so a new notification gives an empty list rather than null.
     */
    private List<String> addresses = new ArrayList<String>();

    public List<String> getAddresses() {
        return addresses;
    }

    public void setChangedAddress(final List<String> changed) {
        // Copies the given list, so later changes to the caller's list do not reach this message;
        // a null argument throws NullPointerException.
        addresses = new ArrayList<String>(changed);
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("addresses", addresses);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        addresses = XmlFields.readList(data, "addresses", addresses);
    }
}
