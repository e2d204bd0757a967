package org.ellenix.transport;

/**
 * Interface for Receivers that want to receive raw, unprepared, byte data,
 * received by the underlying transport protocol.
 * 
 * 
 */
public interface IRawReceiver extends IReceiver {
    /**
     * Receive raw data from the given sender.
     * 
     * @param senderId
     *            Sender identifier. The type of sender Id depends on the
     *            underlying transport protocol that has been used for receiving
     *            the data.
     * @param data
     *            Raw data received from the given sender.
     */
    void receiveData(Object senderId, byte[] data);
}
