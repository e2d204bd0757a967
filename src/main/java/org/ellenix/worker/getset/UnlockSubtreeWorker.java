/*
 * Handles one UnlockSubtree message: after setTask supplies it, run() asks the knowledge object
 * register to release the lock on the subtree at the message's address, then sends the response
 * through the dispatcher, carrying error codes when the unlock fails.
 */
package org.ellenix.worker.getset;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.UnlockSubtree;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workerthread for the UnlockSubtree messagetype
 */
public class UnlockSubtreeWorker implements Worker
{

    private UnlockSubtree msg;
    private static final Logger LOGGER = LoggerFactory.getLogger(UnlockSubtreeWorker.class);
    private final IWorkerDispatcher parent; // Dispatcher to send response to
    private final IKnowledgeObjectRegister kor; // KOR holding the lock

    /**
     * Constructor for an UnlockSubtreeWorker.
     * 
     * @param dispatcher
     *            Dispatcher to send the response to.
     * @param myKor
     *            Knowledge object register to process the unlock.
     */
    public UnlockSubtreeWorker(IWorkerDispatcher dispatcher, IKnowledgeObjectRegister myKor)
    {
        parent = dispatcher;
        kor = myKor;
    }

    @Override
    public final void run()
    {
        UnlockSubtree response;
        try {
            // Built before the unlock, so a message that cannot be answered leaves the lock
            // untouched.
            response = (UnlockSubtree) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }

        // The lock holder is the user id if given, else the sender
        String id = msg.getSourceId();
        // An empty user id counts as absent, so the sender's id is used.
        if (msg.getUserId() != null && !msg.getUserId().isEmpty()) {
            id = msg.getUserId();
        }

        try {
            kor.unlockSubtree(msg.getAddress(), id);
        } catch (ParentLockedException | NoPermissionException | NodeNotExistingException e) {
            response.setError(true);
            // Major and minor codes are looked up by exception class, so two failures of the same
            // class get the same codes whatever their messages.
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(e.getClass()));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(e.getClass()));
            response.setErrorMessage(e.getMessage());
            LOGGER.debug(e.getMessage());
        }

        parent.send(response);
    }

    @Override
    public final void setTask(Message task)
    {
        if (task instanceof UnlockSubtree) {
            msg = (UnlockSubtree) task;
        } else {
            // Fails at setTask, naming the offending class, instead of at a cast later in run().
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }
}
