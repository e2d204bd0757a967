package org.ellenix.worker.getset;

import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.AddWriter;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A worker to handle requests to add a writer to a KOR subtree.
 * 
 */
public class AddWriterWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddWriterWorker.class);
    private AddWriter msg;
    private final IWorkerDispatcher parent;

    /**
     * Create a AddWriterWorker.
     * 
     * @param dispatcher
     *            The parent dispatcher to get the result and send the reply.
     */
    public AddWriterWorker(IWorkerDispatcher dispatcher) {
        parent = dispatcher;
    }

    /**
     * Run this AddWriter worker. Call the KOR to add a writer to the specified subtree,
     * generates an error response if a KOR Exception occurs. The reply is sent to the specified
     * parent IWorkerDispatcher.
     */
    @Override
    public final void run() {
        IKnowledgeObjectRegister kor = KnowledgeHandler.getInstance().getKor();
        AddWriter response;
        try {
            response = (AddWriter) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }

        try {
            kor.addWriterToSubtree(msg.getAddress(), msg.getSourceId(), msg.getWriterId());
        } catch (NodeLockedException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(NodeLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(NodeLockedException.class));
            response.setErrorMessage("Could not add writer id " + msg.getWriterId()
                    + " to subtree at " + msg.getAddress() + " because the node is locked");
        } catch (NodeNotExistingException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NodeNotExistingException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NodeNotExistingException.class));
            response.setErrorMessage("Could not add writer to " + msg.getAddress()
                    + ", the node does not exist");
        }

        parent.send(response);
    }

    /**
     * Set the task for this worker to execute. Needs to be a AddWriter message.
     * 
     * @param task
     *            The AddWriter task.
     */
    @Override
    public final void setTask(Message task) {
        if (task instanceof AddWriter) {
            msg = (AddWriter) task;

        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }
    }
}
