/*
 * Test receiver that stores the sender and its own copy of the last raw payload, so tests can
 * check what a transport delivered.
 */
package org.ellenix.transport;

public class MockListener implements IRawReceiver {
    public Object sourceId;
    public byte[] payload;

    public MockListener() {
        super();
    }

    @Override
    public void receiveData(Object senderId, byte[] data) {
        sourceId = senderId;
        payload = data.clone();
    }

    public byte[] getLastMsg() {
        // Before the first receiveData call payload is null, so this throws NullPointerException.
        return payload.clone();
    }

    public Object getLastSender() {
        return sourceId;
    }
}
