/*
 * Applies a rekeying notification to the local agent register. If the notification's group id
 * matches our current group, run switches to the new group id and symmetric key; otherwise the
 * notification is logged and ignored. setTask must be called before run.
 */
package org.ellenix.worker.agent;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.ReKeyingNotification;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReKeyingNotificationWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReKeyingNotificationWorker.class);

    private ReKeyingNotification msg;
    private AgentRegister ar;

    /**
     * Handles ReKeyingMessages that propagate new key and groups to the agents.
     */
    public ReKeyingNotificationWorker(AgentRegister ar) {
        this.ar = ar;
    }

    @Override
    public void run() {
        if (!msg.getGroupId().equals(ar.getMyGroupId())) {
            LOGGER.debug("Received rekeying notification from unknown groupId");
        } else {
            // For example, at group A a notification moving A to B switches us to B. A repeated
            // copy still addressed to A then fails the check above and is ignored.
            ar.setMyGroupId(msg.getNewGroupId());
            ar.setMySymKey(msg.getNewSymKey());
            LOGGER.debug("Received rekeying notification, changing to groupId {}", msg.getNewGroupId());
        }
    }

    @Override
    public void setTask(Message task) {
        if (task instanceof ReKeyingNotification) {
            msg = (ReKeyingNotification) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }

}
