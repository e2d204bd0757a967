/*
 * Handles one RemoveKnowledge request by deleting the node at the message's address together with
 * its subtree, acting as the requester's identity, and replying through the dispatcher. setTask
 * stores the message and must be called first. run then creates the response, performs the removal
 * and sends the response once. That send happens whether the removal worked or failed with one of
 * the five caught register exceptions, whose class is turned into major and minor error codes.
 */
package org.ellenix.worker.getset;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.RemoveKnowledge;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workerthread for the RemoveKnowledge messagetype
 */
public class RemoveKnowledgeWorker implements Worker
{

    /**
     * The request to act on, assigned in setTask and read in run.
     */
    private RemoveKnowledge msg;
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoveKnowledgeWorker.class);
    private final IWorkerDispatcher parent; // Dispatcher to send response to

    private final IKnowledgeObjectRegister kor; // kor for processing knowledge

    /**
     * Constructor for a RemoveKnowledgeWorker.
     * 
     * @param dispatcher
     *            Dispatcher to send the response to. Normally, this is the
     *            WorkerDispatcher.
     * @param myKor
     *            Knowledge object register to process remove.
     */

    public RemoveKnowledgeWorker(IWorkerDispatcher dispatcher, IKnowledgeObjectRegister myKor)
    {
        parent = dispatcher;
        kor = myKor;
    }

    @Override
    public final void run()
    {
        RemoveKnowledge response;
        try {
            // Without a response object there is no way to reply, so the failure is only logged
            // and the removal is not attempted.
            response = (RemoveKnowledge) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }

        //Set user Id
        String id = msg.getSourceId();
        // A non-empty user id takes precedence over the source id as the identity passed to
        // removeSubtree. A null or "" user id falls back to the source id.
        if (msg.getUserId() != null && !msg.getUserId().isEmpty()) {
            id = msg.getUserId();
        }

        // Remove node with subtree
        try {
            // A single register call removes the node and its subtree. The response carries no
            // data on success; only the error fields are filled on failure.
            kor.removeSubtree(msg.getAddress(), id);
        } catch (NodeLockedException e) {
            // Every catch records the same four error fields, with codes derived from the
            // exception class, so the receiver can tell the failure kind from major and minor code
            // alone. Execution then continues to the send.
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(NodeLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(NodeLockedException.class));
            response.setErrorMessage(e.getMessage());
            LOGGER.debug(e.getMessage());
        } catch (NoPermissionException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(NoPermissionException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(NoPermissionException.class));
            response.setErrorMessage(e.getMessage());
            LOGGER.debug(e.getMessage());
        } catch (NodeNotExistingException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(NodeNotExistingException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(NodeNotExistingException.class));
            response.setErrorMessage(e.getMessage());
            LOGGER.debug(e.getMessage());
        } catch (ChildLockedException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(ChildLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(ChildLockedException.class));
            response.setErrorMessage(e.getMessage());
            LOGGER.debug(e.getMessage());
        } catch (ParentLockedException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(ParentLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(ParentLockedException.class));
            response.setErrorMessage(e.getMessage());
            LOGGER.debug(e.getMessage());
        }

        // Send response
        parent.send(response);
    }

    @Override
    public final void setTask(Message task)
    {
        // Any other message type is refused with an IllegalArgumentException naming its class.
        if (task instanceof RemoveKnowledge) {
            msg = (RemoveKnowledge) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }
}
