package org.ellenix.worker.agent;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.HandshakeOffer;
import org.ellenix.messaging.types.Ping;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After communication was observed from an unknown agent, the AlivePingWorker sends a handshake
 * offer, if the agent is not already in the register.
 * 
 */
public class AlivePingWorker implements Worker {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlivePingWorker.class);

    private Ping msg;
    private IWorkerDispatcher wd;
    private AgentRegister ar;

    /**
     * 
     * @param wd
     *            The worker dispatcher used for sending messages
     * @param mh
     *            Message handler for various functions that offer unknown agents
     * @param ar
     *            local client register used for handshakes and other agent functions
     */
    public AlivePingWorker(final IWorkerDispatcher wd,  final IMessageHandler mh,
            final AgentRegister ar) {
        this.wd = wd;
        this.ar = ar;
    }

    @Override
    public final void run() {
        if (!ar.handleAlivePingMessage(msg)) {
            if (ar.getMyId().equals(msg.getSourceId())) {
                return;
            }
            if (!ar.getMyGroupId().equals(msg.getGroupId())) {
                LOGGER.debug("Received alive ping from unknown groupID {}, sending handshake offer", msg.getGroupId());
            } else if (!ar.containsClient(msg.getSourceId())) {
                LOGGER.debug("Received alive ping from unknown ({}), sending handshake offer", msg.getSourceId());
            }

            final HandshakeOffer offer = new HandshakeOffer();
            offer.setDestinationId(msg.getSourceId());
            offer.setDestinationAddress(msg.getSourceAddress());

            offer.setSourceId(ar.getMyId());
            offer.setSourceAddress(ar.getTransportAddress(ar.getMyId()));

            offer.setGroupId("*");

            wd.send(offer);
        }
    }


    @Override
    public final void setTask(final Message task) {
        if (task instanceof Ping) {
            msg = (Ping) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: " + task.getClass());
        }
    }

}
