package org.ellenix.messaging;

import java.util.Observer;
import java.util.concurrent.Future;

/**
 * Extends Observer so it can be registered with a message handler through addNewObserver, and
 * Runnable so it can run on its own thread, as the tests do with new Thread(...).start().
 */
public interface IWorkerDispatcher extends Observer, Runnable {

    /**
     * Sends the given message (asynchronously, without reply).
     * 
     * @param msg
     */
    public void send(Message msg);

    /**
     * Sends a message asynchronously and expects a result. This can be used to
     * wait for a result without using a busy loop.
     * 
     * @param msg
     * @return A future on a message that will be either null because something
     *         went wrong or a Response Message.
     */
    public Future<Message> sendSynchronized(final Message msg);

    /**
     * Shuts down all active components of this Worker Dispatcher
     */
    public void shutdown();

    /**
     * Adds an Observer to this Worker Dispatcher
     * 
     * @param o
     */
    public void addNewObserver(Observer o);

    /**
     * Set the agent id for this daemon (in case it has changed etc.)
     * 
     * @param localAgentId
     */
    public void setLocalId(String localAgentId);
}
