/*
 * Carries the address below which the sender wants to hear of changes, as a single XML field.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Subscribes the sender to changes below an address.
 */
public class Subscribe extends Message {

    /**
     * Null until setSubscriptionAddress or deserialization fills it.
     */
    private String subscriptionAddress;

    public String getSubscriptionAddress() {
        return subscriptionAddress;
    }

    public void setSubscriptionAddress(final String subscriptionAddress) {
        this.subscriptionAddress = subscriptionAddress;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Written under the same key that finishDeserializationFromHashMap reads, so the address
        // comes back in the same field.
        return XmlFields.write("subscriptionAddress", subscriptionAddress);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        subscriptionAddress = XmlFields.read(data, "subscriptionAddress", subscriptionAddress);
    }
}
