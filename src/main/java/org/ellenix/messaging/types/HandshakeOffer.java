package org.ellenix.messaging.types;

/**
 * Sent to an unknown agent whose ping was seen; the reply carries the replier's transport data.
 */
public class HandshakeOffer extends AbstractAgentData {

    /**
     * @return always null: no sender in this code base proposes a hash prefix
     */
    public String getHashPrefix() {
        return null;
    }
}
