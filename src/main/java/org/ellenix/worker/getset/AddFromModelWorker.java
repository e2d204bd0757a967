/*
 * Handles a request to build a subtree at an address from a stored model. run takes the message
 * set by setTask and asks the KOR to add the model's subtree under the requester's source id. It
 * then locks the new subtree and, for models whose id contains "system/virtualNode", records the
 * requester as the serviceId value. Each listed KOR exception becomes an error response carrying
 * major and minor codes from VslExceptionFactory. The subtree is then unlocked whatever the
 * outcome, and the response goes to the dispatcher given at construction. setTask must be called
 * before run, since run reads msg without a null check.
 */
package org.ellenix.worker.getset;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.AddFromModel;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A worker to handle requests to add a subtree at an address from a model.
 * 
 */
public class AddFromModelWorker implements Worker {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddFromModelWorker.class);
    /**
     * Request being served; null until setTask accepts an AddFromModel, and replaced on each later
     * call.
     */
    private AddFromModel msg;
    /**
     * Receives the reply built by run; the incoming request itself is never sent back.
     */
    private final IWorkerDispatcher parent;

    /**
     * Create a new AddFromModelWorker.
     * 
     * @param dispatcher
     *            The IWorkerDispatcher to send the result to.
     */
    public AddFromModelWorker(IWorkerDispatcher dispatcher) {
        parent = dispatcher;
    }

    /**
     * Run the AddFromModel worker. Calls the KOR to add the requested model subtree and handles
     * exceptions, creates and sends the reply to the parent IWorkerDispatcher.
     */
    @Override
    public final void run() {
        // The KOR is fetched from the KnowledgeHandler on each run, not held in a field.
        IKnowledgeObjectRegister kor = KnowledgeHandler.getInstance().getKor();
        AddFromModel response;

        try {
            // If no response can be built, the worker returns before touching the KOR, so nothing
            // is added and the requester gets no reply.
            response = (AddFromModel) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }
        response.setResponse(true);
        // The requester's source id is the identity for adding, locking, writing and unlocking, so
        // the lock taken below is released by the same id.
        String id = msg.getSourceId();

        try {
            // These steps run in order, and an exception from any of them skips the rest, so a
            // failed add leaves no lock taken and no serviceId written.
            kor.addSubtreeFromModelID(msg.getAddress(), msg.getModel(), id);
            kor.lockSubtree(msg.getAddress(), id);
            // This is a plain substring test on the model id: any id containing
            // "system/virtualNode" qualifies. In that case the node's serviceId child gets the
            // requester id as its value, written under that same id.
            if (msg.getModel().contains("system/virtualNode")) {
                kor.setValue(msg.getAddress() + "/serviceId", id, id);
            }
        } catch (NodeLockedException e) {
            // Each catch marks the response as an error and fills major and minor codes looked up
            // by exception class, so the codes sent depend only on which exception type was
            // thrown. The success path sets none of these fields.
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(NodeLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(NodeLockedException.class));
            response.setErrorMessage("Cannot add at the specified address, the node is locked: "
                    + e.getMessage());
            LOGGER.debug("Cannot add model '{}', because a node was locked: {}", msg.getModel(),
                    e.getMessage());
        } catch (NoPermissionException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NoPermissionException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NoPermissionException.class));
            // The text reports the request's user id, while the KOR calls above were made with the
            // source id.
            response.setErrorMessage("Cannot add subtree, the specified userid "
                    + msg.getUserId() + " has no permission: " + e.getMessage());
            LOGGER.debug(
                    "Cannot add model '{}' because of insufficient permissions: {}",
                    msg.getModel(), e.getMessage());
        } catch (NodeNotExistingException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NodeNotExistingException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NodeNotExistingException.class));
            response.setErrorMessage("Cannot add at the specified address "
                    + msg.getAddress() + " that node does not exist: " + e.getMessage());
            LOGGER.debug(
                    "Cannot add model '{}' because the specified address '{}' does not exist: {}",
                    msg.getModel(), msg.getAddress(), e.getMessage());
        } catch (ModelNotFoundException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(ModelNotFoundException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(ModelNotFoundException.class));
            response.setErrorMessage("Cannot add the specified model '" + msg.getModel()
                    + "': " + e.getMessage());
            LOGGER.debug(
                    "Cannot add model '{}' because the model could not be found: {}",
                    msg.getModel(), e.getMessage());
        } catch (ParentLockedException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(ParentLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(ParentLockedException.class));
            response.setErrorMessage("Cannot add model at address '" + msg.getAddress()
                    + "' , a parent node is locked: " + e.getMessage());
            LOGGER.debug(
                    "Cannot add model at address '{}' because a parent node is locked: '{}'",
                    msg.getAddress(), e.getMessage());
        } catch (ParentNotExistingException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(ParentNotExistingException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(ParentNotExistingException.class));
            response.setErrorMessage("Cannot add model at address '" + msg.getAddress()
                    + "' a parent node does not exist: " + e.getMessage());
            LOGGER.debug(
                    "Cannot add model at address '{}' the parent address does not exist: {}",
                    msg.getAddress(), e.getMessage());
        } catch (ChildLockedException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(ChildLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(ChildLockedException.class));
            response.setErrorMessage("Cannot add model at address '" + msg.getAddress()
                    + "' because a child node is locked: " + e.getMessage());
            LOGGER.debug(
                    "Cannot add model at adddress '{}' because a child node is locked: {}",
                    msg.getAddress(), e.getMessage());
        } catch (RequiredDataMissingException e) {
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(RequiredDataMissingException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(RequiredDataMissingException.class));
            response.setErrorMessage("Cannot add model '" + msg.getModel()
                    + "' because the model is missing information: " + e.getMessage());
            LOGGER.debug(
                    "Cannot add model '{}' because the model is missing required information: {}",
                    msg.getModel(), e.getMessage());
        }

        try {
            // Unlock is attempted after success and after every caught exception, including
            // failures where no lock was taken. Any exception here is only printed, so the
            // response is still sent.
            kor.unlockSubtree(msg.getAddress(), id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after success and after each caught exception, so the requester gets one reply
        // either way.
        parent.send(response);
    }

    /**
     * Set the task for this worker to execute.
     * 
     * @param task
     *            The AddFromModel task.
     */
    @Override
    public final void setTask(Message task) {
        // Only AddFromModel messages are accepted; any other type throws IllegalArgumentException
        // naming its class and leaves msg unchanged.
        if (task instanceof AddFromModel) {
            msg = (AddFromModel) task;

        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }

    }
}
