package org.ellenix.worker.agent;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.BcNewAgent;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.HandshakeOffer;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles handshake offers and the responses to them.
 * 
 * 
 */
public class HandshakeOfferWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(HandshakeOfferWorker.class);

    private static final int BCST_AMT = 3;
    private static final int BCST_INTERVAL = 2000;
    private HandshakeOffer msg;

    private IWorkerDispatcher wd;
    private AgentRegister ar;
    private IKnowledgeObjectRegister kor;

    /**
     * 
     * @param wd
     *            The worker dispatcher used to send the response message
     * @param ar
     *            A reference to the local agent register
     * @param kor
     *            A reference to the KOR
     */
    public HandshakeOfferWorker(final IWorkerDispatcher wd, final AgentRegister ar,
            final IKnowledgeObjectRegister kor) {
        this.wd = wd;
        this.ar = ar;
        this.kor = kor;
    }

    @Override
    public void run() {
        if (msg.isResponse()) {
            handleResponse();
        } else {
            handleRequest();
        }

    }

    private void handleRequest() {

        // verify if we are waiting for a handshake offer response
        // or if the previous one must have been already handled and timed out
        // as we only have one handshake at the same time
        if (ar.isWaitingForHandshakeOffer()) {
            // lock waitingForHandshakeOffer
            ar.setWaitingForHandshakeOffer(false);
            // set handshakeOfferTimestamp to now, we are responding
            // and expecting the handshake to establish the connection
            ar.setHandshakeOfferTimestamp(System.currentTimeMillis());
        } else {
            // if our previous offer has to time out, we are not going to handle this message
            // on the other hand, if it timed out we will accept this offer
            long handshakeOfferTimestamp = ar.getHandshakeOfferTimestamp();
            // calculate timeout
            if (handshakeOfferTimestamp + 3000 >= System.currentTimeMillis()) {
                LOGGER.debug("Won't do handshake with {}, another offer was already accepted.", msg.getSourceId());
                return;
            } else {
                LOGGER.debug("Previous handshake offer timed out, accepting this one.");
                ar.setHandshakeOfferTimestamp(System.currentTimeMillis());
            }
        }
        HandshakeOffer response = null;
        try {
            response = (HandshakeOffer) msg.createResponseMessage();
        } catch (final Exception e) {
            LOGGER.warn("Error creating response message: {}", e.getLocalizedMessage());
            return;
        }
        // add our stuff to the response
        LOGGER.debug("Accepting handshake offer from {}", msg.getSourceId());
        final String id = ar.getMyId();
        response.setIpv4Address(ar.getTransportIPv4Address(id));
        response.setIpv4Broadcast(ar.getTransportIPv4BroadcastAddress(id));
        response.setIpv6Address(ar.getTransportIPv6Address(id));
        response.setIpv6Multicast(ar.getTransportIPv6MulticastAddress(id));
        response.setTcpPort(ar.getTransportTCPPort(id));
        response.setUdpPort(ar.getTransportUDPPort(id));
        response.setOsgiId(ar.getOsgiId(id));
        response.setSupportedProtocols(ar.getTransportProtocolsSupported(id));
        response.setSourceAddress(ar.getTransportAddress(ar.getMyId()));
        response.setSourceId(ar.getMyId());
        response.setDestinationId(msg.getSourceId());
        response.setDestinationAddress(msg.getSourceAddress());
        response.setGroupId("*");

        wd.send(response);
    }

    private void handleResponse() {

        LOGGER.debug("Received handshake offer response from {}", msg.getSourceId());
        final String agentId = msg.getSourceId();
        final String basePath = "/agentRegister";
        final String requesterId = "clientRegister";

        boolean locked = false;
        // lock kor
        while (!locked) {
            try {
                try {
                    kor.lockSubtree(basePath, requesterId);
                    locked = true;
                } catch (final NodeLockedException e1) {
                    Thread.sleep(200);
                } catch (final NoPermissionException e) {
                    LOGGER.warn("Cannot add new agent to register: {}", e.getLocalizedMessage());
                    return;
                } catch (final NodeNotExistingException e) {
                    LOGGER.warn("cannot add new agent to register: {}", e.getLocalizedMessage());
                    return;
                } catch (final ChildLockedException e1) {
                    Thread.sleep(200);
                } catch (final ParentLockedException e1) {
                    Thread.sleep(200);
                }
            } catch (final InterruptedException e1) {
                // stopped while waiting for the lock
                Thread.currentThread().interrupt();
                return;
            }
        }
        // store agent specific data to the kor
        if (msg.getIpv4Address() == null && msg.getIpv6Address() == null && msg.getOsgiId() == null) {
            LOGGER.error("Neither ipv4/ipv6 address nor OSGi ID specified in broadcast announcement from {}, won't continue handshake process.", msg.getSourceId());
            try {
                kor.unlockSubtree(basePath, requesterId);
            } catch (final Exception e) {
                LOGGER.warn("Cannot unlock previous lock on the agentregister subtree: {}", e.getLocalizedMessage());
            }
            return;
        }
        // Remove old agent entry and replace it by the new one further down
        ar.removeClient(agentId);

        if (msg.getIpv4Address() != null) {
            ar.setTransportIPv4Address(agentId, msg.getIpv4Address());
        }
        if (msg.getIpv4Broadcast() != null) {
            ar.setTransportIPv4BroadcastAddress(agentId, msg.getIpv4Broadcast());
        }
        if (msg.getIpv6Address() != null) {
            ar.setTransportIPv6Address(agentId, msg.getIpv6Address());
        }
        if (msg.getIpv6Multicast() != null) {
            ar.setTransportIPv6MulticastAddress(agentId, msg.getIpv6Multicast());
        }
        if (msg.getOsgiId() != null) {
            ar.setOsgiId(agentId, msg.getOsgiId());
        }
        if (msg.getSupportedProtocols() != null) {
            ar.setTransportProtocolsSupported(agentId, msg.getSupportedProtocols());
        }
        ar.setTransportTCPPort(agentId, msg.getTcpPort());
        ar.setTransportUDPPort(agentId, msg.getUdpPort());
        ar.setKorVersionId(agentId, 0);
        // store the hashprefix this agent wants to use
        ar.setHashPrefix(agentId, msg.getHashPrefix());

        // unlock again
        try {
            kor.unlockSubtree(basePath, requesterId);
        } catch (final Exception e) {
            LOGGER.warn("Cannot unlock previous lock on the agentregister subtree: {}", e.getLocalizedMessage());
        }
        LOGGER.debug("Agent {} added to the agent register", agentId);

        // send a handshake notification with our entries in the register and
        // force if the receiving agent has to give up the rekeying if it is in our range
        final Handshake response = new Handshake(ar);


        response.setDestinationId(agentId);

        response.setSourceId(ar.getMyId());
        response.setNetworkSize(ar.getAllClientIDs().size());

        response.setSymKey(ar.getMySymKey());
        response.setGroupId("*");
        // use our current groupId, a rekeying notification will follow as well
        response.setNewGroupId(ar.getMyGroupId());

        LOGGER.debug("Starting full handshake with {}", msg.getSourceAddress());

        wd.send(response);
        // send three broadcasts for the new agent on the network
        BcNewAgent broadcast = new BcNewAgent(msg, ar);
        for (int i = 0; i < BCST_AMT; i++) {
            try {
                LOGGER.debug("Broadcasting information about the new agent.");
				wd.send(broadcast);
                Thread.sleep(BCST_INTERVAL);
            } catch (final InterruptedException e) {
                LOGGER.debug(e.getMessage());
            }
        }

    }

    @Override
    public void setTask(final Message task) {
        if (task instanceof HandshakeOffer) {
            msg = (HandshakeOffer) task;
        } else {
            throw new IllegalArgumentException(
                    "Worker got unsupported task class: " + task.getClass());
        }

    }

}
