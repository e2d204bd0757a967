/*
 * Applies a KOR update received from another agent. setTask takes a RemoteKORUpdate. run ignores
 * an update from this agent itself or from an agent the agent register doesn't contain. Otherwise
 * it rebuilds the sender-named subtree of the shared KOR from the update's serialized form, acting
 * as the system id, and records the update's version for that agent. Unless the sender was
 * ignored, the agent handler is then told that an update from it arrived, whether or not the
 * rebuild succeeded.
 */
package org.ellenix.worker.kor;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.exceptions.VslException;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.RemoteKORUpdate;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the local copy of another agent's KOR subtree ("/&lt;agentId&gt;") with the received update
 * and notes the copy's version.
 */
public class RemoteKORUpdateWorker implements Worker {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteKORUpdateWorker.class);
    private RemoteKORUpdate msg;
    private final AgentHandler ah;

    public RemoteKORUpdateWorker(final IWorkerDispatcher dispatcher, final AgentHandler handler) {
        this.ah = handler;
    }

    @Override
    public final void run() {
        final AgentRegister ar = ah.getAgentRegister();
        final String agentId = msg.getSourceId();
        // never overwrite the own subtree, nor take copies of unknown agents
        if (ar.getMyId().equals(agentId) || !ar.containsClient(agentId)) {
            LOGGER.debug("Ignoring KOR update from {}", agentId);
            return;
        }
        final IKnowledgeObjectRegister kor = KnowledgeHandler.getInstance().getKor();
        try {
            // Adding at an existing address replaces the whole subtree, so nodes the sender
            // removed also vanish from the copy.
            kor.addSubtreeFromSerialized("/" + agentId, "system", msg.getKORUpdateXML());
            // Stored only after the subtree was added, so a failed update leaves the version noted
            // before.
            ar.setKorVersionId(agentId, msg.getKorVersionId());
            LOGGER.debug("Updated the copy of {}'s KOR to version {}", agentId, msg.getKorVersionId());
        } catch (final VslException e) {
            // A failed update is only logged; run goes on to notify the handler.
            LOGGER.warn("Cannot apply the KOR update from {}: {}", agentId, e.getMessage());
        }
        // Reached on success and after a caught failure alike, but never after the early return
        // for an ignored sender.
        ah.receivedKORUpdate(agentId);
    }

    @Override
    public final void setTask(final Message task) {
        if (task instanceof RemoteKORUpdate) {
            msg = (RemoteKORUpdate) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }
}
