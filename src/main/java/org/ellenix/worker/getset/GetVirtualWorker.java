package org.ellenix.worker.getset;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.GetVirtual;
import org.ellenix.transport.TransportAddress;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker for GetVirtual messages. If the message is no response simply ignore the message (it is
 * already processed), however if the message is a response turn it into a valid response and forward
 * it to the originating client who requested the vGet.
 * 
 */
public class GetVirtualWorker implements Worker {
    private GetVirtual msg;
    private static final Logger LOGGER = LoggerFactory.getLogger(GetVirtualWorker.class);
    private final IWorkerDispatcher parent;
    private final AgentRegister ar;
    private final IMessageHandler mh;

    /**
     * Create a GetVirtualWorker. Used to deliver the result of vGet messages to the originating
     * client.
     * 
     * @param aRegister
     *            The agent register for transportlayer address resolution.
     * @param handler
     *            The IMessageHandler used for message transport.
     * @param dispatcher
     *            The IWorkerDispatcher used for result message dispatching.
     */
    public GetVirtualWorker(AgentRegister aRegister, IMessageHandler handler,
            IWorkerDispatcher dispatcher) {
        ar = aRegister;
        mh = handler;
        parent = dispatcher;
    }

    @Override
    public void run() {
        if (msg.isResponse()) {
            handleResponse();
        }
    }

    private void handleResponse() {
        GetKnowledge response = new GetKnowledge();
        response.setResponse(true);
        // Forward to original source
        String destinationId = mh.getForwardDestinationId(msg.getId().toString());
        TransportAddress address = mh.getForwardDestinationAddress(msg.getId().toString());
        response.setId(msg.getId().toString());
        // Send to original sender
        response.setDestinationId(destinationId);
        response.setDestinationAddress(address);
        response.setKnowledge(msg.getKnowledge());
        address = new TransportAddress(ar.getTransportIPv4Address(ar.getMyId()),
                ar.getTransportTCPPort(ar.getMyId()));
        response.setSourceId(ar.getMyId());
        response.setSourceAddress(address);
        response.setError(msg.isError());
        response.setErrorMessage(msg.getErrorMessage());
        LOGGER.debug(
                "Received response to vGet, serving original request to {} @ {}, result: {}",
                response.getDestinationId(), response.getDestinationAddress(),
                response.getKnowledge());
        parent.send(response);
    }

    @Override
    public void setTask(Message task) {
        if (task instanceof GetVirtual) {
            msg = (GetVirtual) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }
    }

}
