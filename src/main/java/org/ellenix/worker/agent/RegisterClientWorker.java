/*
 * Handles a client's registration request at this agent and answers it. run drops expired
 * requests. Otherwise it builds a response addressed to the client under this agent's id and fills
 * in the agent's own transport details. While holding a lock on the client register, it records
 * the client's transport data and creates or restores the client's knowledge subtree in the
 * knowledge object register. It then sends the response through the dispatcher. setTask must store
 * a RegisterClient message before run, which reads it without a null check.
 */
package org.ellenix.worker.agent;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.exceptions.AgentErrorException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.NotFoundException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.RegisterClient;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a VOS application at a communication agent.
 *
 */
public class RegisterClientWorker implements Worker
{
    /**
     * Set only by setTask; calling run before setTask fails with a NullPointerException on the
     * first access.
     */
    private RegisterClient msg;
    private final static Logger LOGGER
        = LoggerFactory.getLogger(RegisterClientWorker.class);
    private final IWorkerDispatcher parent;
    private final AgentRegister  ar;
    private final ClientRegister cr;
    private final IKnowledgeObjectRegister  kor;

    public RegisterClientWorker(final IWorkerDispatcher dispatcher,
                                final AgentHandler ah,
                                final IKnowledgeObjectRegister myKor)
    {
        super();
        this.parent = dispatcher;
        // Both registers are fetched from the handler once, at construction, and the same
        // references are used by every later run.
        this.ar = ah.getAgentRegister();
        this.cr = ah.getClientRegister();
        this.kor = myKor;
    }

    @Override
    public final void run() {
        // Expired requests are dropped silently: no response is sent, so the requester never gets
        // a reply.
        if (msg.isExpired()) {
            LOGGER.info("Not processing expired client registration request "
                        + "from {}@{}.",
                        msg.getSourceId(), msg.getSourceAddress());
            return;
        }

        RegisterClient response;
        try {
            // The response goes to the client's fully qualified id, made well-formed from agent id
            // + "/client:" + client id, e.g. "agent1/client:c7". The destination address is
            // cleared. Any failure while building it ends run without sending anything.
            response = (RegisterClient) this.msg.createResponseMessage();
            response.setDestinationId(NodeTree.makeWellFormedAddress(
                                          this.ar.getMyId() + "/client:"
                                          + msg.getClientId()));
            response.setDestinationAddress(null);
        } catch (Exception e) {
            LOGGER.warn("Error creating response message: {}", e.getMessage());
            return;
        }

        //fill in the agent's data for the response
        response.setAgentId(this.ar.getMyId());
        // All four agent transport values are looked up under this agent's own id in the agent
        // register.
        response.setAgentIpv4Address(
            this.ar.getTransportIPv4Address(this.ar.getMyId()));
        response.setAgentIpv6Address(
            this.ar.getTransportIPv6Address(this.ar.getMyId()));
        response.setAgentUdpPort(
            this.ar.getTransportUDPPort(this.ar.getMyId()));
        response.setAgentTcpPort(
            this.ar.getTransportTCPPort(this.ar.getMyId()));
        // Built by plain concatenation, e.g. "/agent1/c7", without the well-formed normalization
        // applied to the node-tree addresses below.
        response.setClientKnowledgeAddress(
            "/" + this.ar.getMyId() + "/" + this.msg.getClientId());
        response.setClientId(this.msg.getClientId());

        String clientId = msg.getClientId();
        // Recomputed with the same expression as the response destination, and passed with every
        // knowledge register call below.
        String fqId = NodeTree.makeWellFormedAddress(
            this.ar.getMyId() + "/client:" + clientId);

        // Holding the client register's monitor makes the replace, add and roll-back steps below
        // atomic with respect to other code that locks the same register object.
        synchronized (this.cr) {
            String address
                = NodeTree.makeWellFormedAddress(
                    this.ar.getMyId() + "/" + clientId);

            String knowledge = null;
            // A reused client id replaces the old entry. The old subtree is read first so it can
            // be restored after removal. If that read fails, knowledge stays null and a subtree is
            // built afresh later.
            if (this.cr.containsClient(clientId)) {
                LOGGER.warn("A service with ID {} is still "
                    + "connected from {}:{} and {}[::{}]. Reusing the name"
                    + " for the new service and remapping to {}:{} "
                    + "and {}[::{}]...",
                    clientId,
                    this.cr.getTransportIPv4Address(clientId),
                    this.cr.getTransportTCPPort(clientId),
                    this.cr.getTransportIPv6Address(clientId),
                    this.cr.getTransportTCPPort(clientId),
                    this.msg.getClientIpv4Address(),
                    this.msg.getClientTcpPort(),
                    this.msg.getClientIpv6Address(),
                    this.msg.getClientTcpPort());

                //clone knowledge before removing the old client
                try {
                    knowledge = this.kor.get(address, fqId);
                } catch (Exception e1) {
                    knowledge = null;
                }

                //remove the old client registration
                this.cr.removeClient(clientId);
            }
            // Nothing earlier in run sets the error flag, so this depends only on the state of the
            // freshly created response.
            if (!response.isError()) {
                LOGGER.trace("adding client {} to CR.", clientId);
                // A null or empty model id leads to the default /system/service model below.
                String type = this.msg.getModelId();

                this.cr.setTransportIPv4Address(clientId,
                                      this.msg.getClientIpv4Address());
                this.cr.setTransportIPv6Address(clientId,
                                      this.msg.getClientIpv6Address());
                this.cr.setTransportTCPPort(clientId,
                                             this.msg.getClientTcpPort());
                this.cr.setOsgiId(clientId,
                                             this.msg.getClientOsgiId());

                // Stays false when the check fails with anything other than a missing node, so
                // such failures are treated as though no subtree existed.
                boolean alreadyThere = false;
                try {
                    this.kor.get(address, fqId);
                    LOGGER.info("Reusing existing subtree at {}.", address);
                    alreadyThere = true;
                } catch (NodeNotExistingException e) {
                    alreadyThere = false;
                } catch (Exception e) {
                    LOGGER.error("Could not check for existence of {}.",
                                 address);
                    e.printStackTrace();
                }

                // Restored knowledge takes priority. Otherwise a requested model builds a new
                // subtree and adds the /system/service type, but only when no subtree exists. In
                // every remaining case, including an existing subtree with a requested model, the
                // /system/service model is added.
                try {
                    //we had a backup of the old knowledge
                    if (knowledge != null) {
                        this.kor.addSubtreeFromSerialized(address, fqId,
                                                  knowledge);
                        //add requested type if provided
                    } else if ((type != null)
                               && (!type.isEmpty())
                               && (!alreadyThere)) {
                        this.kor.addSubtreeFromModelID(address, type, fqId);
                        this.kor
                        .addType(address, fqId, "/system/service");
                    //add default type
                    } else {
                        this.kor.addSubtreeFromModelID(address,
                        						"/system/service", fqId);
                    }
                } catch (ModelNotFoundException e) {
                    // This branch only flags the response as not found. The client register
                    // entries written above are left in place.
                    LOGGER.warn("Could not add type '{}' to the service {}"
                                + ", error was: {}", type, clientId,
                                e.getMessage());
                    response.setError(true);
                    response.setErrorCodeMajor(VslExceptionFactory
                                                   .getMajorCode(
                                                       NotFoundException
                                                           .class));
                    response.setErrorCodeMinor(VslExceptionFactory
                                                   .getMinorCode(
                                                       NotFoundException
                                                           .class));
                    response.setErrorMessage(
                        "Could not register service '"
                        + clientId + "' because the model with ID '"
                        + type + "' could not be found.");
                } catch (Exception e) {
                    LOGGER.info("Could not register service with ID {}"
                                + ", error was: {}",
                                clientId, e.getMessage(), e);

                    // Any other failure rolls back the knowledge subtree and the client register
                    // entry before reporting an agent error. If removing the subtree fails, that
                    // is logged and the client entry is still removed.
                    try {
                        this.kor.removeSubtree(address, fqId);
                    } catch (Exception e1) {
                        LOGGER.error("Could not remove knowledge of client {}"
                                     + " at {}!", clientId, address);
                        e1.printStackTrace();
                    }
                    this.cr.removeClient(clientId);
                    LOGGER.debug("Removed client {} as it could not"
                                 + " be registered.",
                                 clientId);

                    response.setError(true);
                    response.setErrorCodeMajor(VslExceptionFactory
                                                   .getMajorCode(
                                                       AgentErrorException
                                                           .class));
                    response.setErrorCodeMinor(VslExceptionFactory
                                                   .getMinorCode(
                                                       AgentErrorException
                                                           .class));
                    response.setErrorMessage(
                        "Could not register service '"
                        + clientId + "': " + e.getMessage());
                }
            }
        }

        LOGGER.debug("Sending register response back to {} @ {},"
                     + " source is {} @ {}",
                     response.getDestinationId(),
                     response.getDestinationAddress(),
                     response.getSourceId(), response.getSourceAddress());

        // Reached on both success and error, so the client always gets a reply unless the request
        // was expired or the response could not be built.
        this.parent.send(response);
    }

    @Override
    public final void setTask(final Message task) {
        // Any other message type throws IllegalArgumentException and leaves the previously stored
        // task unchanged. A null task fails with a NullPointerException on task.getClass().
        if (task instanceof RegisterClient) {
            this.msg = (RegisterClient) task;
        } else {
            throw new IllegalArgumentException(
                "Worker got unsupported task class: " + task.getClass());
        }
    }
}
