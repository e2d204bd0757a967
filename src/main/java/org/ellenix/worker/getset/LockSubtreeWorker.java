/*
 * Handles one LockSubtree request: setTask stores the incoming message, and run builds a response
 * from it, locks the subtree at the message's address in the knowledge object register on behalf
 * of the requesting identity, and hands the response to the dispatcher. Each of the five
 * lock-related register exceptions is turned into an error flag, major and minor codes and the
 * exception text on the response. The requester therefore gets exactly one reply, whether the lock
 * succeeded or failed in one of these ways. setTask has to be called before run, because run reads
 * the stored message.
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
import org.ellenix.messaging.types.LockSubtree;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workerthread for the LockSubtree messagetype
 */
public class LockSubtreeWorker implements Worker
{

    /**
     * Assigned only through setTask and read by run, so the task has to be set before the worker
     * runs.
     */
    private LockSubtree msg;
    private static final Logger LOGGER = LoggerFactory.getLogger(LockSubtreeWorker.class);
    private final IWorkerDispatcher parent; // Dispatcher to send response to
    private final IKnowledgeObjectRegister kor; // KOR for processing
                                                   // and setting knowledge
    /**
     * Constructor for a LockSubtreeWorker.
     * 
     * @param dispatcher
     *            Dispatcher to send the response to. Normally, this is the
     *            WorkerDispatcher.
     * @param myKor
     *            Knowledge object register to process subtree lock.
     */

    public LockSubtreeWorker(IWorkerDispatcher dispatcher, IKnowledgeObjectRegister myKor)
    {
        parent = dispatcher;
        kor = myKor;
    }

    @Override
    public final void run()
    {
        LockSubtree response;
        try {
            // The response is created from the request before any work, so it can carry either the
            // success or the error fields. If creation fails there is nothing to reply with, so
            // the worker only logs and stops without touching the register.
            response = (LockSubtree) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }

        //Set user Id
        String id = msg.getSourceId();
        // The lock is taken as the user id when one is present and non-empty. A null or "" user id
        // falls back to the source id.
        if (msg.getUserId() != null && !msg.getUserId().isEmpty()) {
            id = msg.getUserId();
        }

        // Lock subtree
        try {
            // On success the response is sent without any error fields set.
            kor.lockSubtree(msg.getAddress(), id);
        } catch (NodeLockedException e) {
            // Each catch fills the same four error fields, with major and minor codes derived from
            // the exception class through VslExceptionFactory, and then falls through to the
            // single send after the try block.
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
        // Only LockSubtree messages are accepted. Any other type is rejected with
        // IllegalArgumentException, and the previously stored message is left as it was.
        if (task instanceof LockSubtree) {
            msg = (LockSubtree) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }
}
