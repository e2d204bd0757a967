/*
 * Answers another agent's KOR update request. setTask must be given a KORUpdateRequest before run
 * is called. run asks the agent register for the structure update message since the requester's id
 * and turns it into a response that carries the request's id. It addresses that response to the
 * requester's id and transport address and hands it to the dispatcher to send. The worker keeps
 * only the last task set.
 */
package org.ellenix.worker.kor;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers another agent's request for the structure updates of the local KOR subtree.
 */
public class KORUpdateRequestWorker implements Worker {
    private static final Logger LOGGER = LoggerFactory.getLogger(KORUpdateRequestWorker.class);
    /**
     * Set by setTask; run dereferences it, so calling run before setTask throws a
     * NullPointerException.
     */
    private KORUpdateRequest msg;
    private final IWorkerDispatcher parent;
    private final AgentRegister ar;

    public KORUpdateRequestWorker(final IWorkerDispatcher dispatcher, final AgentRegister register) {
        this.parent = dispatcher;
        this.ar = register;
    }

    @Override
    public final void run() {
        LOGGER.debug("Sending KOR update since {} to {}", msg.getSinceId(), msg.getSourceId());
        final Message update = ar.getStructureUpdateMessageSinceID(msg.getSinceId());
        // the answer to the request
        update.setId(msg.getId().toString());
        // Keeping the request's id and marking the message as a response lets the requester's
        // synchronized send match the answer to its request.
        update.setResponse(true);
        update.setDestinationId(msg.getSourceId());
        update.setDestinationAddress(msg.getSourceAddress());
        // The source is this agent's own transport address, looked up in its register by its own
        // id.
        update.setSourceAddress(ar.getTransportAddress(ar.getMyId()));
        parent.send(update);
    }

    @Override
    public final void setTask(final Message task) {
        if (task instanceof KORUpdateRequest) {
            msg = (KORUpdateRequest) task;
        } else {
            // Any other message type is refused; a null task fails here with a
            // NullPointerException from getClass instead.
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }
}
