/*
 * Carries the address whose subscription ends and a user id, as two XML fields that are read back
 * in the same order.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Ends the sender's subscription to an address.
 */
public class Unsubscribe extends Message {

    /**
     * Null until setSubscriptionAddress or deserialization fills it.
     */
    private String subscriptionAddress;
    private String userId;

    public String getSubscriptionAddress() {
        return subscriptionAddress;
    }

    public void setSubscriptionAddress(final String subscriptionAddress) {
        this.subscriptionAddress = subscriptionAddress;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // The two keys here must match the ones read in finishDeserializationFromHashMap.
        return XmlFields.write("subscriptionAddress", subscriptionAddress, "userId", userId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        subscriptionAddress = XmlFields.read(data, "subscriptionAddress", subscriptionAddress);
        userId = XmlFields.read(data, "userId", userId);
    }
}
