package org.ellenix.transport.dispatcher;

import java.util.Observer;

/**
 * Passes outgoing messages (as an Observer) to the transports and incoming ones to its observers.
 * Runs on its own thread until shutDown().
 */
@SuppressWarnings("deprecation")
public interface ITransportDispatcher extends Observer, Runnable {

    /**
     * @param o
     *            gets every incoming message
     */
    void addNewObserver(Observer o);

    /** Shuts down the transports and ends run(). */
    void shutDown();
}
