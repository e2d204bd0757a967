/*
 * Grants a reader id access to a KOR subtree on request. run takes the AddReader message stored by
 * setTask and calls the KOR with the address, the requester's source id and the reader id. It then
 * sends one response to the dispatcher. A locked or missing node becomes an error response with
 * codes from VslExceptionFactory, and setTask must be called before run.
 */
package org.ellenix.worker.getset;

import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.AddReader;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A AddReaderWorker handles the request to add a reader to a KOR node and serves the AddReader
 * request.
 * 
 */
public class AddReaderWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddReaderWorker.class);
    private AddReader msg;
    private final IWorkerDispatcher parent;

    /**
     * Create a AddReaderWorker using a dispatcher.
     * 
     * @param dispatcher
     *            The IWorkerDispatcher instance handling the AddReader worker.
     */
    public AddReaderWorker(IWorkerDispatcher dispatcher) {
        parent = dispatcher;
    }

    /**
     * If the response cannot be created, run returns without sending anything. Otherwise the reply
     * carries either no error fields or those of the caught exception.
     */
    @Override
    public final void run() {
        IKnowledgeObjectRegister kor = KnowledgeHandler.getInstance().getKor();
        AddReader response;
        try {
            response = (AddReader) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }

        try {
            // The source id is passed as the identity making the change and the reader id as the
            // one being granted. Only the two exceptions below are turned into error replies.
            kor.addReaderToSubtree(msg.getAddress(), msg.getSourceId(), msg.getReaderId());
        } catch (NodeLockedException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(NodeLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(NodeLockedException.class));
            response.setErrorMessage("Could not add reader id " + msg.getReaderId()
                    + " to subtree at " + msg.getAddress() + " because the node is locked");
        } catch (NodeNotExistingException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NodeNotExistingException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NodeNotExistingException.class));
            response.setErrorMessage("Could not add reader to " + msg.getAddress()
                    + ", the node does not exist");
        }

        parent.send(response);
    }

    @Override
    public final void setTask(Message task) {
        // Tasks that are not AddReader are rejected with IllegalArgumentException, leaving msg
        // unchanged.
        if (task instanceof AddReader) {
            msg = (AddReader) task;

        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }
    }
}
