/*
 * No-op IMessageHandler for tests: send, shutdown and update discard their input, and the forward
 * lookups return null. Only addNewObserver has an effect, registering the observer on this
 * Observable.
 */
package org.ellenix.messaging;

import java.util.Observable;
import java.util.Observer;

import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.transport.TransportAddress;

public class MockMessageHandler extends Observable implements IMessageHandler {

    @Override
    public final void send(Message msg) {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public void update(Observable o, Object arg) {

    }

    @Override
    public void addNewObserver(Observer o) {
        // Nothing in this class calls notifyObservers, so registered observers are never notified.
        this.addObserver(o);

    }

    @Override
    public void addForwardDestinationMapping(String messageId,
            String destinationId, TransportAddress destinationAddress) {

    }

    @Override
    public String getForwardDestinationId(String messageId) {
        return null;
    }

    @Override
    public TransportAddress getForwardDestinationAddress(String messageId) {
        return null;
    }

}
