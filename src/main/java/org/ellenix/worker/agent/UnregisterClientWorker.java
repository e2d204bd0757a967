/*
 * Removes a client's entry from the client register: setTask stores an UnregisterClient message,
 * and run reads its client id and removes that client.
 */
package org.ellenix.worker.agent;

import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.UnregisterClient;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the location data of a client by using the corresponding information
 * from an <code>UnregisterClient</code> message.
 *
 */
public class UnregisterClientWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnregisterClientWorker.class);
    private UnregisterClient msg;
    private final ClientRegister cr;

    public UnregisterClientWorker(final ClientRegister register) {
        this.cr = register;
    }


    @Override
    public final void run() {
        LOGGER.debug("Unregistering client");

        String clientId = msg.getClientId();

        // Only the client register entry is removed. No knowledge subtree is touched and no
        // response is sent.
        cr.removeClient(clientId);
    }

    @Override
    public final void setTask(final Message task) {
        // Any other message type throws IllegalArgumentException and keeps the previous task.
        if (task instanceof UnregisterClient) {
            this.msg = (UnregisterClient) task;
        }
        else {
            throw new IllegalArgumentException(
                                    "Worker got unsupported task class: "
                                    + task.getClass());
        }

    }

}
