package org.ellenix.transport;

import org.ellenix.messaging.Message;

/**
 * Interface for transport receivers to interact with the messagehandler.
 * 
 * 
 */
public interface IMessageReceiver extends IReceiver {
    /**
     * This method is called when a message is received by the underlying
     * transport layer.
     * 
     * @param sourceId
     *            The source identifier of the message sender. The type of the
     *            source identifier depends on the underlying transport layer.
     * @param receivedMessage
     *            The message, received from a connected peer.
     */
    void receiveData(Object sourceId, Message receivedMessage);
}
