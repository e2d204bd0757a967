/*
 * Adds a broadcast-announced agent to the local agent register. The caller hands the message to
 * setTask, and run then uses it. Announcements from another group, or about this agent itself, are
 * dropped. Otherwise run locks the /agentRegister subtree of the KOR as "clientRegister", copies
 * the announced transport addresses, ports, OSGi id and protocols into the register, and then
 * releases the lock.
 */
package org.ellenix.worker.agent;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.BcNewAgent;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles incoming broadcast messages indicating a new agent.
 * 
 */
public class BcNewAgentWorker implements Worker {
    /**
     * Set only by setTask; run dereferences it at once, so setTask must be called first.
     */
    private BcNewAgent msg;

    private static final Logger LOGGER = LoggerFactory.getLogger(BcNewAgentWorker.class);

    private final AgentRegister ar;
    private final IKnowledgeObjectRegister kor;

    /**
     * 
     * @param ar
     *            A reference to the local agent register
     * @param kor
     *            A reference to the KOR
     */
    public BcNewAgentWorker(final AgentRegister ar, final IKnowledgeObjectRegister kor) {
        this.ar = ar;
        this.kor = kor;
    }

    @Override
    public final void run() {
        // verify its in our group
        if (!msg.getGroupId().equals(ar.getMyGroupId())) {
            // Announcements for a foreign group are dropped silently and leave the register
            // untouched.
            return;
        }
        final String newAgentId = msg.getNewAgentId();
        if (newAgentId.equals(ar.getMyId())) {
            // Skips our own announcement, so our own register entry is never overwritten with
            // broadcast data.
            return;
        }
        final String basePath = "/agentRegister";
        final String requesterId = "clientRegister";
        // lock kor
        boolean locked = false;
        // Retries until the lock is taken, sleeping 200 ms after each node, child or parent lock
        // conflict. There is no retry limit, so this blocks for as long as another holder keeps
        // the subtree locked.
        while (!locked) {
            try {
                try {
                    kor.lockSubtree(basePath, requesterId);
                    locked = true;
                } catch (final NodeLockedException e1) {
                    Thread.sleep(200);
                } catch (final ChildLockedException e1) {
                    Thread.sleep(200);
                } catch (final ParentLockedException e1) {
                    Thread.sleep(200);
                } catch (final NoPermissionException e) {
                    // No lock is held on this path, so returning without unlocking leaves the
                    // subtree as it was.
                    LOGGER.warn("Cannot add new agent to register: {}", e.getMessage());
                    return;
                } catch (final NodeNotExistingException e) {
                    LOGGER.warn("Cannot add new agent to register: {}", e.getMessage());
                    return;
                }

            } catch (final InterruptedException e1) {
                // stopped while waiting for the lock
                Thread.currentThread().interrupt();
                // The interrupt flag is restored just above, so the caller can still see the
                // interrupt; nothing has been written yet.
                return;
            }
        }
        // These writes run only while the subtree lock is held. Each value is passed on exactly as
        // it appears in the message.
        ar.setTransportIPv4Address(newAgentId, msg.getIpv4Address());
        ar.setTransportIPv4BroadcastAddress(newAgentId, msg.getIpv4Broadcast());
        ar.setTransportIPv6Address(newAgentId, msg.getIpv6Address());
        ar.setTransportIPv6MulticastAddress(newAgentId, msg.getIpv6Multicast());
        ar.setTransportUDPPort(newAgentId, msg.getUdpPort());
        ar.setTransportTCPPort(newAgentId, msg.getTcpPort());
        ar.setOsgiId(newAgentId, msg.getOsgiId());
        ar.setTransportProtocolsSupported(newAgentId, msg.getSupportedProtocols());
        // unlock again
        try {
            // Unlock failures are only logged, and the entries written above stay in place.
            kor.unlockSubtree(basePath, requesterId);
        } catch (final ParentLockedException e1) {
            LOGGER.debug("Cannot unlock previous lock on the agenregister.");
        } catch (final NoPermissionException e1) {
            LOGGER.debug("Cannot unlock previous lock on the agenregister.");
        } catch (final NodeNotExistingException e1) {
            LOGGER.debug("Cannot unlock previous lock on the agenregister.");
        }
        LOGGER.debug("Added agent {} to the agent register", newAgentId);
    }

    @Override
    public final void setTask(final Message task) {
        // Any other message type is rejected, so a dispatcher mismatch surfaces at once instead of
        // inside run.
        if (task instanceof BcNewAgent) {
            msg = (BcNewAgent) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }

}
