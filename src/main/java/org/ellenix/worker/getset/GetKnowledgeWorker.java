package org.ellenix.worker.getset;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VirtualNodeException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.transport.TransportAddress;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a GET request by delegating it to the KOR in which the local knowledge
 * resides.<br/>
 * 
 */
public class GetKnowledgeWorker implements Worker {
    private GetKnowledge msg;
    private static final Logger LOGGER = LoggerFactory.getLogger(GetKnowledgeWorker.class);
    private final IWorkerDispatcher parent;
    private final AgentRegister ar;
    private final ClientRegister cr;
    private final IKnowledgeObjectRegister kor;

    /**
     * Create a GetKnowledgeWorker.
     * 
     * @param dispatcher
     *            The IWorkerDispatcher that is used to send the response.
     * @param register
     *            The AgentRegister instance to be used, needed for address resolution.
     * @param myKor
     *            The KOR instance where the knowledge resides.
     * @param cRegister
     *            The ClientRegister to be used to look up virtual nodes.
     */
    public GetKnowledgeWorker(final IWorkerDispatcher dispatcher, final AgentRegister register,
            final IKnowledgeObjectRegister myKor, final ClientRegister cRegister) {
        parent = dispatcher;
        ar = register;
        cr = cRegister;
        kor = myKor;
    }

    /**
     * Run this GetKnowledgeWorker, executing the address resolution and access through the KOR.
     */
    @Override
    public final void run() {
        handleRequest();
    }

    /**
     * Set an error for a GetKnowledge message and send it back to the sender.
     * 
     * @param response
     *            The GetKnowledge message to set the error in.
     * @param clazz
     *            The class of the error exception to set the error codes for.
     * @param errorText
     *            The error message to be set.
     */
    private void setError(final GetKnowledge response, final Class<?> clazz, final String errorText) {
        response.setError(true);
        response.setErrorCodeMajor(VslExceptionFactory.getMajorCode(clazz));
        response.setErrorCodeMinor(VslExceptionFactory.getMinorCode(clazz));
        response.setErrorMessage(errorText);
        LOGGER.debug("Sending error {}: {} back to {}.", clazz.getCanonicalName(),
                response.getErrorCodeMajor() + "." + response.getErrorCodeMinor() + ": " + errorText,
                response.getDestinationId());
        parent.send(response);
    }

    /**
     * Resolve the address and get the requested value.
     */
    private void handleRequest() {
        String address = msg.getAddress();

        // Create the response for the client
        GetKnowledge response;
        try {
            response = (GetKnowledge) msg.createResponseMessage();
        } catch (Exception e) {
            LOGGER.debug("Cannot create response message {}", e.getMessage());
            return;
        }

        // Get the requested address
        // Address resolution: check if any part of the address belongs to a
        // virtual node, if yes, forward the original getRequest to the node
        if (msg.getAddress() == null || msg.getAddress().equals("")) {
            setError(response, RequiredDataMissingException.class,
                    "Requested address was null or empty.");
        } else {
            try {
                String amIVirtual = kor.getAvailableSubAddress(address);
                // Are we inside a virtual node?
                // if yes, completely forward the original request to the
                // service
                if (kor.getTypes(amIVirtual, "system").contains("/system/virtualNode")) {
                    String serviceId = kor.get(amIVirtual + "/serviceId/value", "system");
                    LOGGER.debug("Calling virtual node at {} ({}) with full address {}.",
                            amIVirtual, serviceId, address);

                    // Resolve the transport address of the service
                    TransportAddress serviceTransportAddress;
                    if (cr.containsClient(serviceId)) {
                        serviceTransportAddress = cr.getTransportAddress(serviceId);
                    } else if (ar.containsClient(serviceId)) {
                        serviceTransportAddress = ar.getTransportAddress(serviceId);
                    } else {
                        setError(response, VirtualNodeException.class, "No transportmapping found.");
                        return;
                    }
                    // Set the destination to: agent->service
                    String destinationId = NodeTree.makeWellFormedAddress(serviceId);
                    // But if the ID of the service is fully qualified
                    // (contains the agent ID), leave it as is.
                    if (!destinationId.startsWith(NodeTree.makeWellFormedAddress(ar.getMyId()))) {
                        destinationId = NodeTree.makeWellFormedAddress(ar.getMyId() + "/"
                                + serviceId);
                    }

                    msg.setDestinationId(destinationId);
                    msg.setDestinationAddress(serviceTransportAddress);
                    msg.setSourceAddress(ar.getTransportAddress(ar.getMyId()));
                    LOGGER.debug("Forwarding virtual get-request for address {} from {} to {}",
                            address, msg.getSourceId(), msg.getDestinationId());

                    parent.send(msg);
                    return;
                }
                // Are we accessing a list member?
                if (amIVirtual.length() < address.length()) {
                    try {
                        // 1 for slash
                        String remaining = address.substring(amIVirtual.length() + 1);
                        String position = remaining.contains("/") ? remaining.substring(0,
                                remaining.indexOf("/")) : remaining;
                        remaining = remaining.substring(position.length());

                        int requestedListPosition = Integer.parseInt(position);
                        if (kor.getTypes(amIVirtual, "system").contains("/system/list")
                                && requestedListPosition > 0) {
                            String elementsString = kor.get(amIVirtual + "/elements/value",
                                    (msg.getAccessId() != null && !msg.getAccessId().isEmpty())
                                            ? msg.getAccessId() : msg.getSourceId());
                            String[] listElementIds = elementsString.split("/");
                            if (requestedListPosition > listElementIds.length) {
                                LOGGER.debug("List add at request out of bounds {} vs {}.",
                                        requestedListPosition, listElementIds.length);
                                setError(response, NodeNotExistingException.class,
                                        "Requested position out of bounds.");
                                return;
                            }

                            LOGGER.debug("Serving list node at position {} from [{}]",
                                    requestedListPosition, elementsString);
                            address = amIVirtual + "/elements/"
                                    + listElementIds[requestedListPosition - 1] + remaining;
                        }
                    } catch (NumberFormatException e) {
                        LOGGER.debug("It seems not to be a list at {} (accessing {})", amIVirtual,
                                address);
                    }
                }
                if (!response.isError()) {
                    // If no ID is set, use the source id (will only work for
                    // local identities!)
                    String id;
                    // use the accessID (user id) if available, else the source
                    // id (client id)
                    if (msg.getAccessId() != null && !msg.getAccessId().isEmpty()) {
                        id = msg.getAccessId();
                    } else {
                        id = msg.getSourceId();
                    }
                    // query the kor for the requested address
                    String knowledge = this.kor.get(address, id);
                    // write the result to the (serialized) msg
                    response.setKnowledge(knowledge);
                    LOGGER.debug("Result of get: '{}'", knowledge);
                    response.setError(false);
                }
            } catch (NodeNotExistingException e) {
                LOGGER.debug("The requested node does not exists: {}", e.getMessage());
                setError(response, NodeNotExistingException.class,
                        "Could not get value, invalid/unknown address specified: "
                                + msg.getAddress());
                return;
            } catch (NoPermissionException e) {
                LOGGER.debug("No permission to read the requested node: {}", e.getMessage());
                setError(response, NoPermissionException.class,
                        "Could not get value, permission to write at the specified address was denied");
                return;
            } catch (NodeLockedException e) {
                LOGGER.debug("Cannot access the node because it is locked: {}", e.getMessage());
                setError(response, NodeLockedException.class, "Could not get value, the node "
                        + msg.getAddress() + " is locked");
                return;
            }

            LOGGER.debug("Get-request processed, sending response");
            parent.send(response);
        }
    }

    /**
     * Add the task to be executed to the worker.
     * 
     * @param task
     *            The task for the worker. Has to be of type "GetKnowledge", otherwise the
     *            IllegalArgumentException is raised
     */
    @Override
    public final void setTask(final Message task) {
        if (task instanceof GetKnowledge) {
            msg = (GetKnowledge) task;

        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }
    }
}
